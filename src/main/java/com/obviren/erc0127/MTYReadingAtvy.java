/*
 * Shows a book's sentences as pages of word buttons, where a tap opens a popup with the
 * translation, a note and dictionary words, and plays the selected sentences' voice audio or video
 * clip. onCreate reads the intent and options, builds the views, then doLazyStart waits through
 * several layout passes before it splits the text into pages. Touches on the text become page
 * swipes or background taps, and the proximity sensor can also turn pages. In auto mode an
 * MTYObvirenStudyDataSource walks through study steps: doCurrentStudyStep plays one sub step, its
 * completion calls onAutoComplete, which advances and plays the next, while observer callbacks
 * move the selection. audioPlayer and _isMuteFileLoaded are shared by both modes and record
 * whether the silent file or the book's voice file is loaded.
 */
package com.obviren.erc0127;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.florent37.tutoshowcase.TutoShowcase;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYObvirenStudyDataSource;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.media.MTYSmartAudioPlayer;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.BasicForm;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.DicWord;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;
import com.obviren.erc0127.network.MTYObvirenAPI;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.util.StringUtil;
import com.obviren.erc0127.view.DicWordItemView;
import com.obviren.erc0127.view.IObvirenPlayer;
import com.obviren.erc0127.view.IObvirenPlayerDelegate;
import com.obviren.erc0127.view.MTYPocketWordPopup;
import com.obviren.erc0127.view.MTYYTPlayerView;
import com.obviren.erc0127.view.SentenceView;
import com.obviren.erc0127.view.StudyStepProgressView;
import com.obviren.erc0127.view.UnderLineButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the delegate of the sentence view, the dictionary item views, the pocket word popup, the
 * TTS engine and the proximity sensor, and as the observer of the auto data source, so all of
 * their callbacks land in this one activity and share its fields.
 */
