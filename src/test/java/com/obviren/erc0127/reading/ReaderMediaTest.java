package com.obviren.erc0127.reading;

import static com.obviren.erc0127.reading.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obviren.erc0127.MTYDownloadAtvy;
import com.obviren.erc0127.MTYDownloadFragment;
import com.obviren.erc0127.MTYReadingAtvy;
import com.obviren.erc0127.MTYRepeatSetAtvy;
import com.obviren.erc0127.R;
import com.obviren.erc0127.TestServer;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.Sentence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import server.ObvirenServer;

/**
 * The reader's audio and video. The device's part is played here: the media files the app opens
 * get an audio track in Robolectric's MediaExtractor stand-in, a pass-through decoder, and the
 * AudioTrack's marker is reached when the test says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderMediaTest.SeekingExtractor.class)
public class ReaderMediaTest {
    /** Robolectric's extractor, also keeping where the app seeks (in microseconds). */
    @Implements(MediaExtractor.class)
    public static class SeekingExtractor extends ShadowMediaExtractor {
        static final List<Long> seeks = new CopyOnWriteArrayList<>();

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            seeks.add(timeUs);
        }
    }

    ObvirenServer server;
    final List<String> opened = new CopyOnWriteArrayList<>();
    final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    List<Sentence> book;

    /** The file an open descriptor of this process points at (Linux). */
    private static String pathOf(FileDescriptor fd) {
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            int n = unsafe.getInt(fd, unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
            return Files.readSymbolicLink(Path.of("/proc/self/fd/" + n)).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        prepare(server);
        book = MTYDataManager.getInstance(ctx()).getSentences(1);
        SeekingExtractor.seeks.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String path = pathOf(fd);
            opened.add(new File(path).getName());
            return path;
        });
        for (String name : new String[]{"mute.m4a", "b1_m.m4a", "b1_f.m4a"}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(ctx().getFilesDir(), name).getAbsolutePath()),
                    MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[1600]);
        }
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Runs the download MTYDownloadAtvy was started for, with its extras, to its end. */
    private static void download(Intent intent) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MTYDownloadFragment fragment = new MTYDownloadFragment();
        fragment.setArguments(intent.getExtras());
        AtomicBoolean done = new AtomicBoolean();
        fragment.setDelegate(() -> done.set(true));
        host.getSupportFragmentManager().beginTransaction().add(fragment, "download").commitNow();
        TestServer.idleUntil(done::get);
    }

    /** The device's AudioTrack reaches the marker the app set: the sentence has been played. */
    private void markerReached() {
        TestServer.idleUntil(() -> !tracks.isEmpty());
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(tracks.get(tracks.size() - 1))),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        settle();
    }

    private static long lastSeek() {
        return SeekingExtractor.seeks.get(SeekingExtractor.seeks.size() - 1);
    }

    @Test
    public void selectedSentencesPlayInTheVoiceChosenWhenItWasDownloaded() {
        MTYReadingAtvy reader = start(readStep(0, false));
        assertTrue(word(reader, "You").performLongClick());
        assertTrue(word(reader, "fun").performLongClick());
        settle();
        reader.didClickPlaySentenceListAudio(null);
        settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("성우 음성 파일을 다운 받으시겠습니까?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("성우 성별 선택", shadowOf(gender).getTitle().toString());
        gender.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(Options.getBoolean(ctx(), "IS_WOMAN", false));

        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(MTYDownloadAtvy.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra(MTYDownloadFragment.PARAM_isDownloadMedia, false));
        download(started.intent);
        assertTrue(new File(ctx().getFilesDir(), "b1_f.m4a").length() > 44);
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();

        // the female voice from the first selected sentence's female start, then the next one
        assertEquals("b1_f.m4a", opened.get(opened.size() - 1));
        assertEquals(book.get(2).getStartFemale() * 1000, lastSeek());
        markerReached();
        assertEquals(book.get(3).getStartFemale() * 1000, lastSeek());

        // the voice is kept: a new reader plays it without asking
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MTYReadingAtvy again = start(readStep(0, false));
        tap(again, "sleepy,");
        again.didClickPlaySentenceListAudio(null);
        settle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(book.get(1).getStartFemale() * 1000, lastSeek());
    }

    private static WebView playerPage(MTYReadingAtvy reader) {
        ViewGroup player = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.player_frame)).getChildAt(0);
        return (WebView) player.getChildAt(player.getChildCount() - 1);
    }

    /** The player page tells the app something, as its script does through ytplayer:// links. */
    private static void pageSays(MTYReadingAtvy reader, String what) {
        WebView page = playerPage(reader);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ytplayer://" + what);
        settle();
    }

    private static String playUntil(Sentence s) {
        return String.format("javascript:playUntil(%.3f);", s.getVideoEnd() / 1000f);
    }

    @Test
    public void selectedSentencesPlayInThePlayer() {
        MTYReadingAtvy reader = start(readStep(0, false));
        assertTrue(word(reader, "You").performLongClick());
        assertTrue(word(reader, "fun").performLongClick());
        settle();
        View icon = reader.findViewById(R.id.player_play_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        reader.didClickPlaySentenceListVideo(null);
        settle();
        assertEquals(playUntil(book.get(3)), shadowOf(playerPage(reader)).getLastLoadedUrl());
        pageSays(reader, "onStateChange?data=1&videoId=Tm7bQx2LpKa");
        assertEquals(View.GONE, icon.getVisibility());
    }

    /** Index of the highlighted step label of the auto bar. */
    private static int currentStep(MTYReadingAtvy reader) {
        ViewGroup labels = reader.findViewById(R.id.study_step_progress);
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i)).getCurrentTextColor() == 0xFF007BFF) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> steps(MTYReadingAtvy reader) {
        ViewGroup labels = reader.findViewById(R.id.study_step_progress);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < labels.getChildCount(); i++) {
            String name = ((TextView) labels.getChildAt(i)).getText().toString().trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private Sentence selected(MTYReadingAtvy reader) {
        return sentenceView(reader).getSelectedSentences().get(0);
    }

    @Test
    public void autoModeRunsTheRepeatStepsSentenceBySentenceAndTakesANewOrder() {
        Intent voice = new Intent();
        voice.putExtra(MTYDownloadFragment.PARAM_isDownloadMedia, true);
        voice.putExtra(MTYDownloadFragment.PARAM_BOOK_IDs, new long[]{1});
        download(voice);
        Intent intent = readStep(0, false);
        intent.putExtra("studyType", 6);
        MTYReadingAtvy reader = start(intent);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.auto_actions).getVisibility());
        assertEquals(List.of("성우듣기", "따라하기", "직역읽기"), steps(reader));
        View play = reader.findViewById(R.id.btn_auto_play_pause);

        click(play);
        assertTrue(play.isSelected());
        assertEquals(book.get(0), selected(reader));
        assertEquals(0, currentStep(reader));
        assertEquals("b1_m.m4a", opened.get(opened.size() - 1));
        assertEquals(book.get(0).getStartMale() * 1000, lastSeek());
        markerReached();
        assertEquals(1, currentStep(reader));
        markerReached();
        assertEquals(2, currentStep(reader));
        markerReached();
        assertEquals(book.get(1), selected(reader));
        assertEquals(0, currentStep(reader));
        assertEquals(book.get(1).getStartMale() * 1000, lastSeek());

        // next and previous sentence stop the playing and move the selection
        View auto = reader.findViewById(R.id.auto_actions);
        click(auto.findViewWithTag("next"));
        assertFalse(play.isSelected());
        assertEquals(book.get(2), selected(reader));
        click(auto.findViewWithTag("prev"));
        assertEquals(book.get(1), selected(reader));

        // looping repeats the steps on the same sentence
        View loop = auto.findViewWithTag("loop");
        click(loop);
        assertTrue(loop.isSelected());
        click(play);
        markerReached();
        markerReached();
        markerReached();
        assertEquals(book.get(1), selected(reader));
        assertEquals(0, currentStep(reader));
        click(loop);
        click(play);

        // a new order from the steps editor: read, then video
        click(auto.findViewWithTag("steps"));
        ShadowActivity.IntentForResult editor = shadowOf(reader).getNextStartedActivityForResult();
        MTYRepeatSetAtvy repeat = Robolectric.buildActivity(MTYRepeatSetAtvy.class, editor.intent).setup().get();
        ListView list = repeat.findViewById(R.id.list);
        for (int i = 0; i < 2; i++) {
            click(list.getChildAt(0).findViewById(R.id.btn_delete));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        repeat.didClickAdd(null);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.content).findViewWithTag("video"));
        repeat.didClickConfirm(null);
        assertEquals(Activity.RESULT_OK, shadowOf(repeat).getResultCode());
        shadowOf(reader).receiveResult(editor.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(List.of("직역읽기", "영상보기"), steps(reader));

        click(play);
        assertEquals(0, currentStep(reader));
        Sentence cur = selected(reader);
        assertEquals(cur.getStartMale() * 1000, lastSeek());
        markerReached();
        assertEquals(1, currentStep(reader));
        assertEquals(playUntil(cur), shadowOf(playerPage(reader)).getLastLoadedUrl());
        pageSays(reader, "onPlayUntil?data=" + cur.getVideoEnd() / 1000f);
        assertEquals(book.get(book.indexOf(cur) + 1), selected(reader));
        assertEquals(0, currentStep(reader));
    }
}
