package com.obviren.erc0127.reading;

import static com.obviren.erc0127.reading.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obviren.erc0127.MTYReadingAtvy;
import com.obviren.erc0127.MTYStudyPlanAtvy;
import com.obviren.erc0127.R;
import com.obviren.erc0127.SentenceIdxListAtvy;
import com.obviren.erc0127.TestServer;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.BasicForm;
import com.obviren.erc0127.model.DicWord;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.view.MTYPocketWordPopup;
import com.obviren.erc0127.view.SearchWordWebPopup;
import com.obviren.erc0127.view.UnderLineButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ObvirenServer;

/** The reader as the study plan opens it: pages, the sentence popup, pocket words, scraps, bookmark and finish. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    ObvirenServer server;
    MTYDataManager dm;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        prepare(server);
        dm = MTYDataManager.getInstance(ctx());
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private static void swipe(MTYReadingAtvy reader, float fromX, float toX) {
        View scroll = reader.findViewById(R.id.text_scroll);
        float y = scroll.getHeight() - 5;
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    private static void proximity(SensorManager sm, Sensor sensor, float distance) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{distance}).build());
        settle();
    }

    /** The lines of the popup's word list. */
    private static List<String> popupWords(MTYReadingAtvy reader) {
        LinearLayout words = reader.findViewById(R.id.words);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < words.getChildCount(); i++) {
            lines.add(((TextView) words.getChildAt(i).findViewById(R.id.word)).getText().toString());
        }
        return lines;
    }

    private static View popupWord(MTYReadingAtvy reader, String word) {
        LinearLayout words = reader.findViewById(R.id.words);
        for (int i = 0; i < words.getChildCount(); i++) {
            if (((TextView) words.getChildAt(i).findViewById(R.id.word)).getText().toString().startsWith("* " + word + ":")) {
                return words.getChildAt(i);
            }
        }
        throw new AssertionError("no popup word " + word);
    }

    /** True when the word is drawn with the solid pocket-word underline (dictionary words are dashed). */
    private static boolean drawnAsPocketWord(UnderLineButton button) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, button.getWidth()), Math.max(1, button.getHeight()), Bitmap.Config.ARGB_8888));
        button.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount() > 0 && shadowOf(canvas).getDrawnPathPaint(0).getPathEffect() == null;
    }

    @Test
    public void pagesTurnBySwipePageListAndProximity() throws Exception {
        SensorManager sm = (SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(sensor);
        MTYReadingAtvy reader = start(readStep(0, false));
        int pages = sentenceView(reader).getPageIdxs().size();
        assertTrue(pages > 1);
        assertEquals("1/" + pages, pagerTitle(reader));
        assertTrue(word(reader, "Tom,").isShown());

        swipe(reader, 250, 100);
        assertEquals("2/" + pages, pagerTitle(reader));
        swipe(reader, 100, 250);
        assertEquals("1/" + pages, pagerTitle(reader));

        shadowOf(reader).clickMenuItem(R.id.btn_pager);
        ShadowActivity.IntentForResult list = shadowOf(reader).getNextStartedActivityForResult();
        ArrayList<String> labels = list.intent.getStringArrayListExtra("idxStrings");
        assertEquals(pages, labels.size());
        assertEquals("1 페이지 : 1 ~ " + sentenceView(reader).getPageIdxs().get(1), labels.get(0));
        assertTrue(labels.get(pages - 1).endsWith("~ 9"));
        Activity listAtvy = Robolectric.buildActivity(SentenceIdxListAtvy.class, list.intent).setup().get();
        ListView listView = (ListView) ((FrameLayout) listAtvy.findViewById(android.R.id.content)).getChildAt(0);
        listView.performItemClick(null, pages - 1, pages - 1);
        assertTrue(listAtvy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(listAtvy).getResultCode());
        shadowOf(reader).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(listAtvy).getResultIntent());
        settle();
        assertEquals(pages + "/" + pages, pagerTitle(reader));
        assertTrue(word(reader, "#여기를_눌러_학습을_기록하세요.").isShown());

        // held near for a long time: back a page; a short wave: on a page
        proximity(sm, sensor, 0f);
        Thread.sleep(600);
        proximity(sm, sensor, 5f);
        assertEquals((pages - 1) + "/" + pages, pagerTitle(reader));
        proximity(sm, sensor, 0f);
        proximity(sm, sensor, 5f);
        assertEquals(pages + "/" + pages, pagerTitle(reader));
    }

    @Test
    public void tappedSentenceShowsTranslationNoteWordsAndLooksUpTheSecondTap() {
        MTYReadingAtvy reader = start(readStep(0, false));
        tap(reader, "went");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.popup).getVisibility());
        assertEquals("어젯밤에 늦게 잤잖아.", ((TextView) reader.findViewById(R.id.sentence_b)).getText().toString().trim());
        TextView note = reader.findViewById(R.id.sam_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("*went는 go의 과거형", note.getText().toString());
        assertEquals(List.of("* late: 늦게, 늦은"), popupWords(reader));

        word(reader, "bed").performClick();
        assertEquals("* bed: ...검색 중...", popupWords(reader).get(1));
        TestServer.idleUntil(() -> popupWords(reader).contains("* bed: 침대"));
        tap(reader, "You");
        TestServer.idleUntil(() -> popupWords(reader).contains("* you: 뜻을 찾을 수 없습니다."));

        // the word's sound through text-to-speech
        click(popupWord(reader, "bed").findViewById(R.id.btn_sound));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("bed", shadowOf(tts).getLastSpokenText());

        // a tap on the background closes the popup
        swipe(reader, 100, 110);
        assertEquals(View.GONE, reader.findViewById(R.id.popup).getVisibility());
    }

    @Test
    public void pocketWordIsSavedWithItsBaseFormAndMarkedInTheText() {
        MTYReadingAtvy reader = start(readStep(0, false));
        tap(reader, "went");
        tap(reader, "night.");
        TestServer.idleUntil(() -> popupWords(reader).contains("* night: 밤"));
        assertFalse(drawnAsPocketWord(word(reader, "night.")));

        click(popupWord(reader, "night").findViewById(R.id.btn_more));
        MTYPocketWordPopup popup = (MTYPocketWordPopup) ShadowDialog.getLatestDialog();
        TextView wordView = popup.findViewById(R.id.word);
        TextView meaning = popup.findViewById(R.id.meaning);
        assertEquals("night", wordView.getText().toString());
        assertEquals("밤", meaning.getText().toString());
        assertEquals("You went to bed late last night.", ((TextView) popup.findViewById(R.id.sample)).getText().toString());

        meaning.setText(" ");
        click(popup.findViewById(R.id.btn_save));
        assertEquals("의미를 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        meaning.setText("어젯밤");
        wordView.setText("");
        click(popup.findViewById(R.id.btn_save));
        assertEquals("단어를 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(popup.isShowing());

        // the dictionary page fills word and meaning; a page without a word is refused
        click(popup.findViewById(R.id.btn_web));
        SearchWordWebPopup web = (SearchWordWebPopup) ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((FrameLayout) web.findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals(dm.getSearchUrl("night"), shadowOf(page).getLastLoadedUrl());
        click(web.findViewById(R.id.btn_confirm));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"=\"");
        assertEquals("저장할 단어가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(web.findViewById(R.id.btn_confirm));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"last night=어젯밤, 지난밤\"");
        assertFalse(web.isShowing());
        assertEquals("last night", wordView.getText().toString());
        assertEquals("어젯밤, 지난밤", meaning.getText().toString());

        click(popup.findViewById(R.id.btn_save));
        assertFalse(popup.isShowing());
        assertEquals("단어를 저장했습니다.", ShadowToast.getTextOfLatestToast());
        PocketWord saved = null;
        for (DicWord w : dm.getPocketWordWithDicWordModel(1)) {
            assertEquals("last night", w.getWord());
            assertEquals("어젯밤, 지난밤", w.getMeaning());
        }
        assertEquals(1, dm.getPocketWordWithDicWordModel(1).size());
        boolean baseForm = false;
        for (BasicForm b : dm.getBasicForms(1)) {
            baseForm |= "night".equals(b.getTrans()) && "last night".equals(b.getBasic());
        }
        assertTrue(baseForm);
        assertTrue(drawnAsPocketWord(word(reader, "night.")));

        // the pocket word is listed when the sentence is opened again, here and in a new reader
        swipe(reader, 100, 110);
        tap(reader, "bed");
        assertTrue(popupWords(reader).contains("* last night: 어젯밤, 지난밤"));
        MTYReadingAtvy again = start(readStep(0, false));
        assertTrue(drawnAsPocketWord(word(again, "night.")));
    }

    private String booksPage() throws Exception {
        return get(server.getBaseUrl() + "/reading/planBooks?sso=" + URLEncoder.encode(dm.getUserSSOForAuth(), "UTF-8"));
    }

    @Test
    public void scrapAndUnscrapSelectedSentencesAndTheScrapAndPocketWordLists() throws Exception {
        MTYReadingAtvy reader = start(readStep(0, false));
        List<Sentence> book = dm.getSentences(1);
        int topOfRead = word(reader, "read").getTop();
        View scrap = reader.findViewById(R.id.btn_scrap);
        tap(reader, "sleepy,");
        assertFalse(scrap.isSelected());
        click(scrap);
        assertTrue(scrap.isSelected());
        assertEquals(1, dm.getScrapType(book.get(1)));

        // a long press starts a selection of several sentences and closes the popup; a second one extends it
        assertTrue(word(reader, "You").performLongClick());
        settle();
        assertEquals(View.GONE, reader.findViewById(R.id.popup).getVisibility());
        assertEquals(topOfRead, word(reader, "read").getTop());
        assertTrue(word(reader, "fun").performLongClick());
        settle();
        assertEquals(List.of(book.get(2), book.get(3)), sentenceView(reader).getSelectedSentences());
        assertFalse(scrap.isSelected());
        click(scrap);
        assertEquals(1, dm.getScrapType(book.get(2)));
        assertEquals(1, dm.getScrapType(book.get(3)));
        TestServer.idleUntil(() -> { try { return booksPage().contains("스크랩 3 · 단어장 0"); } catch (Exception e) { return false; } });

        // the scrap list (sentenceType 1): unscrap one there
        MTYReadingAtvy scraps = start(readStep(1, false));
        assertEquals(List.of(book.get(1), book.get(2), book.get(3)), sentenceView(scraps).getSentences().subList(0, 3));
        assertEquals(4, sentenceView(scraps).getSentences().size());
        tap(scraps, "You");
        View scrapsButton = scraps.findViewById(R.id.btn_scrap);
        assertTrue(scrapsButton.isSelected());
        click(scrapsButton);
        assertEquals(0, dm.getScrapType(book.get(2)));
        TestServer.idleUntil(() -> { try { return booksPage().contains("스크랩 2 · 단어장 0"); } catch (Exception e) { return false; } });

        // the pocket-word list (sentenceType 2) holds the words' sample sentences
        PocketWord kitchen = new PocketWord();
        kitchen.setBookId(1);
        kitchen.setWord("kitchen");
        kitchen.setMeaning("부엌");
        kitchen.setSampleSentence(book.get(4));
        assertTrue(dm.addPocketWord(kitchen));
        MTYReadingAtvy words = start(readStep(2, false));
        assertEquals(2, sentenceView(words).getSentences().size());
        assertEquals(book.get(4).getA(), sentenceView(words).getSentences().get(0).getA());
        assertTrue(drawnAsPocketWord(word(words, "kitchen.")));
    }

    @Test
    public void bookmarkAndFinishReportToThePlan() throws Exception {
        MTYReadingAtvy reader = start(readStep(0, true));
        tap(reader, "sleepy,");
        shadowOf(reader).clickMenuItem(R.id.btn_bookmark);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, saved);
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent plan = shadowOf(reader).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), plan.getComponent().getClassName());
        assertTrue(plan.getBooleanExtra("isBookmark", false));
        assertEquals(1, plan.getIntExtra("sentenceIdx", -1));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, plan.getFlags());

        // continued at sentence 7: the reader opens on its page; the last sentence finishes the step
        Intent cont = readStep(0, true);
        cont.putExtra("startSentenceIdx", 6);
        reader = start(cont);
        int pages = sentenceView(reader).getPageIdxs().size();
        assertEquals(pages + "/" + pages, pagerTitle(reader));
        tap(reader, "#여기를_눌러_다음_단계로_가기");
        Intent finish = shadowOf(reader).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra("isStudyFinish", false));
        assertEquals(48, finish.getIntExtra("wordCount", 0));
        assertTrue(finish.hasExtra("durationSeconds"));
        Object state = ReflectionHelpers.getField(server, "state");
        Map<String, List<?>> studies = ReflectionHelpers.getField(state, "studies");
        TestServer.idleUntil(() -> studies.containsKey(dm.getUserId()));
        Object record = studies.get(dm.getUserId()).get(0);
        assertEquals(48, (int) ReflectionHelpers.getField(record, "wordCount"));
        assertEquals(1, (int) ReflectionHelpers.getField(record, "studyType"));
    }
}
