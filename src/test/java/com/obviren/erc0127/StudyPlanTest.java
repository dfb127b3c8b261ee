/*
 * Runs MTYStudyPlanAtvy, which works through a plan item taken from Today, against the local
 * server. Each test logs a user in through PlanTestSupport and opens the plan with an item's JSON
 * as the planJson extra. When the plan starts a step's screen, the helpers take that intent and
 * pause and stop the plan as if covered. They then return it with the study screen's
 * CLEAR_TOP|SINGLE_TOP report through restart, newIntent and resume. Outcomes are read from the
 * step labels, the result page's POST body, and the server's Today HTML and item JSON, including
 * bookmark, continue and trial-expiry paths.
 */
package com.obviren.erc0127;

import static com.obviren.erc0127.PlanTestSupport.app;
import static com.obviren.erc0127.PlanTestSupport.dm;
import static com.obviren.erc0127.PlanTestSupport.todayHtml;
import static com.obviren.erc0127.PlanTestSupport.todayItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.network.MTYObvirenAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ObvirenServer;

@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest {
    /**
     * Started anew in setUp; PlanTestSupport reads Today items and sets the trial end through it.
     */
    ObvirenServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** As MTYWebView's studyPlanItem starts the plan with what getPlanItem(N) gave. */
    private static ActivityController<MTYStudyPlanAtvy> open(String planJson) {
        // Returns the controller rather than the activity so tests can drive its lifecycle;
        // setup() runs create through resume.
        Intent intent = new Intent(app(), MTYStudyPlanAtvy.class).putExtra("planJson", planJson);
        return Robolectric.buildActivity(MTYStudyPlanAtvy.class, intent).setup();
    }

    private static MTYStudyPlanAtvy openAndWaitForSteps(String planJson) {
        MTYStudyPlanAtvy atvy = open(planJson).get();
        // The step list appears only once the plan's data is ready, and a book download may come
        // first.
        TestServer.idleUntil(() -> atvy.findViewById(R.id.steps) != null);
        return atvy;
    }

    private static String text(MTYStudyPlanAtvy atvy, int id) {
        return ((TextView) atvy.findViewById(id)).getText().toString();
    }

    /** The status label of step (set, sub): "→" current, "✓" done, else its number. */
    private static String label(MTYStudyPlanAtvy atvy, int set, int sub) {
        // Each status label is tagged (set + 1) * 10 + sub, so step (0, 2) is found by tag 12 and
        // step (1, 0) by tag 20; sub must stay below 10 for tags to stay distinct.
        return ((TextView) atvy.findViewById(R.id.steps).findViewWithTag((set + 1) * 10 + sub)).getText().toString();
    }

    /** The start button; the step's screen then covers the plan. */
    private static Intent start(ActivityController<MTYStudyPlanAtvy> c) {
        c.get().findViewById(R.id.btn_start).performClick();
        return stepStarted(c);
    }

    private static Intent stepStarted(ActivityController<MTYStudyPlanAtvy> c) {
        // The plan is paused and stopped as the step's screen covers it; report expects this
        // stopped state to restart from.
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        return intent;
    }

    /** A study screen's CLEAR_TOP|SINGLE_TOP intent reaching the plan again. */
    private static void report(ActivityController<MTYStudyPlanAtvy> c, Intent intent) {
        // restart() brings the stopped plan back, newIntent delivers the report as a single-top
        // activity receives it, and resume brings the plan to the front. Idling then runs what the
        // report posted.
        c.restart().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What MTYReadingAtvy.didClickFinishActivity sends. */
    private static Intent readerFinished(int seconds, int words) {
        // The seconds and words feed the totals in the final result POST.
        return new Intent(app(), MTYStudyPlanAtvy.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("isStudyFinish", true).putExtra("durationSeconds", seconds).putExtra("wordCount", words);
    }

    /**
     * After the last step the start button opens MTYWebAtvy on the study-finish URL as a POST. The
     * post body is returned for exact comparison.
     */
    private static String resultParam(MTYStudyPlanAtvy atvy) {
        atvy.findViewById(R.id.btn_start).performClick();
        Intent result = shadowOf(atvy).getNextStartedActivity();
        assertEquals(MTYWebAtvy.class.getName(), result.getComponent().getClassName());
        assertEquals(MTYObvirenAPI.getInstance().getStudyFinishURL(), result.getStringExtra("url"));
        assertTrue(result.getBooleanExtra("isPost", false));
        return result.getStringExtra("postParam");
    }

    private static Intent waitForStarted(MTYStudyPlanAtvy atvy, Class<?> screen) {
        // Screens started after a countdown or a server reply need the looper run until an intent
        // is recorded; the target class is checked before returning.
        TestServer.idleUntil(() -> shadowOf(atvy).peekNextStartedActivity() != null);
        Intent intent = shadowOf(atvy).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idling after the click runs the button listener's posted work before the caller checks its
     * effect.
     */
    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A first-day item is run from end to end: the book download with progress, the trial notice,
     * and the countdown into the Video step. The two reader steps follow, then the finish view,
     * the item marked done on the server, and the result POST.
     */
    @Test
    public void planFromTodayDownloadsRunsEveryStepAndOpensTheResult() throws Exception {
        PlanTestSupport.logIn(server, "plan@example.com");
        JSONObject item = todayItems(server).getJSONObject(0);
        assertEquals("1일차: Tom's Busy Morning", item.getString("title"));
        ActivityController<MTYStudyPlanAtvy> c = open(item.toString());
        MTYStudyPlanAtvy atvy = c.get();

        // the missing book is downloaded with its progress shown, then the step list follows
        View[] download = new View[1];
        // The download fragment's view is kept during the wait itself, so its labels can still be
        // read after the step list has appeared.
        TestServer.idleUntil(() -> {
            Fragment f = atvy.getSupportFragmentManager().findFragmentById(R.id.container);
            if (f != null && f.getView() != null) {
                download[0] = f.getView();
            }
            return atvy.findViewById(R.id.steps) != null;
        });
        ViewGroup labels = download[0].findViewById(R.id.container);
        assertEquals("학습 문장 다운 : 완료", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("학습 기록 다운 : 완료\n - 스크랩: 0개\n - 단어장: 0개", ((TextView) labels.getChildAt(1)).getText().toString());
        assertTrue(dm().isBookDownloaded(app(), 1));
        // the free-trial time was asked
        assertTrue(text(atvy, R.id.label_premium).endsWith("까지 마음껏 학습하세요.\n* 오늘 10분 이상 학습하면 내일도 1시간 무료"));
        // Tag 1000 marks the first step row, showing the Video step's name and the book title.
        View firstRow = atvy.findViewById(R.id.steps).findViewWithTag(1000);
        assertEquals("영상 보기", ((TextView) firstRow.findViewById(R.id.name_view)).getText().toString());
        assertEquals("Tom's Busy Morning", ((TextView) firstRow.findViewById(R.id.desc_view)).getText().toString());
        assertEquals("→", label(atvy, 0, 0));
        ImageView thumb = firstRow.findViewById(R.id.thumb_view);
        // The thumbnail loads in the background; the wait ends once the 64-pixel-wide image is
        // shown.
        TestServer.idleUntil(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 64);

        // the countdown starts the Video step
        assertEquals("5초 후 학습을 시작합니다.", text(atvy, R.id.time_label));
        // No click here: the countdown starts the Video step by itself, and the plan is then
        // stopped as covered.
        Intent video = waitForStarted(atvy, MTYVideoPlayAtvy.class);
        c.pause().stop();
        assertEquals(1L, video.getLongExtra("bookId", 0));
        assertEquals(0, video.getIntExtra("sentenceType", -1));
        assertEquals(-1005, video.getIntExtra("studyStepSetId", 0));
        // hasNextPlan is true because two steps follow this one.
        assertTrue(video.getBooleanExtra("hasNextPlan", false));

        // the video step's finish report marks it done and makes the next step current
        MTYVideoPlayAtvy player = Robolectric.buildActivity(MTYVideoPlayAtvy.class, video).setup().get();
        player.findViewById(R.id.btn_next).performClick();
        Intent videoDone = shadowOf(player).getNextStartedActivity();
        report(c, videoDone);
        assertEquals("✓", label(atvy, 0, 0));
        assertEquals("→", label(atvy, 0, 1));

        // the start button runs the Sentence step in the reader at once
        Intent rtr = start(c);
        assertEquals(MTYReadingAtvy.class.getName(), rtr.getComponent().getClassName());
        assertEquals(0, rtr.getIntExtra("studyType", -1));
        assertEquals(-1008, rtr.getIntExtra("studyStepSetId", 0));
        assertEquals("Rtr", rtr.<StudyStep>getParcelableArrayListExtra("studySteps").get(0).getShortName());
        assertTrue(rtr.getBooleanExtra("hasNextPlan", false));
        assertEquals(1, Options.getInt(app(), "Opt1", 0));
        // The reader step reports 60 seconds and 40 words.
        report(c, readerFinished(60, 40));

        // The last step carries no studySteps extra and hasNextPlan false, since nothing follows
        // it; it reports 20 seconds and 47 words.
        Intent raf = start(c);
        assertFalse(raf.hasExtra("studySteps"));
        assertFalse(raf.getBooleanExtra("hasNextPlan", true));
        report(c, readerFinished(20, 47));

        // after the last step: the finish view, the plan item done on the server, the result page
        assertEquals("✓", label(atvy, 0, 2));
        assertEquals("모두 학습하셨습니다.", text(atvy, R.id.top));
        assertEquals("학습 결과 보기", text(atvy, R.id.btn_start));
        assertEquals(View.GONE, atvy.findViewById(R.id.btn_cancel).getVisibility());
        // The server's Today page marks the item done, with the title's apostrophe HTML-escaped.
        TestServer.idleUntil(() -> todayHtml(server).contains("1일차: Tom&#39;s Busy Morning</a> <span class=\"mark\">✔ 완료"));
        // The total adds the video's reported seconds to the reader reports' 60 + 20, in
        // milliseconds; a video report of 10 gives 90000. The word counts in the body are the
        // reader step's 40.
        int seconds = videoDone.getIntExtra("durationSeconds", -1) + 80;
        assertEquals("stepSetId=93515&durationMillis=" + seconds * 1000 + "&readingWordCount=40&speakingWordCount=0"
                + "&shadowingWordCount=0&studyType=5&wordCount=40&sso=" + dm().getUserSSOForAuth(), resultParam(atvy));
    }

    /**
     * The Video step is started by the button before the countdown, then the reader step is
     * bookmarked at sentence index 4. The plan saves it on the server and goes home to a reloaded
     * Today. The continue item then resumes at that step and sentence, and the run totals carry
     * over.
     */
    @Test
    public void bookmarkGoesToTheServerAndTheContinuedPlanResumes() throws Exception {
        PlanTestSupport.logIn(server, "mark@example.com");
        ActivityController<MTYStudyPlanAtvy> c = open(todayItems(server).getJSONObject(0).toString());
        TestServer.idleUntil(() -> c.get().findViewById(R.id.steps) != null);
        start(c);
        report(c, readerFinished(30, 47));
        start(c);
        // the reader's bookmark at its fifth sentence
        report(c, new Intent(app(), MTYStudyPlanAtvy.class).putExtra("isBookmark", true).putExtra("sentenceIdx", 4));
        Intent home = waitForStarted(c.get(), MTYMainTabAtvy.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertEquals("reloadAll, gotoToday", home.getStringExtra("actions"));
        assertTrue(todayHtml(server).contains("이어하기: Tom&#39;s Busy Morning · 직듣따하기"));

        // Today's continue item restores position, completed steps and totals
        JSONObject cont = todayItems(server).getJSONObject(0);
        assertTrue(cont.getBoolean("isContinue"));
        ActivityController<MTYStudyPlanAtvy> c2 = open(cont.toString());
        MTYStudyPlanAtvy atvy = c2.get();
        TestServer.idleUntil(() -> atvy.findViewById(R.id.steps) != null);
        assertEquals("✓", label(atvy, 0, 0));
        assertEquals("→", label(atvy, 0, 1));
        // A step not yet reached shows its number: 3 for sub index 2.
        assertEquals("3", label(atvy, 0, 2));
        Intent rtr = start(c2);
        assertEquals(-1008, rtr.getIntExtra("studyStepSetId", 0));
        // Only the resumed step starts from the saved sentence; the next start carries no
        // startSentenceIdx.
        assertEquals(4, rtr.getIntExtra("startSentenceIdx", -1));
        report(c2, readerFinished(60, 40));
        assertFalse(start(c2).hasExtra("startSentenceIdx"));
        report(c2, readerFinished(20, 0));
        // 30 + 60 + 20 seconds from the three reports gives 110000 ms; of their word counts 47, 40
        // and 0, only the reader step's 40 appears.
        assertEquals("stepSetId=93515&durationMillis=110000&readingWordCount=40&speakingWordCount=0"
                + "&shadowingWordCount=0&studyType=5&wordCount=40&sso=" + dm().getUserSSOForAuth(), resultParam(atvy));
        // the finished item leaves nothing to continue
        TestServer.idleUntil(() -> !todayHtml(server).contains("이어하기"));
    }

    /**
     * An unreadable plan, a trial already over, a trial ending mid-step, then the menu bookmark
     * saving and failing.
     */
    @Test
    public void badPlanExpiredTrialAndMenuBookmark() throws Exception {
        PlanTestSupport.logIn(server, "trial@example.com");
        // a plan JSON that cannot be read: the error, then the screen closes
        MTYStudyPlanAtvy bad = open("{not a plan").get();
        assertEquals("시작할 수 없습니다. 다시 시도해주세요.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(bad.isFinishing());

        // the day's free hour is over: its alert offers the coupon page
        String plan = todayItems(server).getJSONObject(0).toString();
        // The trial ended a minute ago. Once the server answers, the expired alert appears, and
        // its button opens the coupon URL in MTYWebAtvy and closes the plan.
        PlanTestSupport.setTrialEnd(server, System.currentTimeMillis() - 60000);
        MTYStudyPlanAtvy expired = open(plan).get();
        TestServer.idleUntil(() -> dialogMessage().startsWith("오늘 1시간 무료 학습이 끝났습니다.\n\n종료 시간 : "));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MTYObvirenAPI.getInstance().getCouponURL(), waitForStarted(expired, MTYWebAtvy.class).getStringExtra("url"));
        assertTrue(expired.isFinishing());

        // the hour ends during a step: the next step is bookmarked and the alert offers a purchase
        long end = System.currentTimeMillis() + 4000;
        PlanTestSupport.setTrialEnd(server, end);
        ActivityController<MTYStudyPlanAtvy> c = open(plan);
        TestServer.idleUntil(() -> c.get().findViewById(R.id.steps) != null);
        start(c);
        while (System.currentTimeMillis() <= end) {
            Thread.sleep(100);
        }
        // A report after the end brings up the purchase alert while the plan bookmarks and goes
        // home. The saved item points at sub-step 1, with completes "0:0" after the first step.
        report(c, readerFinished(30, 47));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogMessage().startsWith("오늘 1시간 무료 학습이 끝났습니다.\n\n종료 시간 : "));
        assertEquals("구매하기", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        waitForStarted(c.get(), MTYMainTabAtvy.class);
        JSONObject cont = todayItems(server).getJSONObject(0);
        assertEquals(1, cont.getInt("curSubSetIdx"));
        assertEquals("0:0", cont.getString("completes"));

        // with time again, the continued plan's menu bookmark saves its place at sentence 0
        PlanTestSupport.setTrialEnd(server, System.currentTimeMillis() + 3600000);
        MTYStudyPlanAtvy again = openAndWaitForSteps(cont.toString());
        shadowOf(again).clickMenuItem(R.id.btn_bookmark);
        assertEquals("책갈피를 저장하고 학습을 마치시겠습니까?\n나중에 이어서 학습하실 수 있습니다.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitForStarted(again, MTYMainTabAtvy.class);
        JSONObject saved = todayItems(server).getJSONObject(0);
        assertEquals(1, saved.getInt("curSubSetIdx"));
        assertEquals(0, saved.getInt("sentenceIdx"));
        assertEquals(30, saved.getInt("duration"));

        // a bookmark the server refuses (logged out meanwhile) is told, and the plan stays open
        MTYStudyPlanAtvy refused = openAndWaitForSteps(saved.toString());
        dm().logout(app());
        shadowOf(refused).clickMenuItem(R.id.btn_bookmark);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil(() -> "책갈피 저장에 실패하였습니다.".equals(dialogMessage()));
        assertFalse(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }
}
