/*
 * Drives MTYReadingAtvy and the activities it starts under Robolectric, against the TestServer
 * replacement. Each test opens the reader with the intent a plan step would use, acts through
 * views, menu items, dialogs, touches and sensor events, and then checks what is shown, what
 * MTYDataManager stored and what reached the server. setUp prepares what every test shares: step
 * sets, a mute audio file, a logged-in user, book 1 stored, options turned on and the media fakes.
 * The static helpers turn one user action into a click or event followed by settle, so posted work
 * has run before the next assertion.
 */
package com.obviren.erc0127.reading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.hardware.*;
import android.media.*;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.obviren.erc0127.*;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.*;
import com.obviren.erc0127.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.*;
import java.lang.ref.WeakReference;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.*;
import java.util.regex.*;

import server.ObvirenServer;

/**
 * The reader as the plan opens it, its options and the repeat-order editor. The device's part is
 * played here: voice files get a track in Robolectric's MediaExtractor (which keeps the seeks), the
 * AudioTrack marker is reached when a test says so, and the web pages' answers come from tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTest.SeekingExtractor.class, ReaderTest.PlayedTrack.class})
public class ReaderTest {
    // Records every seek the player makes on a voice file, in microseconds, so tests can check
    // where a sentence's audio starts. The seek is replaced, so nothing else happens on it.
    @Implements(MediaExtractor.class)
    public static class SeekingExtractor extends ShadowMediaExtractor {
        /**
         * Static and copy-on-write so player threads and the test share one list; setUp clears it
         * before each test.
         */
        static final List<Long> seeks = new CopyOnWriteArrayList<>();

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            seeks.add(timeUs);
        }
    }

    // Remembers each AudioTrack that starts playing, so markerReached can post its event to the
    // latest one; super.play still runs.
    @Implements(AudioTrack.class)
    public static class PlayedTrack extends ShadowAudioTrack {
        static final List<AudioTrack> played = new CopyOnWriteArrayList<>();
        /**
         * Robolectric fills this with the AudioTrack the shadow stands for.
         */
        @RealObject
        AudioTrack real;

        @Implementation
        protected void play() {
            played.add(real);
            super.play();
        }
    }

    ObvirenServer server;
    MTYDataManager dm;
    List<Sentence> book;
    final List<String> opened = new CopyOnWriteArrayList<>();

    /** The file an open descriptor of this process points at (Linux). */
    private static String pathOf(FileDescriptor fd) throws Exception {
        // FileDescriptor's int field fd is private, so Unsafe is taken from its static theUnsafe
        // field and reads fd at its field offset. /proc/self/fd/<n> is then a symbolic link to the
        // opened file, and reading the link gives the path.
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + unsafe.getInt(fd, unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"))))).toString();
    }

    /** First-run setup, a logged-in user, book 1 stored as MTYDownloadFragment stores it, guides seen. */
    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        dm = MTYDataManager.getInstance(ctx());
        // Step sets must exist before a reader opens a step or the repeat editor lists its rows.
        dm.initializeStudyStepSet();
        // Copies the raw mute resource into app files as mute.m4a, so a track can be registered
        // under its path below. The try closes both streams.
        try (InputStream in = ctx().getResources().openRawResource(R.raw.mute); OutputStream out = ctx().openFileOutput("mute.m4a", 0)) {
            in.transferTo(out);
        }
        // The six-digit code is read from the last mail, as ServerSyncTest does, and used at once
        // for login from this device.
        assertTrue(dm.registerUser(dm.getDeviceId(), "Ann", "ann@example.com", "").isSuccess());
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMailTo("ann@example.com"));
        assertTrue(m.find() && dm.requestLogin("ann@example.com", m.group(1), "", dm.getDeviceId()).isSuccess());
        Book b = new Gson().fromJson((String) dm.downloadBookSync(1, dm.getDeviceId()).getData(), Book.class);
        dm.saveBook(b);
        dm.saveBookOnly(b);
        book = dm.getSentences(1);
        // Set before any activity is built, so every reader in these tests starts with these five
        // options on.
        for (String opt : new String[]{"Opt14", "Opt16", "Opt17", "Opt18", "Opt20"}) {
            Options.setOption(ctx(), true, opt);
        }
        // The shadows' lists are static and would otherwise keep the previous test's seeks and
        // tracks.
        SeekingExtractor.seeks.clear();
        PlayedTrack.played.clear();
        // Every media descriptor opened is turned back into its path. The file name is added to
        // opened, so tests can tell which voice file was read, and the path is what the tracks
        // registered below are keyed by.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                opened.add(new File(pathOf(fd)).getName());
                return pathOf(fd);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Registers a one-channel 8000 Hz AAC track of 1600 bytes under each voice file's path, so
        // the extractor finds audio whichever voice the user picks.
        for (String name : new String[]{"mute.m4a", "b1_m.m4a", "b1_f.m4a"}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(ctx().getFilesDir(), name).getPath()),
                    MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[1600]);
        }
        // With 1024-byte buffers, the decoder copies each input buffer to its output unchanged,
        // which is enough for playback to run without real decoding.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** As MTYStudyPlanAtvy.runQueue starts a Read step of book 1. */
    static Intent readStep(int sentenceType, boolean hasNextPlan) {
        // sentenceType chooses what the reader lists: 0 the whole book, 1 the scraps, 2 the
        // pocket-word sentences, as the tests below use it. The auto test replaces studyType 1
        // with 6.
        return new Intent(ctx(), MTYReadingAtvy.class).putExtra("bookId", 1L).putExtra("sentenceType", sentenceType)
                .putExtra("studyType", 1).putExtra("hasNextPlan", hasNextPlan);
    }

    static MTYReadingAtvy start(Intent intent) {
        MTYReadingAtvy reader = Robolectric.buildActivity(MTYReadingAtvy.class, intent).setup().get();
        settle();
        return reader;
    }

    // Twenty idles of 50 ms move the main looper's clock on by one second in steps, running each
    // delayed post as it falls due.
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void click(View view) {
        view.performClick();
        settle();
    }

    static void confirm() {
        // Clicks the positive button of the latest alert dialog, then settles.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static SentenceView sentenceView(MTYReadingAtvy reader) {
        return reader.findViewById(R.id.sentence_view);
    }

    static UnderLineButton word(MTYReadingAtvy reader, String text) {
        // Only shown buttons count, so the same text on another page is not picked. Text includes
        // punctuation, as in "night.", and get fails the test when no shown button matches.
        return sentenceView(reader).getButtons().stream().filter(b -> b.isShown() && b.getText().toString().equals(text)).findFirst().get();
    }

    static void tap(MTYReadingAtvy reader, String text) {
        click(word(reader, text));
    }

    static void press(MTYReadingAtvy reader, String... words) {
        for (String w : words) {
            // A long click selects the word's sentence; the assert checks that the long click was
            // handled.
            assertTrue(word(reader, w).performLongClick());
        }
        settle();
    }

    static Sentence selected(MTYReadingAtvy reader) {
        return sentenceView(reader).getSelectedSentences().get(0);
    }

    static String pagerTitle(MTYReadingAtvy reader) {
        // The pager menu item's title reads "page/pages", for example "2/5".
        return ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_pager).getTitle().toString();
    }

    // Sends a down and an up at the bottom edge of the scroll view. From 250 to 100 turns to the
    // next page, and from 100 to 250 turns back, as the paging test shows.
    static void swipe(MTYReadingAtvy reader, float fromX, float toX) {
        View scroll = reader.findViewById(R.id.text_scroll);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, scroll.getHeight() - 5, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, toX, scroll.getHeight() - 5, 0));
        settle();
    }

    static void proximity(SensorManager sm, Sensor sensor, float distance) {
        // One event carrying the given distance: the tests send 0 for near and 5 for far.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1).setValues(new float[]{distance}).build());
        settle();
    }

    /** The popup's word rows ("* word: meaning"). */
    static List<TextView> popupWords(MTYReadingAtvy reader) {
        LinearLayout words = reader.findViewById(R.id.words);
        // Each row's word TextView, in row order.
        return IntStream.range(0, words.getChildCount()).mapToObj(i -> (TextView) words.getChildAt(i).findViewById(R.id.word)).collect(Collectors.toList());
    }

    static boolean popupShows(MTYReadingAtvy reader, String line) {
        return popupWords(reader).stream().anyMatch(v -> v.getText().toString().equals(line));
    }

    static View popupButton(MTYReadingAtvy reader, String word, int button) {
        // The row is the parent of the TextView whose text starts with "* word:". The button with
        // the given id is looked up inside that row.
        return ((View) popupWords(reader).stream().filter(v -> v.getText().toString().startsWith("* " + word + ":")).findFirst().get().getParent()).findViewById(button);
    }

    /** Drawn with the solid pocket-word underline (dictionary words get a dashed one). */
    static boolean drawnAsPocketWord(UnderLineButton button) {
        // Draws the button into a bitmap of its size and checks the first path drawn. No path
        // means no underline, and a path paint with a PathEffect is the dashed line, so only an
        // effect-free path counts as the solid one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888));
        button.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount() > 0 && shadowOf(canvas).getDrawnPathPaint(0).getPathEffect() == null;
    }

    /** What the server replacement keeps for the user under this name (scraps, studies). */
    List<?> onServer(String name) {
        // Reads the server's private state field and then its map of the given name, keyed by user
        // id. A user with nothing stored gets an empty list.
        Map<String, List<?>> all = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "state"), name);
        return all.getOrDefault(dm.getUserId(), List.of());
    }

    @Test
    public void pagesTurnBySwipePageListAndProximity() throws Exception {
        SensorManager sm = (SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(sensor);
        // The whole book, with no plan step after it.
        MTYReadingAtvy reader = start(readStep(0, false));
        // getPageIdxs holds the zero-based index of each page's first sentence, so its size is the
        // page count.
        List<Integer> pageIdxs = sentenceView(reader).getPageIdxs();
        int n = pageIdxs.size();
        assertTrue(n > 1);
        assertEquals("1/" + n, pagerTitle(reader));
        swipe(reader, 250, 100);
        assertEquals("2/" + n, pagerTitle(reader));
        swipe(reader, 100, 250);
        assertEquals("1/" + n, pagerTitle(reader));

        shadowOf(reader).clickMenuItem(R.id.btn_pager);
        Intent list = shadowOf(reader).getNextStartedActivityForResult().intent;
        List<String> labels = list.getStringArrayListExtra("idxStrings");
        // Labels count from one. Page 1 ends at pageIdxs.get(1), the zero-based start of page 2,
        // which is the one-based number of page 1's last sentence. The last page ends at sentence
        // 9, the book's last.
        assertEquals("1 페이지 : 1 ~ " + pageIdxs.get(1), labels.get(0));
        assertEquals(n + " 페이지 : " + (pageIdxs.get(n - 1) + 1) + " ~ 9", labels.get(n - 1));
        Activity pageList = Robolectric.buildActivity(SentenceIdxListAtvy.class, list).setup().get();
        ((ListView) ((ViewGroup) pageList.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, n - 1, 0);
        // Clicking the last row finishes the list, and its result is handed back to the reader as
        // the system would.
        assertTrue(pageList.isFinishing());
        shadowOf(reader).receiveResult(list, shadowOf(pageList).getResultCode(), shadowOf(pageList).getResultIntent());
        settle();
        assertEquals(n + "/" + n, pagerTitle(reader));

        // near for a while: back a page; a short wave: on a page
        proximity(sm, sensor, 0f);
        // Each proximity call settles the looper for a full second, so the long and short gestures
        // differ only by this real 600 ms sleep.
        Thread.sleep(600);
        proximity(sm, sensor, 5f);
        assertEquals((n - 1) + "/" + n, pagerTitle(reader));
        proximity(sm, sensor, 0f);
        proximity(sm, sensor, 5f);
        assertEquals(n + "/" + n, pagerTitle(reader));

        // a page lower than one sentence still holds that sentence: a page a sentence
        SentenceView view = sentenceView(reader);
        view.getLayoutParams().height = 0;
        assertEquals(view.getSentences().size(), view.evaluatePageIdxs().size());
    }

    @Test
    public void tappedSentenceShowsTranslationNoteWordsAndLooksUpTheSecondTap() {
        MTYReadingAtvy reader = start(readStep(0, false));
        // The first tap selects the word's sentence. It shows the translation with its starred
        // note moved into sam_note, and one popup row for the dictionary word of that sentence.
        tap(reader, "went");
        assertEquals("어젯밤에 늦게 잤잖아.", ((TextView) reader.findViewById(R.id.sentence_b)).getText().toString().trim());
        assertEquals("*went는 go의 과거형", ((TextView) reader.findViewById(R.id.sam_note)).getText().toString());
        assertEquals(1, popupWords(reader).size());
        assertTrue(popupShows(reader, "* late: 늦게, 늦은"));
        // A second tap inside the selected sentence looks the word up on the server, so its row
        // appears only after the wait. "You" comes back lower-cased, with the not-found meaning.
        tap(reader, "bed");
        TestServer.idleUntil(() -> popupShows(reader, "* bed: 침대"));
        tap(reader, "You");
        TestServer.idleUntil(() -> popupShows(reader, "* you: 뜻을 찾을 수 없습니다."));

        click(popupButton(reader, "bed", R.id.btn_sound));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports a successful init itself, and only then checks the text spoken for the
        // word.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("bed", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void pocketWordIsSavedWithItsBaseFormAndMarkedInTheText() {
        MTYReadingAtvy reader = start(readStep(0, false));
        tap(reader, "went");
        tap(reader, "night.");
        TestServer.idleUntil(() -> popupShows(reader, "* night: 밤"));
        // Before saving, "night." is not drawn with the solid line.
        assertFalse(drawnAsPocketWord(word(reader, "night.")));
        // The more button opens the pocket-word dialog, filled with the looked-up word and
        // meaning.
        click(popupButton(reader, "night", R.id.btn_more));
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView wordView = popup.findViewById(R.id.word);
        TextView meaning = popup.findViewById(R.id.meaning);
        assertEquals("night=밤", wordView.getText() + "=" + meaning.getText());
        // A blank meaning and then an empty word each stop the save with an alert, while the same
        // dialog is used for the later tries.
        meaning.setText(" ");
        click(popup.findViewById(R.id.btn_save));
        assertEquals("의미를 입력하세요", message());
        wordView.setText("");
        click(popup.findViewById(R.id.btn_save));
        assertEquals("단어를 입력하세요", message());

        // the dictionary page fills word and meaning
        click(popup.findViewById(R.id.btn_web));
        Dialog web = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals(dm.getSearchUrl("night"), shadowOf(page).getLastLoadedUrl());
        // Confirm asks the page for its selection by JavaScript, and the callback value is a JSON
        // string. Stripped of its outer quotes and unescaped, it reads last night="어젯밤". That
        // splits at "=" into the word "last night" and a meaning that keeps its quotes.
        click(web.findViewById(R.id.btn_confirm));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"last night=\\\"어젯밤\\\"\"");
        assertFalse(web.isShowing());
        assertEquals("last night=\"어젯밤\"", wordView.getText() + "=" + meaning.getText());

        click(popup.findViewById(R.id.btn_save));
        assertFalse(popup.isShowing());
        assertEquals("단어를 저장했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("\"어젯밤\"", dm.getPocketWordWithDicWordModel(1).get(0).getMeaning());
        // The saved word also adds a base form from the text form "night" to "last night", and
        // "night." is then drawn with the solid line.
        assertTrue(dm.getBasicForms(1).stream().anyMatch(b -> b.getTrans().equals("night") && b.getBasic().equals("last night")));
        assertTrue(drawnAsPocketWord(word(reader, "night.")));
    }

    @Test
    public void scrapAndUnscrapSelectedSentencesAndTheScrapAndPocketWordLists() {
        MTYReadingAtvy reader = start(readStep(0, false));
        // Taken before any popup opens, to show later that closing the popup leaves no gap above
        // the text.
        int topOfRead = word(reader, "read").getTop();
        View scrap = reader.findViewById(R.id.btn_scrap);
        // "sleepy," is in book.get(1). The scrap button stays off until it is clicked, and the
        // click scraps that sentence with type 1.
        tap(reader, "sleepy,");
        assertFalse(scrap.isSelected());
        click(scrap);
        assertTrue(scrap.isSelected());
        assertEquals(1, dm.getScrapType(book.get(1)));

        // a long press selects sentences and closes the popup and its gap
        press(reader, "You");
        assertEquals(View.GONE, reader.findViewById(R.id.popup).getVisibility());
        assertEquals(topOfRead, word(reader, "read").getTop());
        // Pressing "You" and then "fun" selects book.get(2) and book.get(3). Neither is scrapped
        // yet, so the button shows off.
        press(reader, "fun");
        assertEquals(book.subList(2, 4), sentenceView(reader).getSelectedSentences());
        assertFalse(scrap.isSelected());
        click(scrap);
        assertEquals(1, dm.getScrapType(book.get(3)));
        // Three sentences are now scrapped, book.get(1) to book.get(3). The server gets them
        // later, hence the wait.
        TestServer.idleUntil(() -> onServer("scraps").size() == 3);

        // readStep(1) lists the scraps, and the three scrapped sentences lead the list in book
        // order.
        MTYReadingAtvy scraps = start(readStep(1, false));
        assertEquals(book.subList(1, 4), sentenceView(scraps).getSentences().subList(0, 3));
        tap(scraps, "You");
        assertTrue(scraps.findViewById(R.id.btn_scrap).isSelected());
        // Tapping "You" selects the scrapped book.get(2); clicking the lit button unscraps it
        // locally and, after the wait, on the server.
        click(scraps.findViewById(R.id.btn_scrap));
        assertEquals(0, dm.getScrapType(book.get(2)));
        TestServer.idleUntil(() -> onServer("scraps").size() == 2);

        PocketWord kitchen = new PocketWord();
        kitchen.setBookId(1);
        kitchen.setWord("kitchen");
        kitchen.setMeaning("부엌");
        kitchen.setSampleSentence(book.get(4));
        dm.addPocketWord(kitchen);
        // With kitchen as the only pocket word, the pocket-word list shows two sentences, and
        // "kitchen." carries the solid underline.
        MTYReadingAtvy words = start(readStep(2, false));
        assertEquals(2, sentenceView(words).getSentences().size());
        assertTrue(drawnAsPocketWord(word(words, "kitchen.")));
    }

    @Test
    public void bookmarkAndFinishReportToThePlan() {
        // hasNextPlan is true, so saving a bookmark reports back to MTYStudyPlanAtvy.
        MTYReadingAtvy reader = start(readStep(0, true));
        tap(reader, "sleepy,");
        shadowOf(reader).clickMenuItem(R.id.btn_bookmark);
        // The first confirm saves the bookmark. The second dismisses the saved notice and starts
        // the plan.
        confirm();
        assertEquals("책갈피를 저장하였습니다. 오늘의 학습에서 이어서 학습하실 수 있습니다.", message());
        confirm();
        Intent plan = shadowOf(reader).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), plan.getComponent().getClassName());
        assertTrue(plan.getBooleanExtra("isBookmark", false));
        // sentenceIdx is 1, the zero-based index of the tapped second sentence.
        assertEquals(1, plan.getIntExtra("sentenceIdx", -1));

        // continued at sentence 7, on its page; the last sentence finishes the step
        reader = start(readStep(0, true).putExtra("startSentenceIdx", 6));
        // Sentence 7 lies on the last page, so the reader opens there.
        int n = sentenceView(reader).getPageIdxs().size();
        assertEquals(n + "/" + n, pagerTitle(reader));
        tap(reader, "#여기를_눌러_다음_단계로_가기");
        Intent finish = shadowOf(reader).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra("isStudyFinish", false) && finish.hasExtra("durationSeconds"));
        // 48 words go both to the plan intent and into the study record the server keeps.
        assertEquals(48, finish.getIntExtra("wordCount", 0));
        TestServer.idleUntil(() -> onServer("studies").size() == 1);
        assertEquals(48, (int) ReflectionHelpers.getField(onServer("studies").get(0), "wordCount"));
    }

    /** Runs MTYDownloadAtvy, started with the reader's intent, to its end. */
    static void download(Intent intent) {
        MTYDownloadAtvy atvy = Robolectric.buildActivity(MTYDownloadAtvy.class, intent).setup().get();
        // Waits until the activity finishes on its own, then requires RESULT_OK.
        TestServer.idleUntil(atvy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(atvy).getResultCode());
    }

    /** The device's AudioTrack reaches the marker the app set: the sentence has been played. */
    static void markerReached() {
        // Calls AudioTrack's static postEventFromNative with a weak reference to the last played
        // track and event 3, the route a device's native marker callback takes. Settling then runs
        // the reader's marker listener.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative", ClassParameter.fromComponentLists(new Class<?>[]{Object.class, int.class, int.class, int.class, Object.class},
                new Object[]{new WeakReference<>(PlayedTrack.played.get(PlayedTrack.played.size() - 1)), 3, 0, 0, null}));
        settle();
    }

    static long lastSeek() {
        // Sentence starts are in milliseconds, so tests multiply them by 1000 to compare with
        // these microsecond seeks: a start of 1500 gives 1500000.
        return SeekingExtractor.seeks.get(SeekingExtractor.seeks.size() - 1);
    }

    static WebView playerPage(MTYReadingAtvy reader) {
        // The player WebView is the first child of the first child of player_frame.
        return (WebView) ((ViewGroup) ((ViewGroup) reader.findViewById(R.id.player_frame)).getChildAt(0)).getChildAt(0);
    }

    /** The player page answers, as its script does through ytplayer:// links. */
    static void pageSays(MTYReadingAtvy reader, String what) {
        shadowOf(playerPage(reader)).getWebViewClient().shouldOverrideUrlLoading(playerPage(reader), "ytplayer://" + what);
        settle();
    }

    static String playUntil(Sentence s) {
        // The video end in milliseconds becomes seconds with three decimals: an end of 12345 gives
        // javascript:playUntil(12.345);.
        return String.format("javascript:playUntil(%.3f);", s.getVideoEnd() / 1000f);
    }

    @Test
    public void selectedSentencesPlayInTheVoiceChosenForTheDownloadAndInThePlayer() {
        MTYReadingAtvy reader = start(readStep(0, false));
        press(reader, "You", "fun");
        // With no voice file stored, playing first asks whether to download it and then asks for
        // the voice gender.
        reader.didClickPlaySentenceListAudio(null);
        settle();
        assertEquals("성우 음성 파일을 다운 받으시겠습니까?", message());
        confirm();
        assertEquals("성우의 성별을 선택하세요. 본인과 같은 성별의 목소리로 학습하시면 좋습니다.", message());
        // The negative button chooses the female voice, stored as IS_WOMAN true. The reader then
        // starts MTYDownloadAtvy for a result.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(Options.getBoolean(ctx(), "IS_WOMAN", false));
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(MTYDownloadAtvy.class.getName(), started.intent.getComponent().getClassName());
        download(started.intent);
        // Given the OK result, the reader opens b1_f.m4a and seeks to the female start of the
        // first selected sentence, book.get(2).
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("b1_f.m4a", opened.get(opened.size() - 1));
        assertEquals(book.get(2).getStartFemale() * 1000, lastSeek());
        // Reaching the marker ends that sentence, and the player seeks on to the next selected
        // one.
        markerReached();
        assertEquals(book.get(3).getStartFemale() * 1000, lastSeek());
        // the video of the selected sentences, through the player
        reader.didClickPlaySentenceListVideo(null);
        settle();
        // The video of the selection plays until the end of its last sentence.
        assertEquals(playUntil(book.get(3)), shadowOf(playerPage(reader)).getLastLoadedUrl());

        // the gender is asked once: a new download goes straight to MTYDownloadAtvy
        ctx().deleteFile("b1_f.m4a");
        MTYReadingAtvy again = start(readStep(0, false));
        again.didClickPlaySentenceListAudio(null);
        settle();
        confirm();
        assertEquals(MTYDownloadAtvy.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The step names of the auto bar, the highlighted one in brackets. */
    static String steps(MTYReadingAtvy reader) {
        ViewGroup labels = reader.findViewById(R.id.study_step_progress);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < labels.getChildCount(); i++) {
            TextView label = (TextView) labels.getChildAt(i);
            String name = label.getText().toString().trim();
            // Labels in the highlight colour 0xFF007BFF are the current step and get brackets.
            // Empty labels add nothing to the result.
            b.append(label.getCurrentTextColor() == 0xFF007BFF ? "[" + name + "] " : name.isEmpty() ? "" : name + " ");
        }
        return b.toString().trim();
    }

    @Test
    public void autoModeRunsTheStepsSentenceBySentenceAndTakesANewOrder() {
        // Book 1's media is downloaded first, so auto mode can play the voice without asking.
        download(new Intent().putExtra(MTYDownloadFragment.PARAM_isDownloadMedia, true).putExtra(MTYDownloadFragment.PARAM_BOOK_IDs, new long[]{1}));
        // studyType 6 opens the reader in auto mode, showing the repeat steps in the bar.
        MTYReadingAtvy reader = start(readStep(0, false).putExtra("studyType", 6));
        View auto = reader.findViewById(R.id.auto_actions);
        View play = reader.findViewById(R.id.btn_auto_play_pause);
        assertEquals("성우듣기 따라하기 직역읽기", steps(reader));
        click(play);
        // Play selects the first sentence, seeks to its male voice start and lights the first
        // step.
        assertEquals(book.get(0), selected(reader));
        assertEquals(book.get(0).getStartMale() * 1000, lastSeek());
        assertEquals("[성우듣기] 따라하기 직역읽기", steps(reader));
        // Each marker moves one step on. After the last step, the next sentence is selected and
        // its voice is sought.
        markerReached();
        assertEquals("성우듣기 [따라하기] 직역읽기", steps(reader));
        markerReached();
        assertEquals("성우듣기 따라하기 [직역읽기]", steps(reader));
        markerReached();
        assertEquals(book.get(1), selected(reader));
        assertEquals(book.get(1).getStartMale() * 1000, lastSeek());

        // next stops playback and selects the following sentence, and prev goes back one.
        click(auto.findViewWithTag("next"));
        assertFalse(play.isSelected());
        assertEquals(book.get(2), selected(reader));
        click(auto.findViewWithTag("prev"));
        assertEquals(book.get(1), selected(reader));
        // looping repeats the steps on the same sentence
        click(auto.findViewWithTag("loop"));
        click(play);
        markerReached();
        markerReached();
        markerReached();
        assertEquals(book.get(1), selected(reader));
        assertEquals("[성우듣기] 따라하기 직역읽기", steps(reader));
        // Loop is turned off again, and play is clicked once more to pause before the editor
        // opens.
        click(auto.findViewWithTag("loop"));
        click(play);

        // the steps editor's new order (read, video) is taken by the running mode
        click(auto.findViewWithTag("steps"));
        Intent editorIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        MTYRepeatSetAtvy editor = Robolectric.buildActivity(MTYRepeatSetAtvy.class, editorIntent).setup().get();
        // Deleting row 0 twice drops the first two default steps and leaves the read step. Video
        // is then added after it.
        delete(editor, 0);
        delete(editor, 0);
        add(editor, "video");
        editor.didClickConfirm(null);
        // Only the editor's result code is passed back, with no data, and the reader still shows
        // the new order afterwards.
        shadowOf(reader).receiveResult(editorIntent, shadowOf(editor).getResultCode(), null);
        settle();
        assertEquals("직역읽기 영상보기", steps(reader));
        click(play);
        Sentence cur = selected(reader);
        assertEquals("[직역읽기] 영상보기", steps(reader));
        // One marker ends the read step and starts the video. The player page is told to play
        // until the sentence's video end.
        markerReached();
        assertEquals("직역읽기 [영상보기]", steps(reader));
        assertEquals(playUntil(cur), shadowOf(playerPage(reader)).getLastLoadedUrl());
        // The page reports it stopped at the video end, in seconds. The reader then selects the
        // next sentence and returns to the first step.
        pageSays(reader, "onPlayUntil?data=" + cur.getVideoEnd() / 1000f);
        assertEquals(book.get(book.indexOf(cur) + 1), selected(reader));
        assertEquals("[직역읽기] 영상보기", steps(reader));

        // the scrap list with no scraps holds only the guide sentence: auto play has nothing to play
        MTYReadingAtvy scraps = start(readStep(1, false).putExtra("studyType", 6));
        assertEquals(1, sentenceView(scraps).getSentences().size());
        click(scraps.findViewById(R.id.btn_auto_play_pause));
        assertFalse(scraps.findViewById(R.id.btn_auto_play_pause).isSelected());
    }

    @Test
    public void optionsSaveAtOnceReportAChangeAndTheReaderLaysOutAnew() {
        MTYReadingAtvy reader = start(readStep(0, false));
        int pages = sentenceView(reader).getPageIdxs().size();
        shadowOf(reader).clickMenuItem(R.id.btn_setting);
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        // Leaving the options untouched gives RESULT_CANCELED, so no change is reported to the
        // reader.
        MTYReadingOptionAtvy untouched = Robolectric.buildActivity(MTYReadingOptionAtvy.class, intent).setup().get();
        untouched.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        MTYReadingOptionAtvy options = Robolectric.buildActivity(MTYReadingOptionAtvy.class, intent).setup().get();
        // Each click saves its option at once: Opt1 becomes 2, Opt13 becomes 0, IS_WOMAN true and
        // Opt7 false. The paired button is deselected each time.
        click(options.findViewById(R.id.btn_read_view_big));
        assertEquals(2, Options.getInt(ctx(), "Opt1", 0));
        assertFalse(options.findViewById(R.id.btn_read_view_small).isSelected());
        click(options.findViewById(R.id.btn_read_trans_off));
        assertEquals(0, Options.getInt(ctx(), "Opt13", 1));
        click(options.findViewById(R.id.btn_female));
        assertTrue(Options.getBoolean(ctx(), "IS_WOMAN", false) && !options.findViewById(R.id.btn_male).isSelected());
        click(options.findViewById(R.id.btn_proximity));
        assertFalse(Options.getBoolean(ctx(), "Opt7", true));
        View root = options.findViewById(R.id.font_sample).getRootView();
        // Each pair gives a click count and the Opt2 expected after it. The size moves by 1 per
        // click within 12 to 60: 45 ups stop at 60, 50 downs stop at 12, and 28 ups give 12 + 28 =
        // 40.
        for (int[] t : new int[][]{{45, 60}, {-50, 12}, {28, 40}}) {
            for (int i = 0; i < Math.abs(t[0]); i++) {
                root.findViewWithTag(t[0] > 0 ? "font_up" : "font_down").performClick();
            }
            assertEquals(t[1], Options.getInt(ctx(), "Opt2", 0));
        }
        // Backing out after changes gives RESULT_OK.
        options.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        // bigger words on more pages, the wide player, the translation button
        shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        int newPages = sentenceView(reader).getPageIdxs().size();
        // The larger font spreads the book over more pages, and the reader restarts at page 1.
        assertTrue(newPages > pages);
        assertEquals("1/" + newPages, pagerTitle(reader));
        assertEquals(reader.getWindowManager().getDefaultDisplay().getWidth(), reader.findViewById(R.id.player_container).getWidth());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btn_show_subs).getVisibility());
    }

    /** As the reader's didClickSteps starts it. */
    static MTYRepeatSetAtvy editor(boolean isMp4) {
        return Robolectric.buildActivity(MTYRepeatSetAtvy.class, new Intent(ctx(), MTYRepeatSetAtvy.class)
                .putExtra("bookId", 1L).putExtra("isMp4", isMp4).putExtra("isPopup", true)).setup().get();
    }

    static List<String> rows(MTYRepeatSetAtvy editor) {
        // A row's text is its adapter item's toString, which the saved sub steps are compared
        // with.
        ListAdapter a = ((ListView) editor.findViewById(R.id.list)).getAdapter();
        return IntStream.range(0, a.getCount()).mapToObj(i -> a.getItem(i).toString()).collect(Collectors.toList());
    }

    static void add(MTYRepeatSetAtvy editor, String tag) {
        editor.didClickAdd(null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The add popup's choices are found by tag in its content view. The popup is dismissed by
        // hand after each choice.
        click(popup.findViewById(android.R.id.content).findViewWithTag(tag));
        popup.dismiss();
    }

    static void delete(MTYRepeatSetAtvy editor, int row) {
        // The row's delete button asks first, and confirm accepts.
        click(((ListView) editor.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.btn_delete));
        confirm();
    }

    static void touch(View view, int action, float y) {
        // Sends one event at x 5 and the given y, then settles.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
        settle();
    }

    @Test
    public void editorAddsDeletesDragsAndSavesTheOrder() {
        MTYRepeatSetAtvy editor = editor(false);
        // The three default steps of the repeat set.
        assertEquals(List.of("성우 발음 듣기", "발음 따라하기", "직역 읽기"), rows(editor));
        add(editor, "video");
        add(editor, "mute2");
        assertEquals(List.of("영상 보기", "0.5초 여유시간"), rows(editor).subList(3, 5));
        // From five rows, five more reads are tried. Four bring the count to 9, and the fifth is
        // refused with an alert.
        for (int i = 0; i < 5; i++) {
            add(editor, "read");
        }
        assertEquals("9단계 이상 추가하실 수 없습니다.", message());
        assertEquals(9, rows(editor).size());
        // Deleting row 1 removes the second default step.
        delete(editor, 1);
        assertEquals(List.of("성우 발음 듣기", "직역 읽기", "영상 보기"), rows(editor).subList(0, 3));
        // "영상 보기" dragged by its handle to the top
        ListView list = editor.findViewById(R.id.list);
        // Pressing row 2's handle, moving to the top of row 0 and lifting there puts the dragged
        // row first and shifts the others down.
        touch(list.getChildAt(2).findViewById(R.id.handle), MotionEvent.ACTION_DOWN, 5);
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0).getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0).getTop() + 5);
        assertEquals(List.of("영상 보기", "성우 발음 듣기", "직역 읽기"), rows(editor).subList(0, 3));
        editor.didClickConfirm(null);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // After confirm, the stored repeat set's sub steps print the same as the rows, in the
        // dragged order.
        assertEquals(rows(editor).toString(), dm.getRepeatStudyStepSet().getStudySteps().get(0).getSubStudySteps().toString());

        // A second editor starts from the saved order, and every row is then deleted.
        MTYRepeatSetAtvy empty = editor(false);
        while (!rows(empty).isEmpty()) {
            delete(empty, 0);
        }
        empty.didClickConfirm(null);
        // Confirming with no rows is refused with an alert, and the editor stays open.
        assertEquals("1개 이상의 순서를 추가해주세요.", message());
        assertFalse(empty.isFinishing());
    }

    /** The preset list's row at position, as the list binds it. */
    static View row(ListView list, int position) {
        // getView with no convert view binds a fresh row, so titles and buttons can be read for
        // every position.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> titles(ListView list) {
        return IntStream.range(0, list.getAdapter().getCount()).mapToObj(i -> ((TextView) row(list, i).findViewById(R.id.title)).getText().toString()).collect(Collectors.toList());
    }

    @Test
    public void presetsFilterKeepFavouritesAndReplaceTheOrderWithoutVideoForMp4() {
        // isMp4 true refuses the video step with an alert, leaving the three default rows.
        MTYRepeatSetAtvy editor = editor(true);
        add(editor, "video");
        assertEquals("아쉽지만 영상 학습이 안되는 방송입니다.", message());
        assertEquals(3, rows(editor).size());

        editor.didClickPreset(null);
        Dialog presets = ShadowDialog.getLatestDialog();
        ListView list = presets.findViewById(R.id.list);
        // Four presets in all; the video and audio buttons each filter to two. Titles are compared
        // as sets, so their order is not checked.
        assertEquals(Set.of("듣고 따라하기", "쉐도잉", "영상 따라하기", "영상 보고 읽기"), new HashSet<>(titles(list)));
        click(presets.findViewById(R.id.btn_video));
        assertEquals(Set.of("영상 따라하기", "영상 보고 읽기"), new HashSet<>(titles(list)));
        click(presets.findViewById(R.id.btn_audio));
        assertEquals(Set.of("듣고 따라하기", "쉐도잉"), new HashSet<>(titles(list)));
        // The favourite button saves at once: the set with id 2 now reads as a favourite.
        click(row(list, titles(list).indexOf("쉐도잉")).findViewById(R.id.btn_favorite));
        assertTrue(dm.getStudyStepSetById(2).isFavorite());

        // a preset with video: its order without the video this book cannot play
        click(presets.findViewById(R.id.btn_video));
        // Picking a video preset closes the list and puts in its steps minus the video, which
        // leaves one row and an alert.
        click(row(list, titles(list).indexOf("영상 따라하기")));
        assertFalse(presets.isShowing());
        assertEquals(List.of("발음 따라하기"), rows(editor));
        assertEquals("영상 학습이 되지 않는 방송이라 학습 순서에서 영상 보기를 제외하였습니다.", message());
    }
}