public class MTYReadingAtvy extends AppCompatActivity implements SentenceView.Delegate, SensorEventListener, DicWordItemView.Delegate, TextToSpeech.OnInitListener, MTYObvirenStudyDataSource.ObvirenStudyDataSourceObserver, MTYPocketWordPopup.MTYPocketWordPopupDelegate {
    /**
     * Request codes for the screens this activity starts for a result; onActivityResult tells the
     * replies apart by them.
     */
    public static final int REQUEST_CODE_SETTING = 3690;
    public static final int REQUEST_CODE_IDX = 9585;
    public static final int REQUEST_CODE_DOWNLOAD = 10654;
    public static final int REQUEST_CODE_REPEAT_SET = 10123;
    /**
     * Sid given to the guide sentence appended at the end of the list; tapping a sentence with
     * this sid ends the study instead of opening the popup.
     */
    public static final long FINISH_SID = 9797;
    /**
     * Minimum horizontal travel in pixels, from touch down to touch up, for a gesture to count as
     * a swipe rather than a tap.
     */
    public static final int SWIPE_THREADSHOLD = 50;
    /**
     * Proximity readings from -4 to 4 inclusive count as near.
     */
    private static final int SENSOR_SENSITIVITY = 4;
    private Book book;
    private Sensor mProximity;
    private MenuItem btnPager;
    private int readViewSetting;
    /**
     * Zero-based index of the sentence whose page is shown after paging; it is recomputed from the
     * selection when the font size or view setting changes.
     */
    private int startSentenceIdx;
    private ScrollView textScroll;
    private RelativeLayout textContainer;
    private SensorManager mSensorManager;
    private SentenceView sentenceView;
    private boolean useProximitySensor;
    private SentencePopup sentencePopup;
    private VideoPopup videoPopup;
    private View btnScrap;
    private int studyType;
    private int sentenceType;
    private long bookId;
    private List<Sentence> sentences;
    private HashMap<String, DicWord> pocketWordMap;
    private HashMap<String, DicWord> dicWordMap;
    private HashMap<String, BasicForm> basicFormMap;
    /**
     * Index of the first sentence of each page, in page order.
     */
    private List<Integer> pageIdxs;
    private Handler handler;
    /**
     * True during the short window after a first back press, when a second press ends the study.
     */
    private boolean isBackPressed;
    private boolean isScrap;
    private boolean isWord;
    private boolean isVertical;
    private int studyFontSize;
    /**
     * Holds either the book's voice file or the silent file; _isMuteFileLoaded says which.
     */
    private LocalAudioPlayer audioPlayer;
    /**
     * When true, the popup shows the translation and word list; when false they stay hidden and
     * the show-subs button is offered instead.
     */
    private boolean _readShowTrans;
    private StudyStepProgressView studyStepProgressView;
    private View _btnAutoPlayPause;
    private boolean _isAutoMode;
    private TextToSpeech textToSpeech;
    private boolean isTTSReady;
    /**
     * Word waiting to be spoken once the TTS engine finishes starting.
     */
    private String tempTTSString;
    /**
     * Set by showWord when an ending was stripped from a tapped word; holds the inflected form
     * with its base form, or null.
     */
    private BasicForm tempBasicForm;
    private float voiceSpeed;
    private Button btnShowSubs;
    /**
     * Height of the scroll view's visible area, measured after layout; resizeScrollView compares
     * the popup's bottom against it.
     */
    private int scrollViewHeight;
    /**
     * Turns touches on the text area into swipes or taps. Returning true for every event keeps the
     * down event consumed, so the matching up event is still delivered here.
     */
    View.OnTouchListener smartTouchListener = new View.OnTouchListener() {
        private float swipeDownX;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                swipeDownX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // While the popup is open, any lift only closes it and stops playback, so no swipe
                // or page change happens in that state.
                if (sentencePopup.isVisible()) {
                    resetView(true);
                    pause();
                    return true;
                }

                float x = event.getX();
                // For example, down at x=100 and up at x=170 is 70 pixels to the right, above the
                // threshold, so onSwipeLeft runs and the previous page is shown; up at x=130 is
                // only 30 and counts as a background tap.
                if (Math.abs(x - swipeDownX) > SWIPE_THREADSHOLD) {
                    if (x > swipeDownX) {
                        onSwipeLeft();
                    } else {
                        onSwipeRight();
                    }
                } else {
                    didClickBackground();
                }
            }
            return true;
        }
    };
    private boolean isWoman;
    /**
     * Created on the first auto play and kept afterwards; null until then, which the prev and next
     * buttons use to decide to start playing instead.
     */
    private MTYObvirenStudyDataSource _autoDataSource;
    private StudyStepSet studyStepSet;
    /**
     * True when audioPlayer holds the silent file, so its positions are not sentence positions in
     * the voice file.
     */
    private boolean _isMuteFileLoaded;
    /**
     * Set once the first layout pass has run; didClickFinishActivity measures the study duration
     * from it.
     */
    private long _startTime;
    /**
     * Time of the last near reading, or 0 when no near reading waits for a matching far one.
     */
    long lastNearTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the load calls matters: loadData fills book and sentences, which loadView
        // reads, loadStudyOptions sets studyFontSize, which the popup built inside loadView reads,
        // and doLazyStart must come last because it needs the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reading);
        SharedPreferences options = getSharedPreferences(Options.PREFERENCES, MODE_PRIVATE);
        // Opt10 defaults to true, so portrait is used unless the user switched it off.
        isVertical = options.getBoolean("Opt10", true);
        if (isVertical) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        loadData();
        loadStudyOptions();
        loadView();
        loadViewData();
        loadProximitySensor();
        doLazyStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String OptString;
        // Each study type has its own one-time guide flag: type 1 uses Opt17, type 6 uses Opt18
        // and every other type uses Opt16. The guide is shown on the first start and the flag is
        // set, so it is not shown again for that type.
        if (studyType == 1) {
            OptString = "Opt17";
        } else if (studyType == 6) {
            OptString = "Opt18";
        } else {
            OptString = "Opt16";
        }
        if (!Options.getBoolean(this, OptString, false)) {
            // studyType is passed as the guide choice; values 0 and 1 pick the first two guides
            // and any larger value, such as 6, picks the third.
            didClickShowGuide(studyType);
            Options.setOption(this, true, OptString);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and drops the player so its audio does not outlive the activity; the TTS engine is
        // shut down for the same reason.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the sensor is released while the screen is not in front; onResume
        // registers it again.
        pause();
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reading_menu, menu);
        // Kept so loadCurrentPage can write the current page and page count into this item's
        // title.
        this.btnPager = menu.findItem(R.id.btn_pager);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == R.id.btn_pager) {
            didClickPages();
        } else if (item.getItemId() == R.id.btn_bookmark) {
            didClickSaveBookmark();
        } else if (item.getItemId() == R.id.btn_guide) {
            didClickGuide();
        } else if (item.getItemId() == R.id.btn_setting) {
            didClickSetting();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns false for every item, including the ones it handled.
        return false;
    }

    private void didClickSetting() {
        Intent intent = new Intent(this, MTYReadingOptionAtvy.class);
        intent.putExtra("isPopup", true);
        startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    private void didClickGuide() {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
        aDialog.setTitle("어떤 가이드를 보시겠어요?");
        // The three choices map to indices 0, 1 and 2, which didClickShowGuide uses to pick the
        // guide image and sample video.
        aDialog.setItems(new String[]{"직듣따", "낭독", "쉐도잉"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                didClickShowGuide(which);
            }
        });
        aDialog.setCancelable(true);
        aDialog.show();
    }

    /**
     * Shows a full-screen guide with an image and a button that opens a sample video for the
     * chosen guide.
     */
    private void didClickShowGuide(final int which) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.reading_guide);
        final ImageView sampleImage = dialog.findViewById(R.id.sample_image);
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // When a reading or speaking guide (index 0 or 1) is closed for the first time,
                // Opt20 is set and the swipe showcase is shown once.
                if (!Options.getBoolean(MTYReadingAtvy.this, "Opt20", false)) {
                    if (which <= 1) {
                        Options.setOption(MTYReadingAtvy.this, true, "Opt20");
                        showReadingGuide();
                    }
                }
            }
        });

        int imageID;
        String youTubeId;
        // Any index above 1 falls through to the third guide's image and video id.
        if (which == 0) {
            imageID = R.drawable.guide_reading;
            youTubeId = "z8k44BilhjY";
        } else if (which == 1) {
            imageID = R.drawable.guide_speaking;
            youTubeId = "SVHQbVj76YY";
        } else {
            imageID = R.drawable.guide_shadowing;
            youTubeId = "xCE6oZDiPzU";
        }
        sampleImage.setImageDrawable(getResources().getDrawable(imageID));
        dialog.findViewById(R.id.btn_sample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickWatchSample(youTubeId);
            }
        });
        dialog.show();
    }

    /**
     * Overlay that circles the auto play/pause button; a tap anywhere on it dismisses it.
     */
    private void showAutoReadingGuide() {
        final TutoShowcase showcase = TutoShowcase.from(this);
        showcase.setContentView(R.layout.auto_reading_showcase)
                .on(R.id.btn_auto_play_pause).addCircle()
                .onClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showcase.dismiss();
                    }
                })
                .show();
    }

    /**
     * Circles the next-sentence button, then after 600 ms shows a left swipe hint over the text,
     * teaching both ways to move on.
     */
    private void showReadingGuide() {
        final TutoShowcase showcase = TutoShowcase.from(this);
        showcase.setContentView(R.layout.reading_showcase)
                .on(R.id.btn_next).addCircle()
                .onClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showcase.dismiss();
                    }
                })
                .on(R.id.text_scroll).displaySwipableLeft().delayed(600)
                .show();
    }

    /**
     * Builds a video watch address from the id and hands it to whatever app handles ACTION_VIEW
     * for it.
     */
    private void didClickWatchSample(String youTubeId) {
        String url = String.format("https://www.youtube.com/watch?v=%s", youTubeId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Asks first, since saving the bookmark also ends the study session.
     */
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

    /**
     * The bookmark points at the first selected sentence or, with nothing selected, at the first
     * sentence of the current page.
     */
    private void saveBookmarkInternal() {
        int sentenceIdx;
        List<Sentence> selectedSentences = sentenceView.getSelectedSentences();
        if (selectedSentences != null && selectedSentences.size() > 0) {
            sentenceIdx = selectedSentences.get(0).getIdxFromZero();
        } else {
            sentenceIdx = sentenceView.getCurPageSentences().get(0).getIdxFromZero();
        }
        new AlertDialog.Builder(this).setMessage("책갈피를 저장하였습니다. 오늘의 학습에서 이어서 학습하실 수 있습니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(MTYReadingAtvy.this, MTYStudyPlanAtvy.class);
                // CLEAR_TOP with SINGLE_TOP brings back the plan activity that is already in the
                // stack and finishes the activities above it, including this one, instead of
                // opening a second plan screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isBookmark", true);
                intent.putExtra("sentenceIdx", sentenceIdx);
                startActivity(intent);
            }
        }).show();
    }

    private void didClickPages() {
        // Closes the popup and stops playback before leaving for the page list.
        didClickBackground();
        ArrayList<String> idxStrings = new ArrayList<String>();

        // The sentence count is added as a closing boundary so each page i spans idxs[i] up to,
        // not including, idxs[i+1]. Labels are one-based and inclusive.
        List<Integer> idxs = new ArrayList<Integer>(sentenceView.getPageIdxs());
        idxs.add(sentenceView.getSentences().size());
        // For example, page starts [0, 12, 25] with 30 sentences give [0, 12, 25, 30] and the
        // labels "1 페이지 : 1 ~ 12", "2 페이지 : 13 ~ 25" and "3 페이지 : 26 ~ 30". The list screen
        // returns the chosen row as "idx", which is used as the page number.
        for (int i = 0; i < idxs.size() - 1; i++) {
            idxStrings.add(String.format("%d 페이지 : %d ~ %d", i + 1, idxs.get(i) + 1, idxs.get(i + 1)));
        }
        Intent intent = new Intent(this, SentenceIdxListAtvy.class);
        intent.putStringArrayListExtra("idxStrings", idxStrings);
        startActivityForResult(intent, REQUEST_CODE_IDX);
    }

    /**
     * Runs the start-up layout work as a chain of posted runnables, each of which runs only after
     * the previous layout pass, because view heights are zero until then.
     */
    private void doLazyStart() {
        textScroll.post(new Runnable() {
            @Override
            public void run() {
                // Moves the video player into its container for the current view setting first,
                // since that changes how much height is left for the text.
                reloadLayout();
                _startTime = System.currentTimeMillis();
                sentenceView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The sentence view is set to exactly one viewport tall while pages are
                        // evaluated, and the container to two viewports so there is room below the
                        // text for the popup.
                        scrollViewHeight = textScroll.getHeight();
                        sentenceView.getLayoutParams().height = textScroll.getHeight();
                        textContainer.getLayoutParams().height = textScroll.getHeight()*2;
                        sentenceView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Pages are computed in this third pass, after the one-viewport
                                // height took effect; only then is the sentence view doubled in
                                // height.
                                loadPageIdx();
                                loadCurrentPage();
                                sentenceView.getLayoutParams().height = textScroll.getHeight()*2;
                                // Study type 6 starts directly in auto mode.
                                if(studyType == 6){
                                    didClickSwitchToAuto(null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Computes page start indexes, stores them in the sentence view, and jumps to the page holding
     * startSentenceIdx.
     */
    private void loadPageIdx() {
        pageIdxs = sentenceView.evaluatePageIdxs();
        sentenceView.setPageIdxs(pageIdxs);
        sentenceView.setCurPageBySentenceIdx(startSentenceIdx);
    }

    private void loadData() {
        MTYDataManager dm = MTYDataManager.getInstance(this);

        // Missing extras read as 0 or false, so with no extras the full sentence list of book 0 is
        // loaded with study and sentence types 0.
        bookId = getIntent().getLongExtra("bookId", 0);

        sentenceType = getIntent().getIntExtra("sentenceType", 0);
        studyType = getIntent().getIntExtra("studyType", 0);
        startSentenceIdx = getIntent().getIntExtra("startSentenceIdx", 0);
        boolean hasNextPlan = getIntent().getBooleanExtra("hasNextPlan", false);


        // Sentence type 1 loads the scrapped sentences and type 2 the sentences holding pocket
        // words; any other type loads the book's sentences.
        isScrap = sentenceType == 1;
        isWord = sentenceType == 2;

        int stepSetId = getIntent().getIntExtra("studyStepSetId", 0);
        ArrayList<StudyStep> studySteps = getIntent().getParcelableArrayListExtra("studySteps");

        // A step set id of 0 means no set was chosen and the repeat set is used; an explicit step
        // list in the intent then replaces the steps of whichever set was picked.
        if (stepSetId != 0) {
            studyStepSet = MTYDataManager.getInstance(this).getStudyStepSetById(stepSetId);
        } else {
            studyStepSet = MTYDataManager.getInstance(this).getRepeatStudyStepSet();
        }
        if (studySteps != null) {
            studyStepSet.setStudySteps(studySteps);
        }


        book = dm.getBook(bookId);

        List<Integer> sentenceIdxs = getIntent().getIntegerArrayListExtra("sentenceIdxs");

        // A given index list keeps only the book's sentences whose zero-based index is in it, in
        // the book's order and not the list's order; an empty list keeps them all.
        if (sentenceIdxs != null) {
            List<Sentence> allSentences = MTYDataManager.getInstance(this).getSentences(bookId);
            List<Sentence> sentences = new ArrayList<Sentence>();
            if (sentenceIdxs != null && sentenceIdxs.size() > 0) {
                for (Sentence sentence : allSentences) {
                    if (sentenceIdxs.contains(sentence.getIdxFromZero())) {
                        sentences.add(sentence);
                    }
                }
            } else {
                sentences.addAll(allSentences);
            }
            this.sentences = sentences;
        } else if (isScrap) {
            this.sentences = MTYDataManager.getInstance(this).getScraps(bookId);
        } else if (isWord) {
            this.sentences = MTYDataManager.getInstance(this).getPocketWordSentences(bookId);
        } else {
            this.sentences = MTYDataManager.getInstance(this).getSentences(bookId);
        }

        // 마지막에 학습 종료용 안내 문장 추가
        Sentence sentence = new Sentence();
        sentence.setRole("가이드");
        if (hasNextPlan) {
            // The guide text starts with '#', which didClickAutoPlay counts to leave this sentence
            // out of auto playback.
            sentence.setA("#여기를_눌러_다음_단계로_가기");
            sentence.setB("#여기를_눌러_다음_단계로_가기");
        } else {
            sentence.setA("#여기를_눌러_학습을_기록하세요.");
            sentence.setB("#여기를_눌러_학습을_기록하세요.");
        }
        sentence.setSid(FINISH_SID);
        sentence.setBookId(0L);
        // The guide sentence is always the last entry, so sentences is never empty after this
        // point.
        this.sentences.add(sentence);

        List<DicWord> dicWords = dm.getDicWords(bookId);
        List<BasicForm> basicForms = dm.getBasicForms(bookId);

        dicWordMap = new HashMap<String, DicWord>();
        pocketWordMap = new HashMap<String, DicWord>();
        if (dicWords.size() > 0)
            for (DicWord word : dicWords) {
                // Keys are lowercased, so two dictionary entries differing only in case leave just
                // the later one in the map.
                dicWordMap.put(word.getWord().toLowerCase(), word);
            }

        loadPocketWord(dm);

        basicFormMap = new HashMap<String, BasicForm>();
        if (basicForms.size() > 0)
            for (BasicForm word : basicForms) {
                // Maps an inflected form (the trans value) to its entry, whose base form getBasic
                // returns; word lookups use it to fold forms such as plurals onto the dictionary
                // word.
                basicFormMap.put(word.getTrans(), word);
            }
    }

    // 학습설정 불러오기
    private void loadStudyOptions() {
        //Options 가져오기
        voiceSpeed = 1;
        // Opt1 is the video view setting, with default 1; reloadLayout and the video popup treat 2
        // and 3 specially.
        readViewSetting = Options.getInt(this, "Opt1", 1);
        // Opt13 set to 1 (the default) shows translations in the popup.
        _readShowTrans = Options.getInt(this, "Opt13", 1) == 1 ? true : false;

        // Font size in sp for the word buttons, 22 by default; the popup translation uses 80
        // percent of it.
        studyFontSize = Options.getInt(this, "Opt2", 22);
        useProximitySensor = Options.getBoolean(this, "Opt7", true);
        isWoman = Options.getBoolean(this, "IS_WOMAN", false);
    }

    /**
     * Looks up the views, styles the sentence view and builds both popups; the touch listener is
     * put on the scroll view and on the outer container so taps outside the text also count.
     */
    private void loadView() {
        sentenceView = findViewById(R.id.sentence_view);
        textScroll = findViewById(R.id.text_scroll);
        textContainer = findViewById(R.id.text_container);
        btnScrap = findViewById(R.id.btn_scrap);

        btnShowSubs = findViewById(R.id.btn_show_subs);

        sentenceView.setMarginRight(LayoutUtil.getDipToPixel(5, this));
        sentenceView.setMinButtonWidth(0);
        sentenceView.setFillButtons(false);
        sentenceView.setMarginBottom(0);
        sentenceView.setKeepScreenOn(true);
        sentenceView.setNorTextColor(getResources().getColor(R.color.black));
        sentenceView.setRoleTextColor(getResources().getColor(R.color.txt_lesslight));
        sentenceView.setSelBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
        sentenceView.setPopsong(book.isPopsong());

        sentenceView.setDelegate(this);
        sentencePopup = new SentencePopup(this);
        videoPopup = new VideoPopup(this);

        textScroll.setOnTouchListener(smartTouchListener);
        findViewById(R.id.container).setOnTouchListener(smartTouchListener);

        ((Button) findViewById(R.id.btn_to_auto)).setText(Html.fromHtml("<b>수동</b><br/>" + "<small>" + "<font color='#999999'>" + "/자동" + "</font>" + "</small>"));
        ((Button) findViewById(R.id.btn_to_manual)).setText(Html.fromHtml("<b>자동</b><br/>" + "<small>" + "<font color='#999999'>" + "/수동" + "</font>" + "</small>"));

    }

    // 읽기 화면에 학습 자료 불러오기
    private void loadViewData() {

        // The third argument is true only for the book's full sentence list, not for scraps or
        // pocket-word sentences.
        sentenceView.setSentence(sentences, 0, !isScrap && !isWord);
        loadToolbarButtons();
    }

    // 근접 센서 설정
    private void loadProximitySensor() {
        // Only looks up the sensor; registration happens in onResume, which Android runs after
        // onActivityResult, so a sensor enabled in the settings screen starts listening when this
        // activity returns.
        if (useProximitySensor) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } else {
            // Nulling the manager makes onResume and onPause skip the sensor from then on.
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSensorManager != null)
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void loadToolbarButtons() {
        // The show-subs button is offered only when the popup hides translations by default.
        if (_readShowTrans) {
            btnShowSubs.setVisibility(View.GONE);
        } else {
            btnShowSubs.setVisibility(View.VISIBLE);
        }
    }

    // 주머니 단어 불러오기
    private void loadPocketWord(MTYDataManager dm) {
        List<DicWord> pocketWords = dm.getPocketWordWithDicWordModel(bookId);

        pocketWordMap.clear();

        if (pocketWords.size() > 0)
            for (DicWord word : pocketWords) {
                // Keys are stored as the word is saved, not lowercased, while lookups use
                // normalized lowercase words.
                pocketWordMap.put(word.getWord(), word);
            }
    }


    // SentenceView.Delegate 콜백
    @Override
    public void didUserClickedSentence() {
        pause();
    }

    // 문장 클릭 시 팝업 표시, 마지막 안내 문장이면 학습 종료
    @Override
    public void didClickSentence(int idx, List<UnderLineButton> selButtons, String tappedWord) {
        // idx indexes the activity's sentence list, which ends with the guide sentence.
        Sentence sentence = sentences.get(idx);
        if (sentence.getSid().longValue() != FINISH_SID) {
            sentencePopup.showSentence(sentence, tappedWord);
            UnderLineButton lastBtn = selButtons.get(selButtons.size() - 1);
            // The popup is placed just below the last selected button. The sentence view's expand
            // height for this sentence is subtracted because the buttons of this sentence already
            // sit that far lower for the gap opened for the popup; for example, a button at y 300
            // with height 40 and no gap puts the popup at 340.
            float buttony = lastBtn.getY() + lastBtn.getHeight() - sentenceView.getExpandHeight(idx);
            sentencePopup.container.setY(buttony);
            // Scrolls so the popup is visible and opens the gap for it after it has been laid out.
            resizeScrollView();
        } else {
            didClickFinishActivity();

        }
    }

    /**
     * Reports the session to the server, then returns to the plan screen with the duration and
     * word count.
     */
    private void didClickFinishActivity() {
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds since the first layout pass, cast to int.
        int duration = (int) (endTime - _startTime);
        int wordCount = 0;
        for (Sentence sentence : sentences) {
            wordCount += sentence.getReadableA().split(" ").length;
        }
        // The list always holds at least the guide sentence, so index 0 exists.
        int firstSentenceIdx = sentences.get(0).getIdxFromZero();
        int idxCount = sentences.size();
        String originWPM = String.format("%.1f", StringUtil.getWPM(true, sentenceView.getSentences()));
        String sso = String.format("%s:%s", MTYDataManager.getInstance(this).getUserId(), MTYDataManager.getInstance(this).getUserSSO());
        String urlString = MTYObvirenAPI.getInstance().getStudyFinishURL();
        // Form-encoded body built by concatenation; sso joins the user id and SSO value with a
        // colon.
        String bodyString = "bookId=" + bookId + "&stepSetId=" + "93517" + "&firstSentenceIdx=" + firstSentenceIdx + "&sentenceCount=" + idxCount + "&durationMillis=" + duration + "&wordCount=" + wordCount + "&startTimeMillis=" + _startTime + "&endTimeMillis=" + endTime + "&sentenceType=" + sentenceType + "&studyType=" + studyType + "&originalWpm=" + originWPM + "&sso=" + sso;
        // Sent without a result handler, so the screen moves on without waiting for the reply.
        MTYNetworkManager.getInstance().asyncExecutePostHTML(urlString, bodyString, null);

        Intent intent = new Intent(this, MTYStudyPlanAtvy.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isStudyFinish", true);
        // Whole seconds by integer division; 95,400 ms becomes 95.
        intent.putExtra("durationSeconds", duration / 1000);
        intent.putExtra("wordCount", wordCount);
        startActivity(intent);
    }

    // 문장에 들어가는 버튼 객체를 리턴해주는 함수 - 콜백 메소드
    @Override
    public UnderLineButton getButton() {
        // A new button is inflated for each call, sized in sp from the current font setting.
        UnderLineButton lb = (UnderLineButton) getLayoutInflater().inflate(R.layout.read_button, null, false);
        lb.setTextSize(TypedValue.COMPLEX_UNIT_SP, studyFontSize);
        lb.setTextColor(getResources().getColor(R.color.black));
        return lb;
    }

    @Override
    public boolean isDictionaryWord(UnderLineButton lb, String word) {
        // The word is normalized and lowercased, then an inflected form is replaced by its base
        // form; for example, if "went" maps to base "go", the check is made for "go".
        String nWord = StringUtil.normalizeString(word.toLowerCase());

        if (basicFormMap.containsKey(nWord)) {
            nWord = basicFormMap.get(nWord).getBasic();
        }

        return dicWordMap.containsKey(nWord);
    }

    @Override
    public boolean isPocketWord(UnderLineButton lb, String word) {
        // Same folding as isDictionaryWord, but checked against the pocket words.
        String nWord = StringUtil.normalizeString(word.toLowerCase());

        if (basicFormMap.containsKey(nWord)) {
            nWord = basicFormMap.get(nWord).getBasic();
        }

        return pocketWordMap.containsKey(nWord);
    }

    // 길게 눌러 여러 문장을 고르기 시작하면 재생을 멈추고 문장 팝업을 닫는다. 팝업 자리로 벌려 둔
    // 문장 사이도 다시 닫는다.
    @Override
    public void didLongClickSentence(int idx, List<UnderLineButton> selButtons) {
        pause();
        sentencePopup.hide();
        sentenceView.expandAndShrink(-1, 0);
    }

    // 고른 문장이 바뀌면 스크랩 버튼은 고른 문장이 모두 스크랩일 때만 선택 상태
    @Override
    public void didChangeSelectedSentences() {
        List<Sentence> selected = sentenceView.getSelectedSentences();
        // An empty selection starts as false, so the scrap button is never shown selected with
        // nothing selected.
        boolean allScrapped = selected.size() > 0;
        for (Sentence sentence : selected) {
            if (MTYDataManager.getInstance(this).getScrapType(sentence) == 0) {
                allScrapped = false;
            }
        }
        btnScrap.setSelected(allScrapped);
    }

    @Override
    public boolean isScrapped(int idx) {
        // On the scrap list screen this always returns false; elsewhere a non-zero scrap type
        // marks the sentence.
        if (!isScrap) {
            Sentence sentence = sentences.get(idx);
            if (MTYDataManager.getInstance(this).getScrapType(sentence) != 0) {
                return true;
            }
        }

        return false;
    }

    // 팝업을 숨기고 문장 선택을 해제한 뒤 맨 위로 스크롤
    private void resetView(boolean animate) {
        sentencePopup.hide();   // 하단 팝업 없애기
        sentenceView.clearSelection(animate);
        // Skips scrolling when already at the top; swipes pass animate false so the page change is
        // not paired with a scroll animation.
        if (textScroll.getScrollY() != 0) {
            if (animate) {
                textScroll.smoothScrollTo(0, 0);
            } else {
                textScroll.scrollTo(0, 0);
            }
        }
    }

    // 배경을 누르면 없애기
    private void didClickBackground() {
        resetView(true);
        pause();
    }

    // 자동 오디오 멈춤 (재생중인 학습자료 모두 멈추어야함. 비디오 포함)
    private void pause() {
        pauseWithoutButtonChange();
        // Unlike pauseWithoutButtonChange, this also shows the paused state: the show-subs button
        // is restored and the auto play button is deselected. onAutoComplete uses the other method
        // between steps so the button stays in the playing state.
        loadToolbarButtons();
        if (_btnAutoPlayPause != null)
            this._btnAutoPlayPause.setSelected(false);
    }

    private void pauseWithoutButtonChange() {
        if (audioPlayer != null && audioPlayer.isPlaying())
            audioPlayer.pause();
        if (videoPopup != null && videoPopup.isPlaying())
            videoPopup.pause();
    }

    private void loadCurrentPage() {
        // Redraws the current page, then sets the menu title to "current/total" with a one-based
        // page, for example "1/5" on the first of five pages.
        this.sentenceView.showSentence(true);
        int totalPage = this.sentenceView.getPageIdxs().size();
        int curPage = sentenceView.getCurPage() + 1;
        this.btnPager.setTitle(String.format("%d/%d", curPage, totalPage));
    }

    /**
     * Moves to the next page after stopping playback and clearing the selection without animation.
     */
    private void onSwipeRight() {
        pause();
        resetView(false);
        sentenceView.nextPage();
        loadCurrentPage();
    }

    /**
     * Moves to the previous page in the same way.
     */
    private void onSwipeLeft() {
        pause();
        resetView(false);
        sentenceView.prevPage();
        loadCurrentPage();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) { // we got proximity sensor.
            // A quick wave over the sensor turns to the next page and a longer cover turns back
            // one page.
            if (event.values[0] >= -SENSOR_SENSITIVITY && event.values[0] <= SENSOR_SENSITIVITY) {
                // near mode
                lastNearTime = System.currentTimeMillis();
            } else {
                // far mode
                if (lastNearTime > 0) {
                    // For example, near at 1000 ms and far at 1300 ms gives 300, under 500, so the
                    // next page is shown; a 700 ms cover shows the previous one.
                    long curTime = System.currentTimeMillis();
                    long diff = curTime - lastNearTime;
                    if (diff < 500) {
                        //전환, 다음
                        onSwipeRight();
                    } else if (diff >= 500) {
                        //전환, 이전
                        onSwipeLeft();
                    }
                }
                // Reset so a far reading without a near one before it does nothing.
                lastNearTime = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // 팝업의 사전 단어를 주머니 단어로 추가
    @Override
    public void onDicWordItemViewClickAddPocketWord(DicWordItemView iv, DicWord dw) {
        pause();
        // The popup gets the tapped word, its meaning and the first selected sentence as context.
        showAddPocketWordPopup(dw.getWord(), dw.getMeaning(), true);
    }

    public void didClickAutoPlayPause(View sender) {
        // The button's selected state is the playing flag: onAutoPlaying sets it and pause clears
        // it.
        if (this._btnAutoPlayPause.isSelected()) {
            didClickAutoPause(sender);
        } else {
            didClickAutoPlay(sender);
        }
    }

    public void onAutoPlaying() {
        this._btnAutoPlayPause.setSelected(true);

    }

    /**
     * Starts or resumes auto playback at the first selected sentence, or at the page start when
     * nothing is selected.
     */
    public void didClickAutoPlay(View sender) {
        if (_autoDataSource == null) {
            _autoDataSource = new MTYObvirenStudyDataSource();
            _autoDataSource.setIsScrap(sentenceType == 1);

            // Sentences whose text starts with '#' are counted, and that many are cut from the end
            // of the list, where loadData appends the guide sentence. For example, 30 book
            // sentences plus the guide give 31, and subList(0, 30) is played.
            int hideSentencesCount = 0;
            for (int i = 0; i < sentenceView.getSentences().size(); i++) {
                Sentence st = sentenceView.getSentences().get(i);
                if (st.getA().startsWith("#")) {
                    hideSentencesCount += 1;
                }
            }
            // only guide sentences, as on an empty scrap list: nothing to play
            if (hideSentencesCount >= sentenceView.getSentences().size()) {
                _autoDataSource = null;
                return;
            }

            _autoDataSource.setSentences(sentenceView.getSentences().subList(0, sentenceView.getSentences().size() - hideSentencesCount));
            _autoDataSource.loadData(0, studyStepSet, isWoman);
            _autoDataSource.setCurSentenceIdxObserver(this);
            onCurStudyStepChanged(0, 0);
        }

        // A silent file loaded earlier is dropped when the steps need real audio, so the book's
        // voice file is loaded next.
        if (_isMuteFileLoaded && _autoDataSource.hasAudioStep()) {
            audioPlayer = null;
        }

        // lazyLoadMedia loads the voice file if it is on disk; otherwise it shows a download
        // dialog and audioPlayer stays null, so the block below is skipped. After the download,
        // onDownloadControllerComplete calls this method again in auto mode.
        if (audioPlayer == null && _autoDataSource.hasAudioStep()) {
            lazyLoadMedia();
        }
        // Playback continues only when the steps need no audio or the voice file is ready.
        if (!_autoDataSource.hasAudioStep() || _autoDataSource.hasAudioStep() && audioPlayer != null) {
            if (sentenceView.getSelectedSentences().size() == 0) {
                sentenceView.selectSentenceAndSendEvent(sentenceView.getCurPageStartSentenceIdx());
            }


            // The data source is moved to the selected sentence's index in the sentence view's
            // list and restarted at its first sub step.
            int nextStartSentenceIdx = sentenceView.getSentences().indexOf(sentenceView.getSelectedSentences().get(0));
            _autoDataSource.jumpToSentenceIdx(nextStartSentenceIdx, false);
            _autoDataSource.setCurSubStudyStepIdx(0);
            onCurStudyStepChanged(0, 0);
            onAutoPlaying();
            doCurrentStudyStep();
        }
    }

    /**
     * Plays the current sub step. Each kind is posted to the handler, so it starts on a later
     * main-loop turn, after the calling callback has returned. Muted and read steps both play
     * timed silence; any other type starts nothing, so the chain stops there.
     */
    private void doCurrentStudyStep() {
        if (_autoDataSource.getCurStudyStep().getType() != StudyStep.StudyStepType.Finished) {
            final StudyStep subStudyStep = _autoDataSource.getCurSubStudyStep();
            if (subStudyStep.getType() == StudyStep.StudyStepType.Sentence_VIDEO) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        didClickPlaySentenceListVideo(null);
                    }
                });

            } else if (subStudyStep.getType() == StudyStep.StudyStepType.Sentence_AUDIO) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playRealAudio(subStudyStep);
                    }
                });
            } else if (subStudyStep.getType() == StudyStep.StudyStepType.Sentence_MUTE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playMuteAudio(subStudyStep);
                    }
                });
            } else if (subStudyStep.getType() == StudyStep.StudyStepType.Sentence_READ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playMuteAudio(subStudyStep);
                    }
                });
            }
        } else {
            // The sequence is finished: the popup closes, playback stops and a last-sentence
            // message is shown.
            didClickBackground();
            Toast.makeText(this, "마지막 문장입니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private void playMuteAudio(final StudyStep subStudyStep) {
        // Any loaded player is reused for a silent step, including the voice file. The silent file
        // is loaded only when nothing is loaded yet.
        if (audioPlayer != null) {
            playAudioCurrentSentence(subStudyStep);

        } else {
            //mute파일을 불러오는 방식으로 구현
            _isMuteFileLoaded = true;
            // The silent file is read from the app's private files; its start position is forced
            // to 0 later so only its length of silence matters.
            audioPlayer = new LocalAudioPlayer("mute.m4a", false);
            audioPlayer.setSentenceView(sentenceView);
            audioPlayer.smartAudioPlayer.setVolume(1);
            audioPlayer.smartAudioPlayer.setSpeed(1);

            playAudioCurrentSentence(subStudyStep);
        }

    }

    /**
     * Plays one timed span for the first selected sentence and calls onAutoComplete when the span
     * ends. Start and length come from the female or male timing, depending on the step's voice.
     */
    private void playAudioCurrentSentence(final StudyStep subStudyStep) {
        if (sentenceView.getSelectedSentences().size() > 0) {
            Sentence cur = sentenceView.getSelectedSentences().get(0); //only play first selected sentence
            long sentenceDuration;
            long startPos;
            if (subStudyStep.isFemaleVoice()) {
                sentenceDuration = cur.getDurationFemale();
                startPos = cur.getStartFemale();
            } else {
                sentenceDuration = cur.getDurationMale();
                startPos = cur.getStartMale();
            }


            pauseAudio();
            this.audioPlayer.smartAudioPlayer.setVolume(subStudyStep.getVolume());

            if (subStudyStep.getType() == StudyStep.StudyStepType.Sentence_MUTE) {

                // A mute time above 2 is taken as the length itself. Otherwise it multiplies the
                // sentence length, for example 2400 × 1.5 = 3600, or the video clip length (end
                // minus start, never below 0) when the previous sub step played video.
                if (subStudyStep.getMuteTimeFloat() > 2) {
                    sentenceDuration = (long) subStudyStep.getMuteTimeFloat();
                } else {
                    StudyStep prevStudyStep = _autoDataSource.getPrevSubStudyStep();
                    if (prevStudyStep != null && prevStudyStep.getType() == StudyStep.StudyStepType.Sentence_VIDEO) {
                        sentenceDuration = Math.max(0, cur.getVideoEnd() - cur.getVideoStart());
                    }
                    sentenceDuration = (long) (sentenceDuration * subStudyStep.getMuteTimeFloat());
                }
            } else if (subStudyStep.getType() == StudyStep.StudyStepType.Sentence_READ) {
                // A read step lasts 80 units per character of the translation; 25 characters give
                // 2000.
                sentenceDuration = 80 * cur.getB().length();

            }

            if (_isMuteFileLoaded) {
                // The silent file has no sentence positions, so it always plays from its start.
                startPos = 0;
            }
            onAutoPlaying();
            this.audioPlayer.smartAudioPlayer.play(startPos, sentenceDuration, new Runnable() {
                @Override
                public void run() {
                    onAutoComplete();
                }
            });
        } else {
            Toast.makeText(this, "문장을 선택하세요", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs when a step's span or clip ends; it advances to the next step unless the current one is
     * finished, keeping the playing state shown on the button.
     */
    private void onAutoComplete() {
        pauseWithoutButtonChange();
        if (!_autoDataSource.getCurStudyStep().isFinished()) {
            _autoDataSource.next();
            doCurrentStudyStep();
        }
    }

    /**
     * Pauses only the audio and leaves the video alone.
     */
    private void pauseAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying())
            audioPlayer.pause();
    }

    private void playRealAudio(final StudyStep substudyStep) {
        // When only the silent file or nothing is loaded, this call only prepares the voice file
        // and does not play the step.
        if (_isMuteFileLoaded || audioPlayer == null) {
            lazyLoadMedia();
            return;
        }
        //_isMuteFileLoaded == false && audioPlayer != nil
        playAudioCurrentSentence(substudyStep);

    }

    public void didClickAutoPause(View sender) {
        pause();
    }

    /**
     * Prev and next first move the data source to the sentence the user selected, in case the user
     * moved the selection by hand; with no data source yet they start playback instead.
     */
    public void didClickAutoPrev(View sender) {
        pause();
        if (_autoDataSource != null) {
            if (_autoDataSource.getCurSentenceIdxFromZero() != sentenceView.getSelectedSentencesFirstIdx()) {
                _autoDataSource.jumpToSentenceIdx(sentenceView.getSelectedSentencesFirstIdx(), false);
            }
            _autoDataSource.prevByClick();
        } else {
            didClickAutoPlay(null);
        }
    }

    public void didClickAutoNext(View sender) {
        pause();
        if (_autoDataSource != null) {
            if (_autoDataSource.getCurSentenceIdxFromZero() != sentenceView.getSelectedSentencesFirstIdx()) {
                _autoDataSource.jumpToSentenceIdx(sentenceView.getSelectedSentencesFirstIdx(), false);
            }
            _autoDataSource.nextByClick();
        } else {
            didClickAutoPlay(null);
        }
    }

    public void didClickAutoLoop(View sender) {
        if (_autoDataSource != null) {
            // The button's selected state follows the looping flag; without a data source the tap
            // does nothing.
            this._autoDataSource.setLooping(!this._autoDataSource.isLooping());
            sender.setSelected(_autoDataSource.isLooping());
        }
    }

    /**
     * Opens the repeat-set editor; on success didRepeatSetControllerClose loads the new set.
     */
    public void didClickSteps(View view) {
        pause();
        Intent intent = new Intent(this, MTYRepeatSetAtvy.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("isMp4", false);
        intent.putExtra("isPopup", true);
        startActivityForResult(intent, REQUEST_CODE_REPEAT_SET);
    }

    public void didClickSwitchToManual(View view) {
        _isAutoMode = false;
        pause();
        // The popup's scrap state is shown on the manual scrap button again.
        btnScrap = findViewById(R.id.btn_scrap);
        studyStepProgressView.setVisibility(View.GONE);
        final View autoActions = findViewById(R.id.auto_actions);
        // Slides the auto panel down by its own height over 350 ms, out of view.
        ObjectAnimator transform = ObjectAnimator.ofFloat(autoActions, "translationY", autoActions.getHeight());
        transform.setDuration(350);
        transform.start();

    }

    /**
     * Shows the auto controls. The handler, play button and progress view are set up here, so they
     * stay null until the first switch to auto mode.
     */
    public void didClickSwitchToAuto(View view) {
        _isAutoMode = true;
        pause();
        if (handler == null) {
            handler = new Handler();
        }
        // The popup's scrap state goes to the auto panel's scrap button while in auto mode.
        btnScrap = findViewById(R.id.btn_auto_scrap);

        View v = findViewById(R.id.auto_actions);
        // On first use the panel is placed at the height of the action container and made visible;
        // the animation then slides it to its laid-out position.
        if (v.getVisibility() == View.GONE) {
            v.setY(findViewById(R.id.action_container).getHeight());
            v.setVisibility(View.VISIBLE);
            _btnAutoPlayPause = findViewById(R.id.btn_auto_play_pause);

            studyStepProgressView = findViewById(R.id.study_step_progress);
            studyStepProgressView.setStudyStepSet(studyStepSet);
        }
        studyStepProgressView.setVisibility(View.VISIBLE);
        ObjectAnimator transform = ObjectAnimator.ofFloat(v, "translationY", 0);
        transform.setDuration(350);
        transform.start();

        // Opt14 makes the auto mode showcase appear only once, 400 ms after the switch.
        if (!Options.getBoolean(this, "Opt14", false)) {
            Options.setOption(this, true, "Opt14");
            studyStepProgressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAutoReadingGuide();
                }
            }, 400);
        }
    }

    /**
     * The first selected sentence, if any, is passed as the word's context; the last argument is
     * not read here.
     */
    private void showAddPocketWordPopup(String word, String means, boolean isPocketWord) {
        Sentence sentence = null;
        if (sentenceView.getSelectedSentences().size() > 0) {
            sentence = sentenceView.getSelectedSentences().get(0);
        }
        MTYPocketWordPopup popup = new MTYPocketWordPopup(this, bookId, word, means, sentence);
        popup.setDelegate(this);
        popup.show();
    }

    @Override
    public void onDicWordItemViewClickTTS(DicWordItemView iv, DicWord dw) {
        pause();
        // Three cases: a ready engine speaks at once; with no engine the word is remembered and an
        // engine is created, and onInit speaks it; an engine that exists but never became ready
        // only shows a message.
        if (textToSpeech != null && isTTSReady) {
            textToSpeech.speak(dw.getWord(), TextToSpeech.QUEUE_FLUSH, null);
        } else if (textToSpeech == null) {
            this.tempTTSString = dw.getWord();
            textToSpeech = new TextToSpeech(this, this);
        } else {
            Toast.makeText(this, "발음을 재생할 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInit(int status) {
        // Sets English and speaks the remembered word. On failure isTTSReady stays false, so later
        // taps only show the message.
        if (status == TextToSpeech.SUCCESS) {
            isTTSReady = true;
            this.textToSpeech.setLanguage(Locale.ENGLISH);
            this.textToSpeech.speak(this.tempTTSString, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Posted so the popup's size is known. It scrolls until the popup's bottom, plus one button
     * height when translations are shown, fits the viewport, or back to the top when it fits
     * already. For example, viewport 1000, popup at 800 with height 350 and button 60 gives 1210,
     * so it scrolls to 210.
     */
    private void resizeScrollView() {
        textScroll.post(new Runnable() {
            @Override
            public void run() {
                float bottomY = sentencePopup.container.getY() + sentencePopup.container.getHeight() + (_readShowTrans ? sentenceView.getButtonHeight() : 0);
                if (bottomY > scrollViewHeight) {
                    int scrollToY = (int) (bottomY - scrollViewHeight);
                    textScroll.smoothScrollTo(0, scrollToY);

                } else if (textScroll.getScrollY() != 0) {

                    textScroll.smoothScrollTo(0, 0);

                }
                if (_readShowTrans) {
                    // Opens a gap of the popup's height after the first selected button's
                    // sentence, given by its tag, or passes -1 when nothing is selected.
                    sentenceView.expandAndShrink((sentenceView.getSelButtons() != null && sentenceView.getSelButtons().size() > 0) ? (Integer) sentenceView.getSelButtons().get(0).getTag() : -1, sentencePopup.container.getHeight());
                }
            }
        });
    }


    /**
     * Bottom popup with the selected sentence's translation, the note and its word list. Its
     * dicWords is a per-popup list, separate from the activity's map.
     */
    class SentencePopup {
        View container;
        TextView sentenceB;
        TextView samNote;
        View sentenceContainer;
        /**
         * Sentence the popup shows; compared by reference to tell a first tap from a second tap on
         * the same sentence, and cleared by hide.
         */
        Sentence oldSentence;
        List<DicWord> dicWords = new ArrayList<DicWord>();
        LinearLayout wordsView;

        public SentencePopup(MTYReadingAtvy readActivity) {
            container = readActivity.findViewById(R.id.popup);
            sentenceB = readActivity.findViewById(R.id.sentence_b);
            samNote = readActivity.findViewById(R.id.sam_note);
            sentenceContainer = readActivity.findViewById(R.id.sentence_container);
            wordsView = readActivity.findViewById(R.id.words);
            sentenceB.setTextSize(TypedValue.COMPLEX_UNIT_SP, studyFontSize * 0.8f);
        }

        public void showSentence(Sentence newSen, String tappedWord) {
            // The first tap on a sentence opens the popup; another tap on the same sentence looks
            // up the tapped word.
            if (oldSentence != newSen) { // 1st time
                this.oldSentence = newSen;
                showSentencePopup(newSen);
            } else { //2nd time
                showWord(tappedWord);
            }
        }

        /**
         * Adds a tapped word to the list and fills its meaning from a lookup. The word is
         * normalized but not lowercased here.
         */
        private void showWord(String wordInSentence) {
            if (wordInSentence == null) {
                return;
            }

            String word = StringUtil.normalizeString(wordInSentence);

            if (basicFormMap.containsKey(word)) {
                word = basicFormMap.get(word).getBasic();
            }
            // When an ending was stripped, the pairing of the inflected form with the shorter form
            // is kept in tempBasicForm and the shorter form is looked up.
            String withoutEnding = StringUtil.removeEndingSES(word);
            final String lookupWord;
            if (!withoutEnding.equals(word)) { // means it removed some ses
                BasicForm basicForm = new BasicForm();
                basicForm.setBookId(bookId);
                basicForm.setBasic(withoutEnding);
                basicForm.setTrans(word); //save translated string
                tempBasicForm = basicForm;
                lookupWord = withoutEnding;
            } else {
                tempBasicForm = null;
                lookupWord = word;
            }
            final DicWord dicWord = new DicWord();
            dicWord.setWord(lookupWord);
            // When the list already holds an equal entry, nothing is added and no lookup starts.
            if (!dicWords.contains(dicWord)) {

                // The item is shown at once with no meaning and filled in when the lookup answers.
                dicWord.setMeaning(null);
                dicWords.add(dicWord);
                final DicWordItemView tempDicWordView = new DicWordItemView(MTYReadingAtvy.this, dicWord);
                tempDicWordView.setDelegate(MTYReadingAtvy.this);
                wordsView.addView(tempDicWordView);
                resizeScrollView();
                MTYDataManager.getInstance(MTYReadingAtvy.this).searchNaverDic(lookupWord, new MTYNetworkManager.DataHandler() {
                    @Override
                    public void handleData(Object data, int status) {

                        if (status == APIResult.SUCCESS && data != null) {
                            // Results that arrive after the popup closed are dropped.
                            if (container.getVisibility() == View.VISIBLE) {
                                String meaning = (String) data;

                                dicWord.setMeaning(meaning);
                                tempDicWordView.loadData();
                                resizeScrollView();
                            }
                        } else {
                            if (container.getVisibility() == View.VISIBLE) {
                                // A failed or empty lookup shows a not-found message in place of
                                // the meaning.
                                dicWord.setMeaning("뜻을 찾을 수 없습니다.");
                                tempDicWordView.loadData();
                                resizeScrollView();
                            }
                        }
                    }
                });
            }
        }

        private void showSentencePopup(Sentence newSen) {
            container.setVisibility(View.VISIBLE);

            // The scrap button, manual or auto depending on the mode, shows whether this sentence
            // is scrapped.
            btnScrap.setSelected(MTYDataManager.getInstance(MTYReadingAtvy.this).getScrapType(newSen) != 0);

            if (_readShowTrans) {
                showSentenceSubs(newSen);
            } else {
                // Without translations the word list, translation and note are hidden;
                // didClickShowSubs can still show them on demand.
                wordsView.removeAllViews();
                sentenceB.setVisibility(View.GONE);
                samNote.setVisibility(View.GONE);
            }
        }

        /**
         * Fills the translation, the note and the dictionary words of one sentence, rebuilding the
         * word list from scratch.
         */
        private void showSentenceSubs(Sentence sentence) {
            dicWords.clear();
            sentenceContainer.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            List<String> words = new ArrayList<String>();

            String b = sentence.getReadableB();
            // An empty translation is replaced by a single space.
            if (b.length() <= 0) {
                b = " ";
            }
            int starIndex = b.lastIndexOf("*");
            // Text from the last '*' on is moved to the note and shown as HTML; a '*' at position
            // 0 is left in place. For example, "Hello there *tip" gives the note "*tip" and the
            // translation "Hello there ".
            if (starIndex > 0) {
                sb.append(b.substring(starIndex));
                b = b.substring(0, starIndex);
            }
            if (b.startsWith("-")) {
                // Each '-' gets a line break before it and the first break is cut, so "-A -B"
                // becomes "-A \n-B".
                b = b.replace("-", "\n-");
                b = b.substring(1);
            }

            String a = sentence.getA();
            if (a.contains("|")) {
                int idx = 0, start = -1, end = -1;
                int startIdx = 0;
                // Collects phrases between pairs of '|': "I |give up| now" yields "give up". The
                // search starts at index 1, so a '|' at position 0 is not seen, and an unpaired
                // last '|' is ignored.
                while ((idx = a.indexOf("|", idx + 1)) >= 0) {
                    if (startIdx == 0) {
                        startIdx = idx;
                        start = idx;
                        startIdx += 1;
                    } else {
                        end = idx;
                        String word = a.substring(start + 1, end);
                        words.add(word);
                        startIdx = 0;
                    }
                }
            }

            // Single words from the sentence are added after the phrases.
            words.addAll(StringUtil.splitSentenceStep2(a));

            for (String word : words) {
                String nWord = StringUtil.normalizeString(word);
                nWord = nWord.toLowerCase();

                if (basicFormMap.containsKey(nWord)) {
                    nWord = basicFormMap.get(nWord).getBasic();
                }

                if (MTYReadingAtvy.this.dicWordMap.containsKey(nWord) || pocketWordMap.containsKey(nWord)) {
                    // A pocket word is preferred over the dictionary entry for the same word, so
                    // the user's saved meaning is shown.
                    DicWord dicWord = pocketWordMap.get(nWord);
                    if (dicWord == null) {
                        dicWord = MTYReadingAtvy.this.dicWordMap.get(nWord);
                    }
                    // The same entry is listed once even if the word appears several times.
                    if (!dicWords.contains(dicWord)) {
                        dicWords.add(dicWord);
                    }
                }
            }
            wordsView.removeAllViews();
            if (dicWords.size() > 0) {
                for (DicWord dicWord : dicWords) {
                    DicWordItemView dicWordItemView = new DicWordItemView(MTYReadingAtvy.this, dicWord);
                    dicWordItemView.setDelegate(MTYReadingAtvy.this);
                    wordsView.addView(dicWordItemView);
                }
            }
            sentenceB.setVisibility(View.VISIBLE);
            sentenceB.setText(b);
            if (sb.length() > 0) {
                samNote.setVisibility(View.VISIBLE);
                samNote.setText(Html.fromHtml(sb.toString()));
            } else {
                samNote.setVisibility(View.GONE);
                samNote.setText("");
            }
        }

        public void hide() {
            container.setVisibility(View.GONE);
            // Clearing oldSentence makes the next tap on any sentence open the popup again.
            oldSentence = null;
            dicWords.clear();
        }

        public boolean isVisible() {
            return container.getVisibility() == View.VISIBLE;
        }

        public double getWidth() {
            return container.getWidth();
        }
    }

    @Override
    public void onCurSentenceIdxChanged(int idx) {
        // The guide sentence is never selected by auto playback.
        if (_autoDataSource.getCurSentence().getSid() != FINISH_SID) {
            // A sentence on the current page is selected at once. Otherwise the view turns one
            // page toward it and selects it after the new page is laid out; only one page is
            // turned per call.
            if (_autoDataSource.getCurSentenceIdxFromZero() >= sentenceView.getCurPageStartSentenceIdx() && _autoDataSource.getCurSentenceIdxFromZero() <= sentenceView.getCurPageEndSentenceIdx()) {
                sentenceView.selectSentenceAndSendEvent(_autoDataSource.getCurSentenceIdxFromZero());
            } else {
                resetView(false);
                if (_autoDataSource.getCurSentenceIdxFromZero() >= sentenceView.getCurPageStartSentenceIdx()) {
                    sentenceView.nextPage();
                } else {
                    sentenceView.prevPage();
                }
                loadCurrentPage();
                sentenceView.post(new Runnable() {
                    @Override
                    public void run() {
                        sentenceView.selectSentenceAndSendEvent(_autoDataSource.getCurSentenceIdxFromZero());
                    }
                });
            }
        }
    }

    @Override
    public void onCurStudyStepChanged(int curStudyStepIdx, int curSubStudyStepIdx) {
        this.studyStepProgressView.setSelectedStudyStepIdx(curStudyStepIdx, curSubStudyStepIdx);
    }

    @Override
    public void MTYPocketWordPopupSave(PocketWord newPocketWord, BasicForm b) {
        // A new base form is kept in the map at once, so word lookups fold it in this session, and
        // it is also stored for the book.
        if (b != null) {
            basicFormMap.put(b.getTrans(), b);
            b.setBookId(bookId);
            MTYDataManager.getInstance(this).putBasicForm(b);
        }

        if (newPocketWord != null) {

            // The word enters the pocket map at once, and the selected sentence is redrawn so its
            // underline changes.
            pocketWordMap.put(newPocketWord.getWord(), newPocketWord.toDicWord());
            newPocketWord.setBookId(bookId);
            MTYDataManager.getInstance(this).updatePocketWordMeaning(newPocketWord);
            sentenceView.reloadSelectedSentence();
            Toast.makeText(this, "단어를 저장했습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    // 선택된 문장을 동영상으로 재생하는 플레이어
    class VideoPopup implements IObvirenPlayerDelegate {
        private MTYYTPlayerView videoPlayer;

        private View playerContainer;
        private View playerPlayIcon;

        /**
         * Index within the selection where the next clip starts.
         */
        private int currentPlayingSentenceIdx;
        /**
         * Index within the selection of the last sentence of the clip being played.
         */
        private int playUntilSentenceIdx;
        /**
         * Tracked from player state callbacks rather than read from the player.
         */
        private boolean isPlaying;

        public VideoPopup(final MTYReadingAtvy readActivity) {
            this.playerContainer = readActivity.findViewById(R.id.player_container);
            this.playerPlayIcon = readActivity.findViewById(R.id.player_play_icon);
            // The player view is created and added to the player frame now, but the video is
            // loaded only after the container is laid out.
            this.videoPlayer = LayoutUtil.getYTPlayerView(readActivity);
            this.videoPlayer.setDelegate(this, new Handler());
            this.playerContainer.setVisibility(View.VISIBLE);
            this.playerPlayIcon.setVisibility(View.VISIBLE);

            FrameLayout layout = findViewById(R.id.player_frame);
            videoPlayer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(videoPlayer);

            playerContainer.post(new Runnable() {
                @Override
                public void run() {
                    videoPlayer.loadVideo(readActivity, book.getYoutube(), 0);
                    videoPlayer.setSentences(sentences);
                }
            });

            playerPlayIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    didClickPlayIcon();
                }
            });
        }

        public void showVideo() {
            this.playerContainer.setVisibility(View.VISIBLE);
            resizeScrollView();
        }

        /**
         * Plays the run of consecutive sentences that starts at currentPlayingSentenceIdx as one
         * clip. For example, selected indices 4, 5, 6, 9 starting at 0 give the run 4 to 6: it
         * seeks to sentence 4's start and plays until sentence 6's end, and sentence 9 is not
         * played by this call.
         */
        public void playSentence() {
            List<Sentence> selectedSentences = sentenceView.getSelectedSentences();
            if (selectedSentences.size() > 0) {
                // A start past the end of the selection wraps back to 0.
                if (this.currentPlayingSentenceIdx >= selectedSentences.size()) {
                    this.currentPlayingSentenceIdx = 0;
                }

                Sentence cur = null;
                Sentence prev = null;
                int lastConsecutiveIdx = selectedSentences.size() - 1;

                for (int i = this.currentPlayingSentenceIdx; i < selectedSentences.size(); i += 1) {
                    cur = selectedSentences.get(i);
                    if (prev == null) {
                        prev = cur;
                    } else {
                        if (prev.getIdxFromZero() + 1 == cur.getIdxFromZero()) {
                            prev = cur;
                        } else {
                            lastConsecutiveIdx = i - 1;
                            break;
                        }
                    }
                }

                Sentence startSentence = selectedSentences.get(this.currentPlayingSentenceIdx);
                Sentence endSentence = selectedSentences.get(lastConsecutiveIdx);
                playUntilSentenceIdx = lastConsecutiveIdx;

                videoPlayer.seekTo(startSentence.getVideoStart());
                videoPlayer.playUntilEndPos(endSentence.getVideoEnd());


            }
        }


        @Override
        public void onPlayerBecomeReady(IObvirenPlayer player) {
            playerPlayIcon.setVisibility(View.VISIBLE);
            // With view setting 3 the small player stays hidden until playback shows it.
            if (readViewSetting == 3) {
                playerContainer.setVisibility(View.GONE);
            } else {
                playerContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPlayerPlayUntil(IObvirenPlayer player, int sentenceIdx) {

            // With view setting 3 the player hides again when the clip ends.
            if (readViewSetting == 3) {
                playerContainer.setVisibility(View.GONE);
            }
            // In auto mode the next step follows 200 ms after the clip ends.
            if (_btnAutoPlayPause != null && _btnAutoPlayPause.isSelected()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAutoComplete();
                    }
                }, 200);

            }
        }

        @Override
        public void onPlayerCheckTime(int curSeconds) {

        }


        @Override
        public void onPlayerSentenceIdx(int sentenceIdx) {

        }

        @Override
        public void onPlayerReceivedError(Error error) {

        }

        @Override
        public void onPlayerChangeToState(IObvirenPlayer player, IObvirenPlayerDelegate.IObvirenPlayerState playerState) {
            if (playerState == IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStatePlaying) {
                this.isPlaying = true;
                // Playback that starts while the player is hidden is paused at once, so video
                // never plays out of view.
                if (videoPopup.playerContainer.getVisibility() == View.VISIBLE) {
                    if (playerPlayIcon.getVisibility() != View.GONE) {
                        playerPlayIcon.setVisibility(View.GONE);
                    }
                } else {
                    player.pause(true);
                }
            } else {
                this.isPlaying = false;
            }
        }

        public void hide() {
            this.playerContainer.setVisibility(View.GONE);
            pause();
        }

        public void pause() {
            if (videoPlayer.isPlaying())
                videoPlayer.pause(true);
        }

        public boolean isPlaying() {
            return isPlaying;
        }
    }

    /**
     * Plays spans of one audio file for the selected sentences, one after another.
     */
    class LocalAudioPlayer {
        MTYSmartAudioPlayer smartAudioPlayer;
        private SentenceView sentenceView;

        boolean isWoman;
        int currentPlayingSentenceIdx;

        public LocalAudioPlayer(String fileName, boolean isWoman) {
            // An empty name, a load failure or an IOException leaves smartAudioPlayer null and
            // shows a message; callers check isLoaded or smartAudioPlayer.
            if (fileName == null || fileName.length() <= 0) {
                Toast.makeText(MTYReadingAtvy.this, "음성 파일을 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
                return;
            }
            MTYSmartAudioPlayer audioPlayer = new MTYSmartAudioPlayer();
            try {
                // The file is read from the app's private files.
                audioPlayer.loadAudio(openFileInput(fileName));
                audioPlayer.setVolume(1);
                audioPlayer.setSpeed(voiceSpeed);
                if (audioPlayer.isMediaLoaded()) {
                    this.smartAudioPlayer = audioPlayer;
                    this.isWoman = isWoman;
                } else {
                    Toast.makeText(MTYReadingAtvy.this, "음성 파일을 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
                }

            } catch (IOException e) {
                Toast.makeText(MTYReadingAtvy.this, "음성 파일을 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
            }
        }

        boolean isLoaded() {
            return this.smartAudioPlayer != null;

        }

        /**
         * Plays the selected sentence at currentPlayingSentenceIdx using the voice timing fixed at
         * construction, and chains to the next when it ends.
         */
        private void playSentence() {
            if (!isLoaded()) {
                return;
            }

            List<Sentence> selectedSentences = sentenceView.getSelectedSentences();
            if (selectedSentences.size() > 0) {
                if (this.currentPlayingSentenceIdx >= selectedSentences.size()) {
                    this.currentPlayingSentenceIdx = 0;
                }

                Sentence cur = selectedSentences.get(this.currentPlayingSentenceIdx);

                long startPos = isWoman ? cur.getStartFemale() : cur.getStartMale();
                long duration = isWoman ? cur.getDurationFemale() : cur.getDurationMale();

                this.smartAudioPlayer.play(startPos, duration, new Runnable() {
                    @Override
                    public void run() {
                        onPositionReached();
                    }
                });
            }
        }

        public void onPositionReached() {
            List<Sentence> selectedSentences = sentenceView.getSelectedSentences();
            // With three selected sentences it plays 0, 1 and 2, then resets the index to 0 and
            // stops.
            if (this.currentPlayingSentenceIdx < selectedSentences.size() - 1) {
                this.currentPlayingSentenceIdx++;
                playSentence();
            } else {
                this.currentPlayingSentenceIdx = 0;
            }
        }

        public void pause() {
            if (isLoaded())
                if (this.smartAudioPlayer.isPlaying())
                    this.smartAudioPlayer.pause();
        }

        public boolean isPlaying() {
            return smartAudioPlayer != null && smartAudioPlayer.isPlaying();
        }

        public void stop() {
            if (this.smartAudioPlayer != null) {
                this.smartAudioPlayer.stop();
                this.smartAudioPlayer = null;
            }
        }

        public void setSentenceView(SentenceView v) {

            this.sentenceView = v;
        }
    }

    /**
     * Handles the replies of the settings, page list, download and repeat-set screens; only
     * RESULT_OK replies are acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_SETTING) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                SharedPreferences options = getSharedPreferences(Options.PREFERENCES, MODE_PRIVATE);
                int newFontSize = options.getInt("Opt2", 22);
                int newSetting = options.getInt("Opt1", 1);

                boolean newGender = Options.getBoolean(this, "IS_WOMAN", false);
                // A font or view change re-pages the text starting from the first selected
                // sentence, or the page start, with the same one-viewport-then-double height
                // passes as doLazyStart.
                if (newFontSize != studyFontSize || newSetting != readViewSetting) {
                    if (newSetting != readViewSetting) {
                        readViewSetting = newSetting;
                        reloadLayout();
                    }
                    studyFontSize = newFontSize;
                    List<Sentence> selectedSentences = sentenceView.getSelectedSentences();
                    if (selectedSentences != null && selectedSentences.size() > 0) {
                        startSentenceIdx = selectedSentences.get(0).getIdxFromZero();
                    } else {
                        startSentenceIdx = sentenceView.getCurPageStartSentenceIdx();
                    }

                    sentencePopup.sentenceB.setTextSize(TypedValue.COMPLEX_UNIT_SP, studyFontSize * 0.8f);
                    sentenceView.setFontSizeSP(studyFontSize);
                    sentenceView.post(new Runnable() {
                        @Override
                        public void run() {
                            sentenceView.getLayoutParams().height = textScroll.getHeight();
                            sentenceView.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadPageIdx();
                                    loadCurrentPage();
                                    sentenceView.getLayoutParams().height =textScroll.getHeight()*2;
                                }
                            });

                        }
                    });

                }
                // isWoman still holds the old value here because loadStudyOptions runs later, so a
                // gender change is detected and the voice file is dropped to be reloaded in the
                // new voice. The silent file is kept since it has no voice.
                if (audioPlayer != null && !_isMuteFileLoaded) {
                    if (isWoman != newGender) {
                        audioPlayer.stop();
                        audioPlayer = null;
                    }
                }
                didClickBackground();
                loadStudyOptions();
                loadToolbarButtons();
                loadProximitySensor();
                if (audioPlayer != null && audioPlayer.smartAudioPlayer != null) {
                    audioPlayer.smartAudioPlayer.setSpeed(voiceSpeed);
                }
            }
        } else if (requestCode == REQUEST_CODE_IDX) {
            if (resultCode == RESULT_OK) {
                // The page list returns a zero-based page number; a missing extra gives 0.
                int idx = data.getIntExtra("idx", 0);
                sentenceView.setCurPage(idx);
                loadCurrentPage();
            }
        } else if (requestCode == REQUEST_CODE_DOWNLOAD) {
            if (resultCode == RESULT_OK) {
                onDownloadControllerComplete();
            }
        } else if (requestCode == REQUEST_CODE_REPEAT_SET) {
            if (resultCode == RESULT_OK) {
                didRepeatSetControllerClose();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Detaches the player and reattaches it where the view setting wants it, so it is never added
     * to two parents.
     */
    private void reloadLayout() {
        ((ViewGroup) (videoPopup.playerContainer.getParent())).removeView(videoPopup.playerContainer);
        // Setting 3 puts a small 96×54 dp hidden player inside the text container; setting 2 puts
        // a full-width 16:9 player above the text; any other setting a small visible player above
        // it.
        if (readViewSetting == 3) {
            videoPopup.playerContainer.getLayoutParams().width = LayoutUtil.getDipToPixel(96, this);
            videoPopup.playerContainer.getLayoutParams().height = LayoutUtil.getDipToPixel(54, this);
            textContainer.addView(videoPopup.playerContainer);
            videoPopup.playerContainer.setVisibility(View.GONE);
        } else if (readViewSetting == 2) {
            videoPopup.playerContainer.getLayoutParams().width = getWindowManager().getDefaultDisplay().getWidth();
            // The height is width × 0.5625; a 1080 pixel width gives 607.
            videoPopup.playerContainer.getLayoutParams().height = (int) (0.5625 * getWindowManager().getDefaultDisplay().getWidth());
            ((RelativeLayout) findViewById(R.id.video_container)).addView(videoPopup.playerContainer);
            videoPopup.playerContainer.setVisibility(View.VISIBLE);
        } else {
            videoPopup.playerContainer.getLayoutParams().width = LayoutUtil.getDipToPixel(96, this);
            videoPopup.playerContainer.getLayoutParams().height = LayoutUtil.getDipToPixel(54, this);
            ((RelativeLayout) findViewById(R.id.video_container)).addView(videoPopup.playerContainer);
            videoPopup.playerContainer.setVisibility(View.VISIBLE);
        }

        // The scroll view's height changes with the player's place, so it is measured again after
        // layout.
        videoPopup.playerContainer.post(new Runnable() {
            @Override
            public void run() {
                scrollViewHeight = textScroll.getHeight();
            }
        });
    }

    public void didClickBack(View view) {
        // A second press within 3000 ms of the first ends the study; after that the window closes
        // and the next press only warns again.
        if (isBackPressed) {
            pause();
            finish();
        } else {
            isBackPressed = true;
            Toast.makeText(this, "한번더 누르시면 학습을 마칩니다.", Toast.LENGTH_SHORT).show();
            textScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;
                }
            }, 3000);
        }
    }

    @Override
    public void onBackPressed() {
        didClickBack(null);
    }

    /**
     * After a download, the voice file is loaded and playback resumes in the current mode.
     */
    private void onDownloadControllerComplete() {
        loadMedia();
        if (audioPlayer != null && audioPlayer.isLoaded()) {
            if (!_isAutoMode) {
                didClickPlaySentenceListAudio(null);
            } else {
                didClickAutoPlay(null);
            }
        } else {
            LayoutUtil.complain(MTYReadingAtvy.this, "음성 파일을 불러오지 못했습니다.");
        }
    }

    private void didRepeatSetControllerClose() {
        // The edited repeat set replaces the current set for the progress view and the running
        // data source.
        StudyStepSet repeatSet = MTYDataManager.getInstance(this).getRepeatStudyStepSet();
        this.studyStepProgressView.setStudyStepSet(repeatSet);
        this.studyStepSet = repeatSet;
        if (this._autoDataSource != null) {
            if (_autoDataSource != null) {
                _autoDataSource.loadData(0, studyStepSet, isWoman);
            }
        }
    }

    private void didClickPlayIcon() {
        videoPopup.playSentence();

    }

    /**
     * Selects the sentence after the last selected one, turning to the next page when it lies
     * beyond this page; with nothing selected the page's first sentence is selected.
     */
    public void didClickNextSentence(View view) {
        // 마지막으로 선택된 문장의 다음 문장
        if (sentenceView.getSelectedSentences().size() > 0) {
            pause();
            Sentence lastSelectedSentence = sentenceView.getSelectedSentences().get(sentenceView.getSelectedSentences().size() - 1);
            // Since the guide sentence is last, stepping from the last book sentence selects the
            // guide sentence.
            int idx = sentences.indexOf(lastSelectedSentence) + 1;
            if (idx <= sentenceView.getCurPageEndSentenceIdx()) {
                sentenceView.selectSentenceAndSendEvent(idx);
            } else if (sentenceView.getCurPage() < sentenceView.getPageIdxs().size() - 1) {
                sentenceView.nextPage();
                loadCurrentPage();
                // The selection waits for the new page's layout.
                sentenceView.post(new Runnable() {
                    @Override
                    public void run() {
                        sentenceView.selectSentenceAndSendEvent(idx);
                    }
                });
            } else {
                Toast.makeText(this, "마지막 문장입니다.", Toast.LENGTH_SHORT).show();
            }
        } else if (sentenceView.getCurPageStartSentenceIdx() < sentences.size()) {
            sentenceView.selectSentenceAndSendEvent(sentenceView.getCurPageStartSentenceIdx());
        } else {
            Toast.makeText(this, "마지막 문장입니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the selected sentences with the book voice, selecting the page's first sentence when
     * nothing is selected.
     */
    public void didClickPlaySentenceListAudio(View view) {
        if (audioPlayer != null) {
            if (_isMuteFileLoaded) {
                //etc audio or video resource is loaded,
                //so we need force audio loading again
                audioPlayer.stop();
                audioPlayer = null;
            }
        }

        if (audioPlayer != null) {
            if (sentenceView.getSelectedSentences().size() <= 0) {
                sentenceView.selectSentenceAndSendEvent(sentenceView.getCurPageStartSentenceIdx());
            }
            //audioPlayer is loaded and has some audio control right
            audioPlayer.currentPlayingSentenceIdx = 0;
            audioPlayer.playSentence();

        } else { //autoDataSource도 nil이고 mediaPlayer도 nil이면 lazyload를 해야 한다.
            if (sentenceView.getSelectedSentences().size() == 0) {
                sentenceView.selectSentenceAndSendEvent(sentenceView.getCurPageStartSentenceIdx());
            }
            // True means the voice file was already on disk and has been loaded; false means a
            // download dialog is showing, and playback resumes in onDownloadControllerComplete.
            if (lazyLoadMedia()) { //lazyload complete
                if (audioPlayer != null) {
                    audioPlayer.currentPlayingSentenceIdx = 0;
                    audioPlayer.playSentence();
                } else {
                    LayoutUtil.complain(this, "음성 파일을 불러오지 못했습니다.");
                }
            }
        }
    }

    /**
     * Loads the voice file for the current gender. The player is kept only when the file loaded,
     * and then the silent-file flag is cleared.
     */
    private void loadMedia() {
        String fileName;
        if (isWoman) {
            fileName = book.getAudioFileFemale();
        } else {
            fileName = book.getAudioFileMale();
        }
        audioPlayer = new LocalAudioPlayer(fileName, isWoman);
        if (audioPlayer.smartAudioPlayer != null) {
            audioPlayer.setSentenceView(sentenceView);
            audioPlayer.smartAudioPlayer.setVolume(1);
            audioPlayer.smartAudioPlayer.setSpeed(1);
            _isMuteFileLoaded = false;
        } else {
            audioPlayer = null;
        }
    }

    //lazyload return value is successful condition
    private boolean lazyLoadMedia() {
        String fileName;
        if (isWoman) {
            fileName = book.getAudioFileFemale();
        } else {
            fileName = book.getAudioFileMale();
        }
        if (MTYDataManager.getInstance(this).hasFile(fileName)) {
            loadMedia();
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("음성 파일 다운");
            builder.setMessage("성우 음성 파일을 다운 받으시겠습니까?");
            builder.setNegativeButton("취소", null);
            builder.setPositiveButton("다운받기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    // The voice gender is asked only once. Opt15 records that it was chosen, and
                    // any running data source and the voice loaded after the download switch to it.
                    if (Options.getBoolean(MTYReadingAtvy.this, "Opt15", false)) {
                        downloadMedia(fileName);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MTYReadingAtvy.this);
                        builder.setTitle("성우 성별 선택");
                        builder.setMessage("성우의 성별을 선택하세요. 본인과 같은 성별의 목소리로 학습하시면 좋습니다.");
                        builder.setPositiveButton("남성", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (_autoDataSource != null) {
                                    _autoDataSource.loadVoiceType(false, _autoDataSource.getStudySteps());
                                }
                                Options.setOption(MTYReadingAtvy.this, true, "Opt15");
                                Options.setOption(MTYReadingAtvy.this, false, "IS_WOMAN");
                                isWoman = false;
                                downloadMedia(fileName);
                            }
                        });
                        builder.setNegativeButton("여성", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (_autoDataSource != null) {
                                    _autoDataSource.loadVoiceType(true, _autoDataSource.getStudySteps());
                                }
                                Options.setOption(MTYReadingAtvy.this, true, "Opt15");
                                Options.setOption(MTYReadingAtvy.this, true, "IS_WOMAN");
                                isWoman = true;
                                downloadMedia(fileName);
                            }
                        });
                        builder.show();
                    }

                }
            });
            builder.show();
        }

        return false;
    }

    /**
     * Starts the download screen for this book's media; the reply comes back with
     * REQUEST_CODE_DOWNLOAD.
     */
    private void downloadMedia(String downLoadName) {
        Intent intent = new Intent(MTYReadingAtvy.this, MTYDownloadAtvy.class);
        intent.putExtra(MTYDownloadFragment.PARAM_isDownloadMedia, true);
        intent.putExtra(MTYDownloadFragment.PARAM_BOOK_IDs, new long[]{bookId});
        startActivityForResult(intent, REQUEST_CODE_DOWNLOAD);
    }

    /**
     * Plays the selection as video from its first sentence, selecting the page's first sentence
     * when nothing is selected.
     */
    public void didClickPlaySentenceListVideo(View view) {
        if (sentenceView.getSelectedSentences().size() <= 0) {
            sentenceView.selectSentenceAndSendEvent(sentenceView.getCurPageStartSentenceIdx());
        }
        videoPopup.currentPlayingSentenceIdx = 0;
        if (videoPopup.playerContainer.getVisibility() == View.GONE) {
            videoPopup.showVideo();
            // A hidden player is shown first, and the clip starts after it is laid out.
            videoPopup.playerContainer.post(new Runnable() {
                @Override
                public void run() {
                    videoPopup.playSentence();
                }
            });

        } else {
            videoPopup.playSentence();
        }
    }

    public void didClickScrapSentenceList(View view) {
        if (this.sentenceView.getSelectedSentences().size() > 0) {
            // The button's new state decides the action: selected scraps all selected sentences
            // with type 1, deselected unscraps them.
            view.setSelected(!view.isSelected());

            if (view.isSelected())
                MTYDataManager.getInstance(this).scrap(this.sentenceView.getSelectedSentences(), 1);
            else
                MTYDataManager.getInstance(this).unscrap(this.sentenceView.getSelectedSentences());

            this.sentenceView.reloadSelectedSentence();
        } else {
            Toast.makeText(this, "선택된 문장이 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    public void didClickShowSubs(View v) {
        List<Sentence> sentences = sentenceView.getSelectedSentences();
        // Translations are shown on demand only for exactly one selected sentence.
        if (sentences.size() == 1) {
            Sentence sentence = sentences.get(0);
            sentencePopup.showSentenceSubs(sentence);
            resizeScrollView();
        } else {
            Toast.makeText(this, "문장을 선택해주세요.", Toast.LENGTH_SHORT).show();
        }
    }
}
