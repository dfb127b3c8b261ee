package com.obviren.erc0127.reading;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.google.gson.Gson;
import com.obviren.erc0127.MTYReadingAtvy;
import com.obviren.erc0127.R;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.view.SentenceView;
import com.obviren.erc0127.view.UnderLineButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ObvirenServer;

/** The state the app has before the plan opens the reader, and small steps of the reader. */
final class ReaderSupport {
    private ReaderSupport() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * First-run setup (study step sets, mute.m4a), a logged-in user, and book 1 downloaded as
     * MTYDownloadFragment stores it. Guides are marked seen.
     */
    static void prepare(ObvirenServer server) throws Exception {
        MTYDataManager dm = MTYDataManager.getInstance(ctx());
        dm.initializeStudyStepSet();
        try (InputStream in = ctx().getResources().openRawResource(R.raw.mute);
             OutputStream out = ctx().openFileOutput("mute.m4a", Context.MODE_PRIVATE)) {
            in.transferTo(out);
        }
        String email = "reader@example.com";
        assertTrue(dm.registerUser(dm.getDeviceId(), "Ann", email, "").isSuccess());
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMailTo(email));
        assertTrue(m.find());
        assertTrue(dm.requestLogin(email, m.group(1), "", dm.getDeviceId()).isSuccess());
        Book book = new Gson().fromJson((String) dm.downloadBookSync(1, dm.getDeviceId()).getData(), Book.class);
        dm.saveBook(book);
        dm.saveBookOnly(book);
        for (String opt : new String[]{"Opt14", "Opt16", "Opt17", "Opt18", "Opt20"}) {
            Options.setOption(ctx(), true, opt);
        }
    }

    /** As MTYStudyPlanAtvy.runQueue starts a Read step of book 1. */
    static Intent readStep(int sentenceType, boolean hasNextPlan) {
        Intent intent = new Intent(ctx(), MTYReadingAtvy.class);
        intent.putExtra("bookId", 1L);
        intent.putExtra("sentenceType", sentenceType);
        intent.putExtra("studyType", 1);
        intent.putExtra("hasNextPlan", hasNextPlan);
        return intent;
    }

    static MTYReadingAtvy start(Intent intent) {
        MTYReadingAtvy reader = Robolectric.buildActivity(MTYReadingAtvy.class, intent).setup().get();
        settle();
        return reader;
    }

    /** Lets layout passes, posted work and animations run. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static SentenceView sentenceView(MTYReadingAtvy reader) {
        return reader.findViewById(R.id.sentence_view);
    }

    /** The first shown word button with this text. */
    static UnderLineButton word(MTYReadingAtvy reader, String text) {
        for (UnderLineButton b : sentenceView(reader).getButtons()) {
            if (b.isShown() && b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no word " + text);
    }

    static void tap(MTYReadingAtvy reader, String text) {
        word(reader, text).performClick();
        settle();
    }

    static String pagerTitle(MTYReadingAtvy reader) {
        return ((androidx.appcompat.widget.Toolbar) reader.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.btn_pager).getTitle().toString();
    }

    static void click(android.view.View view) {
        view.performClick();
        settle();
    }

    static Button button(android.view.View root, int id) {
        return root.findViewById(id);
    }

    /** GETs a page of the server replacement. */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
