/*
 * Shows one dictionary entry as a row inflated from a layout, with the text "* word: meaning", and
 * forwards taps on its two buttons to a weakly held delegate together with that entry. The entry
 * is also held weakly, so whoever creates the view must keep it alive. loadData runs once in the
 * constructor and can be called again to refresh the text after the meaning has been set. Taps
 * before setDelegate are ignored, since both handlers first check for a live delegate.
 */
package com.obviren.erc0127.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obviren.erc0127.R;
import com.obviren.erc0127.model.DicWord;

import java.lang.ref.WeakReference;

public class DicWordItemView extends FrameLayout {
    public interface Delegate {
        void onDicWordItemViewClickAddPocketWord(DicWordItemView dicWordItemView, DicWord dicWord);
        void onDicWordItemViewClickTTS(DicWordItemView dicWordItemView, DicWord dicWord);
    }

    private WeakReference<Delegate> delegate;
    private final TextView wordView;
    private final View btnMore;
    private final View btnSound;
    private WeakReference<DicWord> dicWord;

    public DicWordItemView(Activity a, DicWord dicWord) {
        super(a);
        this.dicWord = new WeakReference<DicWord>(dicWord);

        View view = a.getLayoutInflater().inflate(R.layout.dic_word_item, null, false);
        addView(view);

        wordView = view.findViewById(R.id.word);
        btnMore = view.findViewById(R.id.btn_more);
        btnSound = view.findViewById(R.id.btn_sound);

        loadData();

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickMore();
            }
        });
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null && delegate.get() != null) {
                    delegate.get().onDicWordItemViewClickTTS(DicWordItemView.this, DicWordItemView.this.dicWord.get());
                }
            }
        });
    }

    /**
     * The more button reports a request to add the entry as a pocket word.
     */
    private void didClickMore() {
        if (delegate != null && delegate.get() != null) {
            delegate.get().onDicWordItemViewClickAddPocketWord(this, dicWord.get());
        }
    }

    public void loadData() {
        String meaning = dicWord.get().getMeaning();
        // A null meaning is shown as a fixed placeholder text rather than the word null.
        if (meaning == null) {
            meaning = "...검색 중...";
        }
        wordView.setText(String.format("* %s: %s", dicWord.get().getWord(), meaning));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = new WeakReference<Delegate>(delegate);
    }
}
