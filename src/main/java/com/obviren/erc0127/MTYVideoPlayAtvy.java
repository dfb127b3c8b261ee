/*
 * Plays a book's YouTube video in step with its sentences. onCreate reads the intent and the
 * MTYDataManager data in loadData, then loadView wires the playback bar, adds the shared player
 * and loads the video after the first layout. curSentenceIdx is the shared cursor that player
 * callbacks, the rewind and fast-forward buttons, scrapping and bookmarking read or move; after
 * loading, only showSentence sets it. isLoop switches between playing on and replaying one
 * sentence's start-to-end range, which onPlayerPlayUntil restarts. Finishing posts a study record
 * and returns to MTYStudyPlanAtvy, and the bookmark menu returns there with the sentence's own
 * index.
 */
package com.obviren.erc0127;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.BasicForm;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.DicWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.network.MTYObvirenAPI;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.util.LogUtil;
import com.obviren.erc0127.util.StringUtil;
import com.obviren.erc0127.view.ButtonsView;
import com.obviren.erc0127.view.IObvirenPlayer;
import com.obviren.erc0127.view.IObvirenPlayerDelegate;
import com.obviren.erc0127.view.MTYYTPlayerView;
import com.obviren.erc0127.view.PlaybackBarView;
import com.obviren.erc0127.view.UnderLineButton;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The plan's Video step: plays the book's YouTube video and shows the sentence being played, with
 * its words as buttons. Like the reader it reports back to MTYStudyPlanAtvy with isStudyFinish or
 * isBookmark.
 */
public class MTYVideoPlayAtvy extends AppCompatActivity implements IObvirenPlayerDelegate, ButtonsView.ButtonsViewDelegate {
    /**
     * StudyStep.studyTypeFromShortName() of the video step "W".
     */
    private static final int STUDY_TYPE_VIDEO = 4;

    /**
     * This is the key for every MTYDataManager lookup and is also sent in the study record.
     */
    private long bookId;
    /**
     * It is passed through unchanged into the study record as sentenceType.
     */
    private int sentenceType;
    /**
     * It is sent as stepSetId in the study record.
     */
    private int studyStepSetId;
    /**
     * This is a position in the sentences list (default 0), not a sentence's getIdxFromZero value.
     */
    private int startSentenceIdx;
    /**
     * It only chooses the label of the finish button.
     */
    private boolean hasNextPlan;
    private Book book;
    /**
     * The list is read by position everywhere; didClickFinish and showSentence expect at least one
     * entry.
     */
    private List<Sentence> sentences;
    private HashMap<String, DicWord> dicWordMap;
    private HashMap<String, DicWord> pocketWordMap;
    private HashMap<String, BasicForm> basicFormMap;
    /**
     * The word-button text size in sp, read from option "Opt2" with a default of 22.
     */
    private int studyFontSize;

    private MTYYTPlayerView videoPlayer;
    private PlaybackBarView playbackBar;
    private ButtonsView buttonsView;
    private TextView idxLabel;
    private TextView sentenceLabel;
    private TextView transLabel;

