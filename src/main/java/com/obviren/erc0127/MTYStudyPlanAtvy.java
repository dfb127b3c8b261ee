/*
 * Runs a study plan made of books and study steps: it parses the plan JSON from the launch intent,
 * checks the coupon or free-trial time, downloads any missing books, and then lists every
 * book-and-step pair with a five-second countdown before the current step starts. Each step opens
 * a reading or video screen. Results come back through onNewIntent, which adds to the totals,
 * marks the step done and moves to the next one. The current position, the completed keys and the
 * word and time totals are shared by the bookmark upload, the finish screen and the step list.
 * When the plan is finished, the totals are posted to a results page.
 */
package com.obviren.erc0127;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.android.volley.toolbox.ImageLoader;
import com.obviren.erc0127.common.Constants;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYAuthManager;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.manager.VolleyManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.BookStudySet;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.network.MTYObvirenAPI;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.util.StringUtil;
import com.obviren.erc0127.view.ButtonLink;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the download fragment's delegate, so the study list is built only after every missing
 * book has been downloaded.
 */
public class MTYStudyPlanAtvy extends AppCompatActivity implements MTYDownloadFragment.Delegate {

    /**
     * Set only while a download is in progress; onDownloadComplete removes the fragment and sets
     * this back to null.
     */
    private MTYDownloadFragment downloadFragment;
    private FrameLayout container;
    private LinearLayout stepsContainer;
    /**
     * Found in loadStudyView, so it stays null until the study list exists; stopTimer checks it
     * for that reason.
     */
    private TextView _timerLabel;
    private ButtonLink _btnCancel;
    /**
     * Status label of the current step: it shows the arrow while the step is current and is given
     * the check mark once the step completes.
     */
    private TextView _oldLabel;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Countdown value, decremented on the Timer thread; startTimer resets it to 6.
     */
    private int _timerCount;
    /**
     * Kept so stopAnimation can cancel the nudge animation on the previous label before a new one
     * starts.
     */
    private ObjectAnimator oldAnimator;
    /**
     * Raw plan text, kept so it can be sent back inside a bookmark and restored from it.
     */
    private String planJson;
    private String _bookGroupId;
    private String _planId;
    private String _idx;
    private String _isExercise;
    private int _sentenceType;
    /**
     * Index of the current book set in bookStudySets.
     */
    private int curSetIdx;
    /**
     * Index of the current step inside the current set; together with curSetIdx it marks the plan
     * position.
     */
    private int curSubSetIdx;
    /**
     * Sentence at which the next launched step should resume; it is reset to -1 after use so only
     * one launch resumes mid-step.
     */
    private int continueSentenceIdx;
    /**
     * Keys of finished steps in the form "set:step", for example "1:2"; the list holds no
     * duplicates.
     */
    private List<String> completes;
    private List<BookStudySet> bookStudySets;
    private List<Long> _booksToDownload;
    /**
     * Running study time in seconds, added to by each finished step and restored from a bookmark.
     */
    private int _durationSeconds;
    private int readingWordCount;
    private int speakingWordCount;
    private int shadowingWordCount;
    /**
     * True only when the plan JSON parsed; loadStudyView starts the countdown automatically only
     * in that case.
     */
    private boolean okToGo;
    /**
     * Generated id of the loading label; a value above 0 means that label still needs hiding.
     */
    private int freeTrialContainerId;
    /**
     * Time at which the free trial ends, in epoch milliseconds; it stays 0 for coupon holders,
     * which turns off the expiry check.
     */
    private long trialExpireMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.study_plan_container);

        // Setup the Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        container = findViewById(R.id.container);

        // Without a plan there is nothing to show, so the activity closes right away.
        planJson = getIntent().getStringExtra("planJson");
        if(planJson != null) {
            loadPlanJson(planJson);

            // Posting defers loading the view until after onCreate returns, once the plan has been
            // parsed. A coupon holder goes straight to the view; anyone else first has their
            // free-trial time checked.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(MTYAuthManager.getInstance(MTYStudyPlanAtvy.this).hasCoupon()) {
                        loadViewInternal();
                    } else {
                        loadFreeTrial();
                    }
                }
            });

        } else {
            finish();
            return;
        }
    }

    /**
     * Stops the countdown and the arrow animation so that no step auto-starts while the screen is
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        stopAnimation(_oldLabel);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.study_plan_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Only the timer task is cancelled here and the label is left unchanged, because the
            // screen is about to close.
            cancelTimerTask();

            finish();
            return true;
        } else if(item.getItemId() == R.id.btn_bookmark) {
            didClickSaveBookmark();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The countdown is stopped first so that no step launches while the dialog is open. If the
     * user cancels, it stays stopped until the start button is pressed.
     */
    private void didClickSaveBookmark() {
        stopTimer();

        new AlertDialog.Builder(this)
                .setTitle("책갈피")
                .setMessage("책갈피를 저장하고 학습을 마치시겠습니까?\n나중에 이어서 학습하실 수 있습니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("저장하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A bookmark saved from this menu always resumes at the first sentence of
                        // the current step.
                        int sentenceIdx = 0;

                        saveBookmarkIdx(sentenceIdx);
                    }
                })
                .show();
    }

    /**
     * Handles intents delivered to this running activity. "isBookmark" saves a bookmark at the
     * given sentence, and "isStudyFinish" adds the step's time and words to the totals and moves
     * on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getBooleanExtra("isBookmark", false)) {
            int sentenceIdx = intent.getIntExtra("sentenceIdx", 0);

            saveBookmarkIdx(sentenceIdx);
        } else if(intent.getBooleanExtra("isStudyFinish", false)) {
            int durationSeconds = intent.getIntExtra("durationSeconds", 0);
            int wordCount = intent.getIntExtra("wordCount", 0);

            onReadingComplete(durationSeconds, wordCount);
        }
    }

    /**
     * The word count is added to the total for the kind of step, chosen by its short name; any
     * other step kind adds time but no words. When the step list has not been built yet, it is
     * built first, because onComplete looks up labels in stepsContainer.
     */
    private void onReadingComplete(int durationSeconds, int wordCount) {
        _durationSeconds += durationSeconds;
        BookStudySet curBookStudySet = bookStudySets.get(curSetIdx);
        StudyStep curStudyStep = curBookStudySet.getStudySteps().get(curSubSetIdx);
        if("Rtr".equals(curStudyStep.getShortName())) {
            readingWordCount += wordCount;
        } else if("Rol".equals(curStudyStep.getShortName())) {
            speakingWordCount += wordCount;
        } else if("Ral".equals(curStudyStep.getShortName())) {
            shadowingWordCount += wordCount;
        }

        if(stepsContainer == null) {
            ViewGroup view = findViewById(R.id.container);
            view.removeAllViews();

            loadStudyView();
        }
        onComplete();
    }

    /**
     * Records the step as done and gives its label the check mark, then advances. If another step
     * remains and the trial has not ended, the next label gets the arrow and the animation and the
     * countdown restart. If the trial has ended, a bookmark is saved at sentence 0 and the expiry
     * alert is shown. If no steps remain, the finish view is shown.
     */
    private void onComplete() {
        String completeKey = String.format("%d:%d", curSetIdx, curSubSetIdx);
        if(!completes.contains(completeKey)) {
            completes.add(completeKey);
        }

        if(_oldLabel != null) {
            _oldLabel.setEnabled(true);
            _oldLabel.setSelected(true);
            _oldLabel.setText("✓");
        }

        boolean isValid = true;
        // A trialExpireMillis of 0 means no time limit, so the clock is compared only when a trial
        // end time was loaded.
        if(trialExpireMillis > 0) {
            if(System.currentTimeMillis() > trialExpireMillis) {
                isValid = false;
            }
        }

        if(nextPlan()) {
            if(isValid == true) {
                // nextPlan has already moved the indexes, so this tag points at the new current
                // step's label; for example, set 1, step 2 gives 2 * 10 + 2 = 22.
                int tag = (curSetIdx + 1) * 10 + curSubSetIdx;
                TextView label = stepsContainer.findViewWithTag(tag);
                label.setEnabled(false);
                label.setSelected(false);
                label.setText("→");

                stopAnimation(_oldLabel);

                _oldLabel = label;

                startAnimation(_oldLabel);
                startTimer();
            } else {
                int sentenceIdx = 0;

                saveBookmarkIdx(sentenceIdx);

                showExpireAlert();
            }
        } else {
            showFinishView();
        }
    }



    /**
     * Reuses the study screen's header and start button: the button now opens the results page,
     * and the cancel button and countdown text are cleared.
     */
    private void showFinishView() {
        TextView top = findViewById(R.id.top);
        TextView labelPremium = findViewById(R.id.label_premium);
        TextView btnStart = findViewById(R.id.btn_start);

        top.setText("모두 학습하셨습니다.");
        labelPremium.setText("고생하셨어요. 꼭 노력한 보람이 있을 거예요.");
        btnStart.setText("학습 결과 보기");
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickFinish();
            }
        });

        _btnCancel.setVisibility(View.GONE);

        _timerLabel.setText("");

        // Collects each book id once, in plan order, since every set of the same book yields the
        // same id.
        List<Long> bookIds = new ArrayList<>();
        for (BookStudySet set : bookStudySets) {
            Long bookId = set.getBookId();

            if(!bookIds.contains(bookId)) {
                bookIds.add(bookId);
            }
        }

        boolean okToPost = false;
        // The plan item is posted only when a group id exists and is not "0". A missing plan id or
        // index is sent as "0" and a missing exercise flag as "false".
        if(_bookGroupId != null && _bookGroupId.equals("0") == false) {
            okToPost = true;
        }
        if(okToPost == true) {
            MTYDataManager.getInstance(MTYStudyPlanAtvy.this).postPlanItem(
                    _bookGroupId,
                    _planId!=null?_planId:"0",
                    _idx!=null?_idx:"0",
                    bookIds,
                    _isExercise!=null?_isExercise:"false"
            );
        }
    }

    /**
     * Opens the results page in the web activity with a form POST built from the totals.
     */
    private void didClickFinish() {

        String param = getStudyFinishParam();
        String toUrl = MTYObvirenAPI.getInstance().getStudyFinishURL();

        Intent intent = new Intent(this, MTYWebAtvy.class);

        intent.putExtra("url", toUrl);
        intent.putExtra("isPost", true);
        intent.putExtra("postParam", param);

        startActivity(intent);

    }

    /**
     * Builds an unencoded form body. Time is sent in milliseconds, so 90 seconds becomes 90000.
     * wordCount is the sum of the three totals, for example 100 + 50 + 30 = 180. The sso value
     * joins the user id and the SSO token with a colon.
     */
    private String getStudyFinishParam() {

        String params = "stepSetId=" + Constants.PLAN_SET + "&"
                + "durationMillis=" + (_durationSeconds * 1000) + "&"
                + "readingWordCount=" + readingWordCount + "&"
                + "speakingWordCount=" + speakingWordCount + "&"
                + "shadowingWordCount=" + shadowingWordCount + "&"
                + "studyType=" + 5 + "&"
                + "wordCount=" + (readingWordCount + speakingWordCount + shadowingWordCount) + "&"
                + "sso=" + MTYDataManager.getInstance(this).getUserId() + ":" + MTYDataManager.getInstance(this).getUserSSO()
                ;

        return params;
    }

    /**
     * The buy button opens the coupon page and closes the plan. Close only dismisses the dialog,
     * leaving the bookmark that was already saved.
     */
    private void showExpireAlert() {
        new AlertDialog.Builder(this)
                .setMessage(String.format("오늘 1시간 무료 학습이 끝났습니다.\n\n종료 시간 : %s", StringUtil.getDateString5(trialExpireMillis)))
                .setPositiveButton("구매하기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MTYStudyPlanAtvy.this, MTYWebAtvy.class);
                        intent.putExtra("url", MTYObvirenAPI.getInstance().getCouponURL());
                        startActivity(intent);

                        finish();
                    }
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * Advances the position and reports whether one exists: first to the next step in the same
     * set, then to step 0 of the next set. For example, with 2 sets of 3 steps, position 0:2 moves
     * to 1:0, and 1:2 returns false with the indexes unchanged.
     */
    private boolean nextPlan() {
        BookStudySet curBookStudySet = bookStudySets.get(curSetIdx);

        if(curSubSetIdx < curBookStudySet.getStudySteps().size() - 1) {
            curSubSetIdx += 1;
            return true;
        } else if(curSetIdx < bookStudySets.size() - 1) {
            curSetIdx += 1;
            curSubSetIdx = 0;

            return true;
        }

        return false;
    }

    /**
     * Uploads the current position with the totals and the plan. The key names planJson,
     * curSetIdx, curSubSetIdx, sentenceIdx, completes, duration and the word counts are the same
     * ones loadPlanJson reads when a plan continues.
     */
    private void saveBookmarkIdx(int sentenceIdx) {
        Map<String, String> param = new HashMap<>();

        BookStudySet curBookStudySet = bookStudySets.get(curSetIdx);
        StudyStep curStudyStep = curBookStudySet.getStudySteps().get(curSubSetIdx);

        Book book = MTYDataManager.getInstance(this).getBook(curBookStudySet.getBookId());

        // Joins the completed keys with commas, for example "0:0" and "0:1" become "0:0,0:1";
        // loadPlanJson splits them on commas again.
        StringBuilder completeBuilder = new StringBuilder();
        if(completes.size() > 0) {
            for (String complete : completes) {
                if(completeBuilder.length() > 0) {
                    completeBuilder.append(",");
                }
                completeBuilder.append(complete);
            }
        }

        param.put("planJson", planJson);
        param.put("planIdx", _idx);
        param.put("curSetIdx", String.valueOf(curSetIdx));
        param.put("curSubSetIdx", String.valueOf(curSubSetIdx));
        param.put("sentenceIdx", String.valueOf(sentenceIdx));
        param.put("bookTitle", book.getSimpleTitle());
        param.put("stepName", curStudyStep.getShortNameHumanReadableLong());
        param.put("completes", completeBuilder.toString());
        param.put("duration", String.valueOf(_durationSeconds));
        param.put("readingWordCount", String.valueOf(readingWordCount));
        param.put("speakingWordCount", String.valueOf(speakingWordCount));
        param.put("shadowingWordCount", String.valueOf(shadowingWordCount));

        MTYObvirenAPI.getInstance().saveBookmark(param, new MTYNetworkManager.DataHandler() {
            @Override
            public void handleData(Object result, int code) {
                // a bookmark the server did not keep is told, and the study stays
                if (code != APIResult.SUCCESS) {
                    LayoutUtil.complain(MTYStudyPlanAtvy.this, "책갈피 저장에 실패하였습니다.");
                    return;
                }

                // After a successful save this goes to the main tab with CLEAR_TOP and SINGLE_TOP,
                // which, when that screen is already in the task, closes the screens above it,
                // this one included.
                Intent intent = new Intent(MTYStudyPlanAtvy.this, MTYMainTabAtvy.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("actions", "reloadAll, gotoToday");

                startActivity(intent);
            }
        });
    }

    /**
     * Shows a loading label while the trial end time is fetched. A success code returns the end
     * time as a string of epoch milliseconds, and the plan loads only if that time has not yet
     * passed; any other code returns an APIResult whose message is shown.
     */
    private void loadFreeTrial() {
        freeTrialContainerId = ViewCompat.generateViewId();

        TextView label = new TextView(this);
        label.setText("학습 시간을\n불러오고 있습니다.");
        // A generated id lets loadViewInternal find and hide this label once the plan view loads.
        label.setId(freeTrialContainerId);
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(LayoutUtil.getDipToPixel(40, this),LayoutUtil.getDipToPixel(40, this), 0, 0);
            label.setLayoutParams(layoutParams);
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        label.setTextColor(Color.BLACK);

        container.addView(label);

        MTYDataManager.getInstance(this).loadFreeTrial(new MTYNetworkManager.DataHandler() {
            @Override
            public void handleData(Object result, int code) {
                if(code == 0) {
                    trialExpireMillis = Long.parseLong((String)result);

                    if(System.currentTimeMillis() <= trialExpireMillis) {
                        loadViewInternal();
                    } else {
                        showErrorAlert(String.format("오늘 1시간 무료 학습이 끝났습니다.\n\n종료 시간 : %s", StringUtil.getDateString(new Date(trialExpireMillis))));
                    }
                } else {
                    APIResult r = (APIResult)result;
                    showErrorAlert(String.format("학습을 시작할 수 없습니다.\n\n- 사유:\n%s", r.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Close always finishes the activity. A coupon button is added only for users without a
     * coupon. Any exception from show() is swallowed, so in that case no dialog appears.
     */
    private void showErrorAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(message)
                .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        if(!MTYAuthManager.getInstance(this).hasCoupon()) {
            builder.setPositiveButton("이용권 보기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Intent intent = new Intent(MTYStudyPlanAtvy.this, MTYWebAtvy.class);
                    intent.putExtra("url", MTYObvirenAPI.getInstance().getCouponURL());
                    startActivity(intent);

                    finish();
                }
            });
        }
        try {
            builder.show();
        } catch(Exception e) {
        }
    }

    /**
     * Hides the trial loading label if one was added, then either downloads the missing books
     * first, with onDownloadComplete later building the list, or builds the study list at once.
     */
    private void loadViewInternal() {

        if(freeTrialContainerId > 0) {
            findViewById(freeTrialContainerId).setVisibility(View.GONE);
            freeTrialContainerId = 0;
        }

        if(_booksToDownload.size() > 0) {
            loadDownloadView();
        } else {
            loadStudyView();
        }
    }

    /**
     * Inflates the study screen and adds one item per book-and-step pair, in book order and then
     * step order. The current step's label gets the arrow, and completed steps get the check mark,
     * which takes precedence. The countdown starts on its own only when the plan parsed.
     */
    private void loadStudyView() {
        FrameLayout displayView = findViewById(R.id.container);
        LayoutInflater vi = getLayoutInflater();

        View v = vi.inflate(R.layout.study_plan, null, false);
        displayView.addView(v);

        TextView labelPremium = findViewById(R.id.label_premium);
        if(trialExpireMillis > 0) {
            labelPremium.setText(String.format("* %s까지 마음껏 학습하세요.\n* 오늘 10분 이상 학습하면 내일도 1시간 무료",  StringUtil.getDateString6(new Date(trialExpireMillis))));
            labelPremium.setTextColor(0xff007bff);
        } else {
            labelPremium.setText("* 시간 제한 없는 프리미엄 유저이십니다.");
        }
        stepsContainer = findViewById(R.id.steps);

        MTYDataManager mtyDataManager = MTYDataManager.getInstance(MTYStudyPlanAtvy.this);

        // A running number across all sets, shown to the user as subStepIdx + 1, so 2 books of 3
        // steps are numbered 1 to 6.
        int subStepIdx = 0;
        for (int setIdx = 0; setIdx < bookStudySets.size(); setIdx++) {
            BookStudySet set = bookStudySets.get(setIdx);
            Book book = mtyDataManager.getBook(set.getBookId());

            for (int subSetIdx = 0; subSetIdx < set.getStudySteps().size(); subSetIdx++) {
                StudyStep studyStep = set.getStudySteps().get(subSetIdx);

                // the status label is tagged (set + 1) * 10 + step, the whole item (set + 1) * 1000 + step
                final int tag = (setIdx+1) * 10 + subSetIdx;
                View item = getBookStudySetView(book, subStepIdx, studyStep, tag);
                item.setTag((setIdx+1) * 1000 + subSetIdx);

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        didClickStep(view);
                    }
                });

                // Every item except the first has a divider placed above it.
                if(subStepIdx != 0) {
                    TextView divider = new TextView(this);
                    divider.setText("⋮");
                    divider.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    divider.setTextColor(Color.GRAY);
                    divider.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

                    stepsContainer.addView(divider, new LinearLayout.LayoutParams(LayoutUtil.getDipToPixel(60, this), LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                TextView label = item.findViewWithTag(tag);
                // A disabled, unselected label with an arrow marks the current step; enabled and
                // unselected means pending.
                if (curSetIdx == setIdx && curSubSetIdx == subSetIdx) {
                    label.setEnabled(false);
                    label.setSelected(false);
                    label.setText("→");

                    _oldLabel = label;
                } else {
                    label.setEnabled(true);
                    label.setSelected(false);
                }

                // A completed step is enabled, selected and shows a check mark, which replaces the
                // arrow if the current step is already done.
                if (completes.size() > 0 && completes.contains(String.format("%d:%d", setIdx, subSetIdx))) {
                    label.setEnabled(true);
                    label.setSelected(true);
                    label.setText("✓");
                }

                stepsContainer.addView(item);

                subStepIdx++;
            }
        }

        _timerLabel = findViewById(R.id.time_label);
        _timerLabel.setText("5초 후 학습을 시작합니다.");

        _btnCancel = findViewById(R.id.btn_cancel);
        _btnCancel.setText("취소");
        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
            }
        });

        AppCompatButton btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didClickStart();
            }
        });

        // _oldLabel is set above only when the saved position matches one of the listed steps.
        if (okToGo == true) {
            startAnimation(_oldLabel);
            startTimer();
        }
    }

    /**
     * Builds one step row. The index label carries the tag so its status can be updated later
     * through findViewWithTag.
     */
    private View getBookStudySetView(Book book, int idx, StudyStep studyStep, int tag) {
        LayoutInflater vi = getLayoutInflater();

        View v = vi.inflate(R.layout.study_plan_step, null, false);

        TextView tvIdx = v.findViewById(R.id.idx_view);
        ImageView imgView = v.findViewById(R.id.thumb_view);
        TextView nameView = v.findViewById(R.id.name_view);
        TextView descView = v.findViewById(R.id.desc_view);

        tvIdx.setText(String.format("%d", idx+1));
        tvIdx.setTag(tag);

        ImageLoader imageLoader = VolleyManager.getInstance(this).getImageLoader();

        // The cover loads asynchronously through Volley, and the same empty image serves as both
        // placeholder and error image.
        imageLoader.get(book.getImage(), ImageLoader.getImageListener(imgView, R.drawable.empty, R.drawable.empty));

        nameView.setText(studyStep.shortNameHumanReadableLong());
        descView.setText(book.getSimpleTitle());

        return v;
    }

    /**
     * Cancels any running task first, so that two tasks never decrement the same counter. The
     * count starts at 6 and the first tick runs at once, so the label shows 5, 4, 3, 2, 1 one
     * second apart and the step starts on the sixth tick.
     */
    private void startTimer() {
        this.cancelTimerTask();

        _btnCancel.setVisibility(View.VISIBLE);
        _timerCount = 6;
        _timerLabel.setText(String.format("5초 후 학습을 시작합니다."));

        // A single non-daemon Timer is created lazily and reused; only the task is replaced on
        // each restart.
        if(timer == null) {
            timer = new Timer(false);
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        };

        timer.scheduleAtFixedRate (timerTask, 0, 1000);
    }

    /**
     * Runs on the Timer thread, so label updates are posted to the UI thread. When the count
     * reaches 0, the current step is launched.
     */
    private void onTimerTick() {
        _timerCount--;

        if(_timerCount > 0) {
            _timerLabel.post(new Runnable() {
                @Override
                public void run() {
                    _timerLabel.setText(String.format("%d초 후 학습을 시작합니다.", _timerCount));
                }
            });
        } else {
            didClickStart();
        }
    }

    /**
     * Moves the label 5 dp to the right and back, 500 ms each way, without end; the animator is
     * stored so it can be cancelled later.
     */
    private void startAnimation(TextView label) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(label, "translationX", LayoutUtil.getDipToPixel(5, this));
        animator.setDuration(500);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(Animation.INFINITE);
        animator.start();
        oldAnimator = animator;
    }

    /**
     * The cancel is posted through the label, so the label must not be null whenever an animator
     * is running.
     */
    private void stopAnimation(TextView label) {
        if(oldAnimator != null) {
            label.post(new Runnable() {
                @Override
                public void run() {
                    if(oldAnimator != null) {
                        oldAnimator.cancel();
                    }
                    oldAnimator = null;
                }
            });
        }
    }

    private void didClickStart() {
        stopTimer();
        runQueue();
    }

    /**
     * Decodes the row's tag back into its position: 2002 % 1000 gives step 2, and (2002 - 2) /
     * 1000 - 1 gives set 1.
     */
    private void didClickStep(View view) {
        stopTimer();

        Integer tag = (Integer)view.getTag();

        final int subSetIdx = tag % 1000;
        final int setIdx = (tag-subSetIdx)/1000 - 1;

        TextView nameView = view.findViewById(R.id.name_view);
        TextView descView = view.findViewById(R.id.desc_view);

        new AlertDialog.Builder(MTYStudyPlanAtvy.this)
                .setMessage(String.format("%s\n\n단계를 진행하시겠습니까?", descView.getText().toString()))
                .setPositiveButton("학습하기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        curSetIdx = setIdx;
                        curSubSetIdx = subSetIdx;
                        // A step picked by hand always starts from its first sentence, not from a
                        // bookmarked one.
                        continueSentenceIdx = -1;

                        int tag = (curSetIdx + 1) * 10 + curSubSetIdx;
                        TextView label = container.findViewWithTag(tag);
                        label.setEnabled(false);
                        label.setSelected(false);
                        label.setText("→");

                        _oldLabel = label;

                        runQueue();
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * Sets the reading display options for the step, then opens the reading screen for read and
     * sentence steps or the video screen for video steps. Other step types open nothing.
     */
    private void runQueue() {
        BookStudySet curBookStudySet = bookStudySets.get(curSetIdx);
        StudyStep curStudyStep = curBookStudySet.getStudySteps().get(curSubSetIdx);

        boolean hasNextPlan = hasNextPlan();

        if(curStudyStep.getType() == StudyStep.StudyStepType.Read
                || curStudyStep.getType() == StudyStep.StudyStepType.Sentence) {
            // For the short names Rtr and Ral, the Opt21 value (default 1) is copied into Opt1.
            // Other steps overwrite Opt1 only when they give a positive view setting.
            if("Rtr".equals(curStudyStep.getShortName()) || "Ral".equals(curStudyStep.getShortName())) {
                int viewOpt = Options.getInt(this, "Opt21", 1);
                Options.setOption(this, viewOpt, "Opt1");
            } else {
                if(curStudyStep.getReadViewSetting() > 0) {
                    int viewOpt = curStudyStep.getReadViewSetting();
                    Options.setOption(this, viewOpt, "Opt1");
                }
            }

            if(curStudyStep.getReadTransSetting() > 0) {
                int transOpt = curStudyStep.getReadTransSetting();
                Options.setOption(this, transOpt, "Opt13");
            }
        }

        if(curStudyStep.getType() == StudyStep.StudyStepType.Read || curStudyStep.getType() == StudyStep.StudyStepType.Sentence) {
            Intent intent = new Intent(this, MTYReadingAtvy.class);
            intent.putExtra("bookId", curBookStudySet.getBookId());
            intent.putExtra("sentenceType", _sentenceType);
            intent.putExtra("studyType", curStudyStep.studyTypeFromShortName());

            // A sentence step is sent on its own as a one-item step list.
            if(curStudyStep.getType() == StudyStep.StudyStepType.Sentence) {
                intent.putExtra("studyStepSetId", -1008);

                ArrayList parcelableArray = new ArrayList<>();
                parcelableArray.add(curStudyStep);

                intent.putParcelableArrayListExtra("studySteps", parcelableArray);
            }
            intent.putExtra("hasNextPlan", hasNextPlan);

            // The resume sentence is used once and then cleared, so later steps start from their
            // beginning.
            if(continueSentenceIdx >= 0) {
                intent.putExtra("startSentenceIdx", continueSentenceIdx);
                continueSentenceIdx = -1;
            }

            startActivity(intent);
        } else if(curStudyStep.getType() == StudyStep.StudyStepType.Video) {
            Intent intent = new Intent(this, MTYVideoPlayAtvy.class);
            intent.putExtra("bookId", curBookStudySet.getBookId());

            intent.putExtra("sentenceType", 0);
            intent.putExtra("studyStepSetId", -1005);
            intent.putExtra("hasNextPlan", hasNextPlan);

            if(continueSentenceIdx >= 0) {
                intent.putExtra("startSentenceIdx", continueSentenceIdx);
                continueSentenceIdx = -1;
            }

            startActivity(intent);

        }
    }

    /**
     * Gives the same answer as nextPlan but does not move the position; the screen it opens
     * receives this as hasNextPlan.
     */
    private boolean hasNextPlan() {
        BookStudySet curBookStudySet = bookStudySets.get(curSetIdx);

        if(curSubSetIdx < curBookStudySet.getStudySteps().size() - 1) {
            return true;
        } else if(curSetIdx < bookStudySets.size() - 1) {
            return true;
        }

        return false;
    }

    /**
     * Removes the download fragment, silently ignoring a failed transaction, and then builds the
     * study list now that the books are on the device.
     */
    @Override
    public void onDownloadComplete() {

        try {
            getSupportFragmentManager().beginTransaction().remove(downloadFragment).commit();
        } catch(Exception e) {
        }

        downloadFragment = null;

        loadStudyView();
    }

    /**
     * Cancels the countdown and posts the idle prompt. _btnCancel is set in the same place as
     * _timerLabel, so it exists whenever this post runs.
     */
    private void stopTimer() {
        cancelTimerTask();

        if(_timerLabel != null) {
            _timerLabel.post(new Runnable() {
                @Override
                public void run() {
                    _timerLabel.setText("버튼을 눌러 시작하세요.");
                    _btnCancel.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Cancelling marks the task dead, and purge drops it from the timer's queue. The null check
     * makes repeated calls do nothing.
     */
    private void cancelTimerTask() {
        if(timerTask != null) {
            timerTask.cancel();
            timer.purge();

            timerTask = null;
        }
    }

    /**
     * Copies the ids of books not yet on the device into a long array for the download fragment's
     * arguments.
     */
    private void loadDownloadView() {
        long[] bookIds = new long[_booksToDownload.size()];
        for (int i = 0; i < _booksToDownload.size(); i++) {
            bookIds[i] = _booksToDownload.get(i);
        }

        Bundle arguments = new Bundle();
        arguments.putBoolean("1", true);
        arguments.putBoolean("2", true);
        arguments.putLongArray("4", bookIds);

        downloadFragment = new MTYDownloadFragment();
        downloadFragment.setArguments(arguments);
        downloadFragment.setDelegate(this);

        // Allowed after the state is saved too, so a late reply still adds the fragment; if the
        // transaction throws, the exception is dropped.
        try {
            getSupportFragmentManager().beginTransaction().add(R.id.container, downloadFragment).commitAllowingStateLoss();
        } catch(Exception e) {
        }
    }

    /**
     * Creates one BookStudySet per book, each sharing the same step list, so 2 books with 3 steps
     * make 6 positions. It also queues every book not yet downloaded. A plan that has "isContinue"
     * also restores the saved position, completed keys and totals.
     */
    private void loadPlanJson(String planJson) {
        List<Long> bookIds = new ArrayList<>();
        List<StudyStep> studySteps = new ArrayList<>();
        completes = new ArrayList<>();
        bookStudySets = new ArrayList<>();
        _booksToDownload = new ArrayList<>();

        JSONObject wholeObj = null;
        try {
            wholeObj = new JSONObject(planJson);

            // A null fallback keeps a missing group or plan id null, so showFinishView can skip
            // posting or send "0" instead.
            _bookGroupId = wholeObj.optString("bookGroupId", null);
            _planId = wholeObj.optString("planId", null);
            _idx = wholeObj.optString("idx");
            _isExercise = wholeObj.optString("isExercise");
            _sentenceType = wholeObj.optInt("sentenceType");

            JSONArray bookArray = wholeObj.getJSONArray("books");
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject book = bookArray.getJSONObject(i);

                Long bookId = book.getLong("id");
                bookIds.add(bookId);
            }

            JSONArray studyStepArray = wholeObj.getJSONArray("studySteps");
            for (int i = 0; i < studyStepArray.length(); i++) {
                JSONObject studyStep = studyStepArray.getJSONObject(i);

                studySteps.add(StudyStep.fromJson(studyStep));
            }

            MTYDataManager mtyDataManager = MTYDataManager.getInstance(MTYStudyPlanAtvy.this);

            for (Long bookId : bookIds) {
                BookStudySet set = new BookStudySet(bookId, studySteps);
                bookStudySets.add(set);

                if(!mtyDataManager.isBookDownloaded(this, bookId)) {
                    _booksToDownload.add(bookId);
                }
            }

            if(wholeObj.has("isContinue")) {
                curSetIdx = wholeObj.optInt("curSetIdx");
                curSubSetIdx = wholeObj.optInt("curSubSetIdx");
                continueSentenceIdx = wholeObj.optInt("sentenceIdx");
                String completesStr = wholeObj.optString("completes");

                _durationSeconds = wholeObj.optInt("duration");
                readingWordCount = wholeObj.optInt("readingWordCount");
                speakingWordCount = wholeObj.optInt("speakingWordCount");
                shadowingWordCount = wholeObj.optInt("shadowingWordCount");

                // The saved keys are split on commas, which reverses the join in saveBookmarkIdx.
                if(completesStr != null && completesStr.length() > 0) {
                    String[] completesArr = completesStr.split(",");
                    for (String s : completesArr) {
                        completes.add(s);
                    }
                }
            }


            okToGo = true;
        } catch (JSONException e) {
            // On a parse error the countdown never auto-starts, and the dialog closes the
            // activity.
            okToGo = false;

            LayoutUtil.confirm(this, "에러",
                    String.format("시작할 수 없습니다. 다시 시도해주세요."),
                    "확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

        }

    }
}
