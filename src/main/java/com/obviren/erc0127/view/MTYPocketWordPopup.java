/*
 * A full-screen dialog where the user edits a word, its meaning and an optional two-part sample
 * sentence, then saves them as a PocketWord. The web button opens SearchWordWebPopup for the word
 * the dialog was opened with, and that popup's callback overwrites the word and meaning fields.
 * Saving validates the input, writes through MTYDataManager, notifies a weakly held delegate and
 * closes the dialog; cancel only closes it. orgWord keeps the opening word, so any change to the
 * word field is also saved as a basic-form link.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.obviren.erc0127.R;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.BasicForm;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.util.LayoutUtil;

import java.lang.ref.WeakReference;

public class MTYPocketWordPopup extends AppCompatDialog implements SearchWordWebPopup.Delegate {
    public interface MTYPocketWordPopupDelegate {
        void MTYPocketWordPopupSave(PocketWord pocketWord, BasicForm basicForm);
    }

    /**
     * The word the dialog opened with; edits never change it, and it is used for the web search
     * and to detect a changed word.
     */
    private String orgWord;
    private WeakReference<MTYPocketWordPopupDelegate> delegate;
    private final TextView wordView;
    private final TextView meaningView;
    private final TextView sampleBView;
    private final TextView sampleView;
    private final Long bookId;

    public MTYPocketWordPopup(Context context, Long bookId, String word, String meaning, Sentence sampleSentence) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        View view = getLayoutInflater().inflate(R.layout.pocket_word_popup, null, false);
        setContentView(view);
        this.orgWord = word;
        this.bookId = bookId;

        wordView = view.findViewById(R.id.word);
        meaningView = view.findViewById(R.id.meaning);
        sampleView = view.findViewById(R.id.sample);
        sampleBView = view.findViewById(R.id.sample_b);

        wordView.setText(word);
        meaningView.setText(meaning);
        // Without a sample sentence, both sample fields keep the layout's initial text.
        if (sampleSentence != null) {
            sampleView.setText(sampleSentence.getReadableA());
            sampleBView.setText(sampleSentence.getReadableB());
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickSave();
            }
        });

        view.findViewById(R.id.btn_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickWeb();
            }
        });
    }

    public void setDelegate(MTYPocketWordPopupDelegate aPocketWordPopupDelegate) {
        delegate = new WeakReference<MTYPocketWordPopupDelegate>(aPocketWordPopupDelegate);
    }

    private void didClickWeb() {
        SearchWordWebPopup searchWordWebPopup = new SearchWordWebPopup(getContext());
        searchWordWebPopup.setDelegate(this);
        // Searches the original word, not the current field text.
        searchWordWebPopup.search(orgWord);
    }

    private void didClickSave() {
        // Values are trimmed, so whitespace-only input counts as empty.
        String word = wordView.getText().toString().trim();
        String meaning = meaningView.getText().toString().trim();
        String sampleA = sampleView.getText().toString().trim();
        String sampleB = sampleBView.getText().toString().trim();

        // The word is checked before the meaning, so only one message shows per tap.
        if (word.length() <= 0) {
            LayoutUtil.complain(getContext(), "단어를 입력하세요");
            return;
        } else if (meaning.length() <= 0) {
            LayoutUtil.complain(getContext(), "의미를 입력하세요");
            return;
        }

        MTYDataManager dataManager = MTYDataManager.getInstance(getContext());

        BasicForm basicForm = null;
        // A changed word is stored as the basic form of the original; e.g. opened with went and
        // saved as go gives basic go and trans went.
        if (!orgWord.equals(word)) {
            basicForm = new BasicForm();
            basicForm.setBasic(word);
            basicForm.setTrans(orgWord);
            basicForm.setBookId(bookId);
            dataManager.putBasicForm(basicForm);
        }

        Sentence sampleSentence = null;
        // A sample is kept only when both halves are non-empty; otherwise the pocket word gets a
        // null sample sentence.
        if (sampleA.length() > 0 && sampleB.length() > 0) {
            sampleSentence = new Sentence();
            sampleSentence.setB(sampleB);
            sampleSentence.setA(sampleA);
        }
        PocketWord pocketWord = new PocketWord();
        pocketWord.setWord(word);
        pocketWord.setMeaning(meaning);
        pocketWord.setBookId(bookId);
        if (sampleA != null) {
            pocketWord.setSampleSentence(sampleSentence);
        }
        pocketWord.setDatetime(System.currentTimeMillis());
        // When addPocketWord returns false, the word is passed to updatePocketWordMeaning instead.
        if (!dataManager.addPocketWord(pocketWord)) {
            dataManager.updatePocketWordMeaning(pocketWord);
        }

        // basicForm stays null unless the word was changed.
        if (delegate != null && delegate.get() != null) {
            delegate.get().MTYPocketWordPopupSave(pocketWord, basicForm);
        }
        dismiss();
    }

    @Override
    public void onSearchWordWebPopupAddPocketWord(String word, String meaning) {
        wordView.setText(word);
        meaningView.setText(meaning);
    }
}