    /**
     * This is the list position of the sentence on screen; the bookmark converts it with
     * getIdxFromZero before sending it back.
     */
    private int curSentenceIdx;
    /**
     * It starts off, so the video first plays straight through.
     */
    private boolean isLoop;
    /**
     * It is set at the end of onCreate, and the reported duration and startTimeMillis are measured
     * from it.
     */
    private long _startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The plan downloads its books before any step starts.
        loadData();
        actionBar.setTitle(book.getSimpleTitle());
        loadView();
        _startTime = System.currentTimeMillis();
    }

    private void loadData() {
        MTYDataManager dm = MTYDataManager.getInstance(this);

        bookId = getIntent().getLongExtra("bookId", 0);
        sentenceType = getIntent().getIntExtra("sentenceType", 0);
        studyStepSetId = getIntent().getIntExtra("studyStepSetId", 0);
        startSentenceIdx = getIntent().getIntExtra("startSentenceIdx", 0);
        hasNextPlan = getIntent().getBooleanExtra("hasNextPlan", false);

        book = dm.getBook(bookId);
        sentences = dm.getSentences(bookId);
        // Font size "Opt2" is read once here, so a change made while this screen is open applies
        // on its next launch.
        studyFontSize = Options.getInt(this, "Opt2", 22);

        // Same keys as the reader: dictionary words lowercased, pocket words as stored, basic forms
        // by their inflected form.
        dicWordMap = new HashMap<String, DicWord>();
        for (DicWord word : dm.getDicWords(bookId)) {
            // Keys are lowercased because wordKey lowercases every tapped word before the lookup.
            dicWordMap.put(word.getWord().toLowerCase(), word);
        }
        pocketWordMap = new HashMap<String, DicWord>();
        for (DicWord word : dm.getPocketWordWithDicWordModel(bookId)) {
            pocketWordMap.put(word.getWord(), word);
        }
        basicFormMap = new HashMap<String, BasicForm>();
        for (BasicForm word : dm.getBasicForms(bookId)) {
            // Each inflected form maps to its BasicForm, whose getBasic replaces the key in
            // wordKey.
            basicFormMap.put(word.getTrans(), word);
        }

        // The cursor starts at the requested sentence, so the first showSentence and the player's
        // ready callback both begin there.
        curSentenceIdx = startSentenceIdx;
    }

    private void loadView() {
        idxLabel = findViewById(R.id.idx_view);
        sentenceLabel = findViewById(R.id.sentence_a);
        transLabel = findViewById(R.id.sentence_b);

        ((Button) findViewById(R.id.btn_next)).setText(hasNextPlan ? "다음 단계로 가기" : "학습을 기록하기");

        buttonsView = findViewById(R.id.words);
        // A 5dp gap between word buttons, with no minimum width or fill, lets the words flow like
        // plain text.
        buttonsView.setMarginRight(LayoutUtil.getDipToPixel(5, this));
        buttonsView.setMinButtonWidth(0);
        buttonsView.setFillButtons(false);
        buttonsView.setMarginBottom(0);
        buttonsView.setTextColor(getResources().getColor(R.color.black));
        buttonsView.setDelegate(this);

        playbackBar = findViewById(R.id.playback_bar);
        playbackBar.getBtnRew().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToSentence(curSentenceIdx - 1);
            }
        });
        playbackBar.getBtnFF().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToSentence(curSentenceIdx + 1);
            }
        });
        playbackBar.getBtnPlayPause().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickPlayPause();
            }
        });
        playbackBar.getBtnLoop().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickLoop();
            }
        });
        playbackBar.getBtnScrap().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickScrap();
            }
        });

        // The shared player, as the reader's VideoPopup takes it.
        videoPlayer = LayoutUtil.getYTPlayerView(this);
        // Handler() binds to the looper of the thread running onCreate, which is the UI thread.
        videoPlayer.setDelegate(this, new Handler());
        videoPlayer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) findViewById(R.id.player_frame)).addView(videoPlayer);

        // After the first layout: the word buttons need the view's width, and the video loads once
        // its frame is placed.
        buttonsView.post(new Runnable() {
            @Override
            public void run() {
                // The sentence is shown before the video loads, so curSentenceIdx is already set
                // when onPlayerBecomeReady plays it.
                showSentence(curSentenceIdx);
                videoPlayer.loadVideo(MTYVideoPlayAtvy.this, book.getYoutube(), 0);
                videoPlayer.setSentences(sentences);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground; onPause does not resume it.
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.study_plan_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_bookmark) {
            didClickSaveBookmark();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the sentence, its words and whether it is scrapped.
     */
    private void showSentence(int idx) {
        curSentenceIdx = idx;
        // idx must lie in 0..size-1, so callers check the range first.
        Sentence sentence = sentences.get(idx);

        // For example, idx 0 of a 12-sentence book reads "1 / 12".
        idxLabel.setText(String.format("%d / %d", idx + 1, sentences.size()));
        sentenceLabel.setText(sentence.getReadableA());
        transLabel.setText(sentence.getB());
        // The buttons take the raw A text split on single spaces, while the label shows the
        // readable text; wordKey strips '|' and ';' from each button word.
        buttonsView.setSentence(Arrays.asList(sentence.getA().split(" ")));
        // Any nonzero scrap type counts as scrapped.
        playbackBar.setScrap(MTYDataManager.getInstance(this).getScrapType(sentence) != 0);
    }

    /**
     * Plays from the start of sentence idx; while looping, only up to its end.
     */
    private void moveToSentence(int idx) {
        // Out-of-range moves are ignored, so rewind on the first sentence and fast-forward on the
        // last do nothing.
        if (idx < 0 || idx >= sentences.size()) {
            return;
        }
        showSentence(idx);
        playCurrentSentence();
    }

    private void playCurrentSentence() {
        Sentence sentence = sentences.get(curSentenceIdx);
        videoPlayer.seekTo(sentence.getVideoStart());
        if (isLoop) {
            // In loop mode, playback stops at the sentence's end and onPlayerPlayUntil starts it
            // again from getVideoStart.
            videoPlayer.playUntilEndPos(sentence.getVideoEnd());
        } else {
            videoPlayer.playResume();
        }
        // The pause button is shown at once, before the player reports its new state.
        playbackBar.showPauseButton();
    }

    private void didClickPlayPause() {
        // The bar's button serves as the play state: the pause button is showing while the video
        // plays.
        if (playbackBar.isPauseButtonShowing()) {
            videoPlayer.pause(true);
            playbackBar.showPlayButton();
        } else if (isLoop) {
            // A paused loop restarts from the sentence's start, not from where it stopped.
            playCurrentSentence();
        } else {
            videoPlayer.playResume();
            playbackBar.showPauseButton();
        }
    }

    private void didClickLoop() {
        isLoop = !isLoop;
        // Turning the loop off leaves the current playback running; onPlayerPlayUntil just stops
        // restarting it.
        playbackBar.setLoop(isLoop);
        if (isLoop) {
            playCurrentSentence();
        }
    }

    private void didClickScrap() {
        List<Sentence> cur = Collections.singletonList(sentences.get(curSentenceIdx));
        if (playbackBar.isScrapped()) {
            MTYDataManager.getInstance(this).unscrap(cur);
        } else {
            // It is stored with scrap type 1, which showSentence then reads as scrapped.
            MTYDataManager.getInstance(this).scrap(cur, 1);
        }
        // The icon flips right after the request, without waiting for a result.
        playbackBar.setScrap(!playbackBar.isScrapped());
    }

    // 마지막 단계와 같이 학습 종료: 학습 기록을 보내고 학습 플랜으로 돌아간다
    public void didClickFinish(View view) {
        long endTime = System.currentTimeMillis();
        // The duration is in milliseconds; for example, 95,400 ms is reported here and becomes 95
        // seconds after the divisions by 1000 below.
        int duration = (int) (endTime - _startTime);
        int wordCount = 0;
        for (Sentence sentence : sentences) {
            wordCount += sentence.getReadableA().split(" ").length;
        }
        // The book's WPM is formatted with one decimal, for example "132.0".
        String originWPM = String.format("%.1f", StringUtil.getWPM(true, sentences));
        // The SSO value is sent as "userId:userSSO".
        String sso = String.format("%s:%s", MTYDataManager.getInstance(this).getUserId(), MTYDataManager.getInstance(this).getUserSSO());
        String urlString = MTYObvirenAPI.getInstance().getStudyFinishURL();
        String bodyString = "bookId=" + bookId + "&stepSetId=" + studyStepSetId + "&firstSentenceIdx=" + sentences.get(0).getIdxFromZero() + "&sentenceCount=" + sentences.size() + "&durationMillis=" + duration + "&wordCount=" + wordCount + "&startTimeMillis=" + _startTime + "&endTimeMillis=" + endTime + "&sentenceType=" + sentenceType + "&studyType=" + STUDY_TYPE_VIDEO + "&originalWpm=" + originWPM + "&sso=" + sso;
        // A null handler ignores the answer, so the screen moves on without waiting.
        MTYNetworkManager.getInstance().asyncExecutePostHTML(urlString, bodyString, null);

        LogUtil.trackStudyTime(this, "video", String.valueOf(bookId), duration / 1000);

        Intent intent = new Intent(this, MTYStudyPlanAtvy.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to the plan screen already on the back stack
        // through onNewIntent, and removes this screen above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isStudyFinish", true);
        intent.putExtra("durationSeconds", duration / 1000);
        intent.putExtra("wordCount", wordCount);
        startActivity(intent);
    }

    private void didClickSaveBookmark() {
        new AlertDialog.Builder(this).setTitle("책갈피")
                .setMessage("책갈피를 저장하고 학습을 마치시겠습니까?\n나중에 이어서 학습하실 수 있습니다.")
                .setPositiveButton("저장하고 마치기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveBookmarkInternal();
                    }
                }).setNegativeButton("취소", null).show();
    }

    private void saveBookmarkInternal() {
        // The sentence's own zero-based index is captured here, before the dialog opens, for the
        // plan to resume from.
        final int sentenceIdx = sentences.get(curSentenceIdx).getIdxFromZero();
        new AlertDialog.Builder(this).setMessage("책갈피를 저장하였습니다. 오늘의 학습에서 이어서 학습하실 수 있습니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(MTYVideoPlayAtvy.this, MTYStudyPlanAtvy.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isBookmark", true);
                intent.putExtra("sentenceIdx", sentenceIdx);
                startActivity(intent);
            }
        }).show();
    }

    // IObvirenPlayerDelegate

    @Override
    public void onPlayerBecomeReady(IObvirenPlayer player) {
        // Starts at the shown sentence, which is the bookmarked one for a continued plan.
        playCurrentSentence();
    }

    @Override
    public void onPlayerPlayUntil(IObvirenPlayer player, int milliseconds) {
        // Reaching the loop's end position restarts the same sentence, which gives an endless
        // repeat until the loop is turned off.
        if (isLoop) {
            playCurrentSentence();
        }
    }

    @Override
    public void onPlayerSentenceIdx(int sentenceIdx) {
        // A loop keeps its sentence even when the video runs a little past its end.
        if (!isLoop && sentenceIdx != curSentenceIdx && sentenceIdx < sentences.size()) {
            // An index at or past the list size is dropped before showSentence would read it.
            showSentence(sentenceIdx);
        }
    }

    @Override
    public void onPlayerCheckTime(int milliseconds) {
    }

    @Override
    public void onPlayerChangeToState(IObvirenPlayer player, IObvirenPlayerState state) {
        if (state == IObvirenPlayerState.kMTPlayerStatePlaying) {
            playbackBar.showPauseButton();
        } else if (state != IObvirenPlayerState.kMTPlayerStateBuffering) {
            playbackBar.showPlayButton();
        }
    }

    @Override
    public void onPlayerReceivedError(Error error) {
        // The failure is logged with the book id, so errors can be traced to a video.
        LogUtil.trackError(this, String.format("video %d: %s", bookId, error.getMessage()));
        playbackBar.showPlayButton();
        Toast.makeText(this, "동영상을 재생하지 못했습니다.", Toast.LENGTH_LONG).show();
    }

    // ButtonsView.ButtonsViewDelegate

    @Override
    public UnderLineButton getButton() {
        UnderLineButton lb = new UnderLineButton(this, null);
        // Every word button uses the "Opt2" size, read when the screen opened.
        lb.setTextSize(TypedValue.COMPLEX_UNIT_SP, studyFontSize);
        lb.setTextColor(getResources().getColor(R.color.black));
        lb.setAllCaps(false);
        lb.setBackgroundColor(Color.TRANSPARENT);
        lb.setMinWidth(0);
        lb.setMinimumWidth(0);
        lb.setMinHeight(0);
        lb.setMinimumHeight(0);
        // A 2dp padding on every side keeps the buttons close to the size of the text.
        int padding = LayoutUtil.getDipToPixel(2, this);
        lb.setPadding(padding, padding, padding, padding);
        return lb;
    }

    /**
     * Underlines pocket and dictionary words, as the reader does.
     */
    @Override
    public DicWord decorateButton(Button uBtn, String word, List<String> sentence) {
        // Both the button marks and the returned word use the normalized, base-form key.
        String key = wordKey(word);
        UnderLineButton lb = (UnderLineButton) uBtn;
        lb.setPocketWord(pocketWordMap.containsKey(key));
        lb.setDicword(dicWordMap.containsKey(key));
        lb.invalidate();
        // A pocket word wins over a dictionary word; the result is null when neither map has the
        // key.
        return pocketWordMap.containsKey(key) ? pocketWordMap.get(key) : dicWordMap.get(key);
    }

    /**
     * Shows the tapped word's meaning: the book's own first, else the dictionary's. The word stays.
     */
    @Override
    public boolean didClickButtonHideMe(final String word, Button uBtn) {
        String key = wordKey(word);
        DicWord dicWord = pocketWordMap.containsKey(key) ? pocketWordMap.get(key) : dicWordMap.get(key);
        if (dicWord != null) {
            Toast.makeText(this, String.format("%s : %s", key, dicWord.getMeaning()), Toast.LENGTH_LONG).show();
        } else {
            // With no local meaning, the word is searched online, and the toast appears when the
            // handler runs.
            MTYDataManager.getInstance(this).searchNaverDic(key, new MTYNetworkManager.DataHandler() {
                @Override
                public void handleData(Object data, int status) {
                    // A failed search or null data shows the not-found text instead.
                    String text = status == APIResult.SUCCESS && data != null ? String.format("%s : %s", key, data) : "뜻을 찾지 못했습니다.";
                    Toast.makeText(MTYVideoPlayAtvy.this, text, Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    private String wordKey(String word) {
        // For example, "Went|" becomes "went" and is normalized; if basicFormMap holds it with
        // base "go", the key is "go".
        String nWord = StringUtil.normalizeString(word.replace("|", "").replace(";", "").toLowerCase());
        if (basicFormMap.containsKey(nWord)) {
            nWord = basicFormMap.get(nWord).getBasic();
        }
        return nWord;
    }
}
