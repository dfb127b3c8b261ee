/*
 * Robolectric tests that run the download screen against a local test server, which is started
 * before each test and stopped after it. Each test builds the activity with an intent that puts
 * the book ids under "4" and sets boolean flags choosing what to fetch. It then waits with
 * TestServer.idleUntil and checks the fragment's status labels, the result code, and what the data
 * manager stored. The cases are a full download, failures and their reasons, a screen left during
 * its download, a recreated screen, and a video book's media.
 */
package com.obviren.erc0127;

import static com.obviren.erc0127.PlanTestSupport.app;
import static com.obviren.erc0127.PlanTestSupport.dm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.BookUserData;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.network.MTYObvirenAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ObvirenServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    ObvirenServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** As the reader starts it, with the fragment's flags "1" sentences, "2" user data, "3" voice. */
    private static ActivityController<MTYDownloadAtvy> controller(long bookId, String... flags) {
        // The ids go in as a long array; each given flag is put as true, and a flag that is not
        // passed is simply absent.
        Intent intent = new Intent(app(), MTYDownloadAtvy.class).putExtra("4", new long[]{bookId});
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        // setup() carries the activity through create, start and resume, so the download is under
        // way when the controller returns.
        return Robolectric.buildActivity(MTYDownloadAtvy.class, intent).setup();
    }

    private static MTYDownloadAtvy start(long bookId, String... flags) {
        return controller(bookId, flags).get();
    }

    private static List<TextView> labels(MTYDownloadAtvy atvy) {
        // Takes the first fragment's container and reads each child as one status label.
        LinearLayout container = atvy.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.container);
        List<TextView> labels = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            labels.add((TextView) container.getChildAt(i));
        }
        return labels;
    }

    @Test
    public void downloadsSentencesUserDataAndVoiceThenReportsDone() {
        // Logs in so that the scrap and the pocket word below are posted under an account.
        PlanTestSupport.logIn(server, "down@example.com");
        // a scrap and a pocket word of book 1 made on another device
        Sentence third = new Sentence();
        third.setBookId(1L);
        third.setIdx(3);
        MTYObvirenAPI.getInstance().postScrap(third, 1);
        PocketWord word = new PocketWord();
        word.setWord("kitchen");
        word.setMeaning("부엌");
        word.setBookId(1);
        MTYObvirenAPI.getInstance().postPocketWord(word, null);
        // Waits until the stored user data for book 1 shows both uploads, so the download has
        // exactly one of each to fetch.
        TestServer.idleUntil(() -> {
            BookUserData data = new Gson().fromJson((String) dm().getBookUserData(1).getData(), BookUserData.class);
            return data.getScraps().size() == 1 && data.getPocketWords().size() == 1;
        });

        MTYDownloadAtvy atvy = start(1, "1", "2", "3");
        // The screen finishes itself once every step is done, and sets RESULT_OK on success.
        TestServer.idleUntil(atvy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(atvy).getResultCode());
        List<TextView> labels = labels(atvy);
        // The labels come in the order sentences, user data, voice, and the user-data label lists
        // the counts it fetched.
        assertEquals("학습 문장 다운 : 완료", labels.get(0).getText().toString());
        assertEquals("학습 기록 다운 : 완료\n - 스크랩: 1개\n - 단어장: 1개", labels.get(1).getText().toString());
        assertEquals("학습 음성 다운 : 100.0%", labels.get(2).getText().toString());
        assertEquals(8, dm().getSentences(1).size());
        assertEquals(1, dm().getScraps(1).size());
        assertEquals(1, dm().getPocketWordWithDicWordModel(1).size());
        // the male voice of the book (IS_WOMAN off), as long as the server's file
        assertTrue(dm().hasFile("b1_m.m4a"));
        // The file must be as long as the server's file, not merely present.
        assertEquals(44 + 8000 * 32, new File(app().getFilesDir(), "b1_m.m4a").length());
    }

    @Test
    public void failedDownloadShowsItsReasonInRedAndDoesNotComplete() {
        // The server does not know book 999, so the sentence step fails and its reason appears on
        // a second label.
        MTYDownloadAtvy atvy = start(999, "1");
        TestServer.idleUntil(() -> labels(atvy).size() == 2);
        List<TextView> labels = labels(atvy);
        assertEquals("학습 문장 다운 : 실패", labels.get(0).getText().toString());
        assertEquals("책 정보를 찾을 수 없습니다.", labels.get(1).getText().toString());
        assertEquals(Color.RED, labels.get(0).getCurrentTextColor());
        assertEquals(Color.RED, labels.get(1).getCurrentTextColor());
        // After a failure the screen stays open and the result remains RESULT_CANCELED.
        assertFalse(atvy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(atvy).getResultCode());

        // the voice of a book not stored yet, without its sentences
        MTYDownloadAtvy unknown = start(2, "3");
        // Book 2 has no stored book information, so the voice step fails before it fetches
        // anything.
        TestServer.idleUntil(() -> labels(unknown).size() == 2);
        assertEquals("실패 사유 : 책 정보 없음", labels(unknown).get(1).getText().toString());

        // a voice file the server does not have leaves no file under its name
        PlanTestSupport.downloadBook(1);
        // Book 1 is stored first, then the file-server option is pointed at a path the server does
        // not serve.
        Options.setOption(app(), server.getBaseUrl() + "/missing/", "FILE_SERVER");
        MTYDownloadAtvy missing = start(1, "3");
        TestServer.idleUntil(() -> labels(missing).size() == 2);
        assertEquals("학습 음성 실패", labels(missing).get(0).getText().toString());
        assertFalse(dm().hasFile("b1_m.m4a"));

        // a screen left while its download runs does not report it done
        Intent book3 = new Intent(app(), MTYDownloadAtvy.class).putExtra("4", new long[]{3}).putExtra("1", true);
        // The screen is created and started but never resumed, then stopped while its sentence
        // fetch is still running.
        ActivityController<MTYDownloadAtvy> left = Robolectric.buildActivity(MTYDownloadAtvy.class, book3).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        left.stop();
        // After book 3's sentences arrive, a further 100 ms of main-looper time lets any pending
        // completion run, and the stopped screen still must not finish.
        TestServer.idleUntil(() -> dm().getSentences(3).size() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(left.get().isFinishing());
    }

    @Test
    public void aRecreatedScreenDownloadsOnceAndAVideoBookFetchesItsMedia() throws Exception {
        // Fetches book 1's JSON synchronously and adds video fields, so the saved book has a
        // "youtube" value and a media URL on the test server.
        JsonObject json = new Gson().fromJson((String) dm().downloadBookSync(1, dm().getDeviceId()).getData(), JsonObject.class);
        json.addProperty("youtube", "b1.mp4");
        json.addProperty("media", server.getBaseUrl() + "/audio/b1_f.m4a");
        Book book = new Gson().fromJson(json, Book.class);
        dm().saveBook(book);
        dm().saveBookOnly(book);
        // the voice is there already; the video's media is not
        Files.write(new File(app().getFilesDir(), "b1_m.m4a").toPath(), new byte[10]);

        // Only the voice flag is set; a ten-byte file already sits under the voice's name, so the
        // media file is the one expected to be fetched.
        ActivityController<MTYDownloadAtvy> controller = controller(1, "3");
        // Recreating after setup must not start a second download: one fragment and a finished
        // screen are expected.
        controller.recreate();
        MTYDownloadAtvy atvy = controller.get();
        TestServer.idleUntil(atvy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(atvy).getResultCode());
        assertEquals(1, atvy.getSupportFragmentManager().getFragments().size());
        // The media is saved under the last segment of its URL, at the server's full length.
        assertEquals(44 + 8000 * 32, new File(app().getFilesDir(), "b1_f.m4a").length());
    }
}
