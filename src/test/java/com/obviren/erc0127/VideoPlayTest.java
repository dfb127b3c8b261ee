package com.obviren.erc0127;

import static com.obviren.erc0127.PlanTestSupport.dm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obviren.erc0127.model.BookUserData;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.view.ButtonsView;
import com.obviren.erc0127.view.PlaybackBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import server.ObvirenServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    ObvirenServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
        // The default locale is JVM-wide, so it is reset for the tests that follow.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void videoStepFollowsPlayerAndReportsBackToPlan() {
        // a device whose numbers have a decimal comma: the player's times still go as 23.000
        Locale.setDefault(Locale.GERMANY);
        PlanTestSupport.logIn(server, "video@example.com");
        PlanTestSupport.downloadBook(1);
        // an earlier video step left the shared player following book 2's fifth sentence
        PlanTestSupport.downloadBook(2);
        Intent earlier = new Intent(PlanTestSupport.app(), MTYVideoPlayAtvy.class).putExtra("bookId", 2L);
        // 19.0 seconds is fed to book 2's screen only; the book 1 screen below must still start at
        // its own startSentenceIdx.
        feed(webOf(Robolectric.buildActivity(MTYVideoPlayAtvy.class, earlier).setup().get()), "ytplayer://onCheckTime?data=19.0");
        // the extras MTYStudyPlanAtvy.runQueue gives a Video step of a continued plan
        Intent intent = new Intent(PlanTestSupport.app(), MTYVideoPlayAtvy.class)
                .putExtra("bookId", 1L).putExtra("sentenceType", 0).putExtra("studyStepSetId", -1005)
                .putExtra("hasNextPlan", true).putExtra("startSentenceIdx", 2);
        MTYVideoPlayAtvy atvy = Robolectric.buildActivity(MTYVideoPlayAtvy.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView idx = atvy.findViewById(R.id.idx_view);
        TextView a = atvy.findViewById(R.id.sentence_a);
        PlaybackBarView bar = atvy.findViewById(R.id.playback_bar);
        WebView web = webOf(atvy);
        // startSentenceIdx 2 is zero-based, so the index shows 3 of the book's 8 sentences.
        assertEquals("3 / 8", idx.getText().toString());
        assertEquals("You went to bed late last night.", a.getText().toString());
        assertEquals("다음 단계로 가기", ((Button) atvy.findViewById(R.id.btn_next)).getText().toString());

        // the sentence's words; a book word shows its meaning
        ButtonsView words = atvy.findViewById(R.id.words);
        // Index 4 is the fifth visible word, "late", and clicking it toasts its meaning.
        assertEquals(7, words.getVisibleButtonCount());
        words.getButtons().get(4).performClick();
        assertEquals("late : 늦게, 늦은", ShadowToast.getTextOfLatestToast());

        // ready plays from the shown sentence; the bar follows the player's state
        feed(web, "ytplayer://onReady");
        assertEquals("javascript:playResume();", shadowOf(web).getLastLoadedUrl());
        // State 1 shows the pause button and state 2 hides it, following the player's playing and
        // paused states.
        feed(web, "ytplayer://onStateChange?data=1&videoId=Tm7bQx2LpKa");
        assertTrue(bar.isPauseButtonShowing());
        feed(web, "ytplayer://onStateChange?data=2");
        assertFalse(bar.isPauseButtonShowing());

        // the shown sentence follows the video's time; previous and next move it
        feed(web, "ytplayer://onCheckTime?data=15.2");
        assertEquals("4 / 8", idx.getText().toString());
        assertEquals("I read a fun book.", a.getText().toString());
        bar.getBtnRew().performClick();
        assertEquals("3 / 8", idx.getText().toString());
        bar.getBtnFF().performClick();
        bar.getBtnFF().performClick();
        assertEquals("5 / 8", idx.getText().toString());

        // loop: plays only up to the sentence's end, again and again, and keeps the sentence
        bar.getBtnLoop().performClick();
        assertTrue(bar.getBtnLoop().isSelected());
        // The loop plays up to the fifth sentence's end, written as 23.000 with a point in spite
        // of the German locale.
        assertEquals("javascript:playUntil(23.000);", shadowOf(web).getLastLoadedUrl());
        // While looping, a time past that end keeps the sentence in place instead of advancing.
        feed(web, "ytplayer://onCheckTime?data=23.5");
        assertEquals("5 / 8", idx.getText().toString());
        // Blanking the loaded URL first proves that the playUntil seen next comes from
        // onPlayUntil, not from the earlier loop click.
        web.loadUrl("about:blank");
        feed(web, "ytplayer://onPlayUntil?data=23.0");
        assertEquals("javascript:playUntil(23.000);", shadowOf(web).getLastLoadedUrl());
        bar.getBtnLoop().performClick();
        assertFalse(bar.getBtnLoop().isSelected());

        // scrap and unscrap the shown sentence, here and on the server
        Sentence fifth = dm().getSentences(1).get(4);
        bar.getBtnScrap().performClick();
        assertTrue(bar.isScrapped());
        assertEquals(1, dm().getScrapType(fifth));
        TestServer.idleUntil(() -> serverScraps().size() == 1);
        assertEquals(fifth, serverScraps().get(0).toSentence());
        bar.getBtnScrap().performClick();
        assertFalse(bar.isScrapped());
        assertEquals(0, dm().getScrapType(fifth));
        TestServer.idleUntil(() -> serverScraps().isEmpty());

        // a player error is told
        feed(web, "ytplayer://onError?data=100");
        assertEquals("동영상을 재생하지 못했습니다.", ShadowToast.getTextOfLatestToast());

        // bookmark: the shown sentence goes back to the plan
        shadowOf(atvy).clickMenuItem(R.id.btn_bookmark);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("책갈피를 저장하였습니다. 오늘의 학습에서 이어서 학습하실 수 있습니다.", shadowOf(saved).getMessage().toString());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent bookmark = shadowOf(atvy).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), bookmark.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, bookmark.getFlags());
        assertTrue(bookmark.getBooleanExtra("isBookmark", false));
        assertEquals(4, bookmark.getIntExtra("sentenceIdx", -1));

        // finish: the study record is posted and the plan gets the report
        atvy.findViewById(R.id.btn_next).performClick();
        Intent finish = shadowOf(atvy).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), finish.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, finish.getFlags());
        assertTrue(finish.getBooleanExtra("isStudyFinish", false));
        assertEquals(47, finish.getIntExtra("wordCount", 0));
        // durationSeconds depends on real elapsed time, so only its presence is checked.
        assertTrue(finish.hasExtra("durationSeconds"));
    }

    /**
     * Idles so the player is attached, then takes the WebView two levels inside player_frame: its
     * first child's first child.
     */
    private static WebView webOf(MTYVideoPlayAtvy atvy) {
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) ((ViewGroup) ((ViewGroup) atvy.findViewById(R.id.player_frame)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Calls the WebViewClient directly, the path the player page's navigations take, so no page
     * has to run.
     */
    private static void feed(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static List<BookUserData.UserScrap> serverScraps() {
        // Book 1's user data from dm(), its data string parsed with Gson to read the scraps.
        return new Gson().fromJson((String) dm().getBookUserData(1).getData(), BookUserData.class).getScraps();
    }
}
