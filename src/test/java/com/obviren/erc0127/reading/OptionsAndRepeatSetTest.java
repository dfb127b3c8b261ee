package com.obviren.erc0127.reading;

import static com.obviren.erc0127.reading.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obviren.erc0127.MTYReadingAtvy;
import com.obviren.erc0127.MTYReadingOptionAtvy;
import com.obviren.erc0127.MTYRepeatSetAtvy;
import com.obviren.erc0127.R;
import com.obviren.erc0127.TestServer;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.view.StudyStepSetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.ObvirenServer;

/** The reader's options screen and the repeat-order editor with its presets. */
@RunWith(RobolectricTestRunner.class)
public class OptionsAndRepeatSetTest {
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

    private static String complaint() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void optionsSaveAtOnceReportAChangeAndTheReaderLaysOutAnew() {
        SensorManager sm = (SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        MTYReadingAtvy reader = start(readStep(0, false));
        int pages = sentenceView(reader).getPageIdxs().size();
        assertTrue(shadowOf(sm).hasListener(reader));
        shadowOf(reader).clickMenuItem(R.id.btn_setting);
        ShadowActivity.IntentForResult opened = shadowOf(reader).getNextStartedActivityForResult();

        MTYReadingOptionAtvy untouched = Robolectric.buildActivity(MTYReadingOptionAtvy.class, opened.intent).setup().get();
        untouched.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        MTYReadingOptionAtvy options = Robolectric.buildActivity(MTYReadingOptionAtvy.class, opened.intent).setup().get();
        assertTrue(options.findViewById(R.id.btn_read_view_small).isSelected());
        assertTrue(options.findViewById(R.id.btn_read_trans_on).isSelected());
        assertTrue(options.findViewById(R.id.btn_male).isSelected());
        assertTrue(((SwitchCompat) options.findViewById(R.id.btn_proximity)).isChecked());
        TextView sample = options.findViewById(R.id.font_sample);
        assertTrue(sample.getText().toString().startsWith("Font size: 22\n"));

        click(options.findViewById(R.id.btn_read_view_big));
        assertEquals(2, Options.getInt(ctx(), "Opt1", 0));
        assertEquals(2, Options.getInt(ctx(), "Opt21", 0));
        assertTrue(options.findViewById(R.id.btn_read_view_big).isSelected());
        assertFalse(options.findViewById(R.id.btn_read_view_small).isSelected());
        click(options.findViewById(R.id.btn_read_trans_off));
        assertEquals(0, Options.getInt(ctx(), "Opt13", 1));
        click(options.findViewById(R.id.btn_female));
        assertTrue(Options.getBoolean(ctx(), "IS_WOMAN", false));
        assertFalse(options.findViewById(R.id.btn_male).isSelected());
        click(options.findViewById(R.id.btn_proximity));
        assertFalse(Options.getBoolean(ctx(), "Opt7", true));

        View up = sample.getRootView().findViewWithTag("font_up");
        View down = sample.getRootView().findViewWithTag("font_down");
        for (int i = 0; i < 45; i++) {
            up.performClick();
        }
        assertEquals(60, Options.getInt(ctx(), "Opt2", 0));
        for (int i = 0; i < 50; i++) {
            down.performClick();
        }
        assertEquals(12, Options.getInt(ctx(), "Opt2", 0));
        for (int i = 0; i < 28; i++) {
            up.performClick();
        }
        assertEquals(40, Options.getInt(ctx(), "Opt2", 0));
        assertTrue(sample.getText().toString().startsWith("Font size: 40\n"));
        options.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        // the reader takes the new options: bigger words on more pages, the wide player, the
        // translation button, no proximity paging
        shadowOf(reader).receiveResult(opened.intent, Activity.RESULT_OK, null);
        settle();
        int newPages = sentenceView(reader).getPageIdxs().size();
        assertTrue(newPages > pages);
        assertEquals("1/" + newPages, pagerTitle(reader));
        assertTrue(word(reader, "Tom,").getTextSize() > 30);
        assertEquals(reader.getWindowManager().getDefaultDisplay().getWidth(), reader.findViewById(R.id.player_container).getWidth());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btn_show_subs).getVisibility());
        assertFalse(shadowOf(sm).hasListener(reader));
    }

    private static Intent editor(boolean isMp4) {
        // as the reader's didClickSteps starts it
        Intent intent = new Intent(ctx(), MTYRepeatSetAtvy.class);
        intent.putExtra("bookId", 1L);
        intent.putExtra("isMp4", isMp4);
        intent.putExtra("isPopup", true);
        return intent;
    }

    private static List<String> rows(MTYRepeatSetAtvy editor) {
        ListView list = editor.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void add(MTYRepeatSetAtvy editor, String tag) {
        editor.didClickAdd(null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        click(popup.findViewById(android.R.id.content).findViewWithTag(tag));
        popup.dismiss();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void editorAddsDeletesDragsAndSavesTheOrder() {
        MTYRepeatSetAtvy editor = Robolectric.buildActivity(MTYRepeatSetAtvy.class, editor(false)).setup().get();
        assertEquals(List.of("성우 발음 듣기", "발음 따라하기", "직역 읽기"), rows(editor));
        add(editor, "video");
        add(editor, "mute2");
        assertEquals(List.of("성우 발음 듣기", "발음 따라하기", "직역 읽기", "영상 보기", "0.5초 여유시간"), rows(editor));
        for (int i = 0; i < 4; i++) {
            add(editor, "read");
        }
        assertEquals(9, rows(editor).size());
        add(editor, "audio");
        assertEquals("9단계 이상 추가하실 수 없습니다.", complaint());
        assertEquals(9, rows(editor).size());

        ListView list = editor.findViewById(R.id.list);
        click(list.getChildAt(1).findViewById(R.id.btn_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of("성우 발음 듣기", "직역 읽기", "영상 보기", "0.5초 여유시간"), rows(editor).subList(0, 4));

        // drag "영상 보기" by its handle to the top
        View row = list.getChildAt(2);
        touch(row.findViewById(R.id.handle), MotionEvent.ACTION_DOWN, 5, 5);
        touch(list, MotionEvent.ACTION_MOVE, 50, list.getChildAt(0).getTop() + 5);
        settle();
        touch(list, MotionEvent.ACTION_UP, 50, list.getChildAt(0).getTop() + 5);
        settle();
        assertEquals(List.of("영상 보기", "성우 발음 듣기", "직역 읽기", "0.5초 여유시간"), rows(editor).subList(0, 4));

        editor.didClickConfirm(null);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<String> saved = new ArrayList<>();
        for (StudyStep s : dm.getRepeatStudyStepSet().getStudySteps().get(0).getSubStudySteps()) {
            saved.add(s.toString());
        }
        assertEquals(rows(editor), saved);

        // an empty order is refused
        MTYRepeatSetAtvy empty = Robolectric.buildActivity(MTYRepeatSetAtvy.class, editor(false)).setup().get();
        ListView emptyList = empty.findViewById(R.id.list);
        while (emptyList.getAdapter().getCount() > 0) {
            click(emptyList.getChildAt(0).findViewById(R.id.btn_delete));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        empty.didClickConfirm(null);
        assertEquals("1개 이상의 순서를 추가해주세요.", complaint());
        assertFalse(empty.isFinishing());
    }

    @Test
    public void presetsFilterKeepFavouritesAndReplaceTheOrderWithoutVideoForMp4() {
        MTYRepeatSetAtvy editor = Robolectric.buildActivity(MTYRepeatSetAtvy.class, editor(true)).setup().get();
        editor.didClickAdd(null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.video_disable).getVisibility());
        click(popup.findViewById(android.R.id.content).findViewWithTag("video"));
        assertEquals("아쉽지만 영상 학습이 안되는 방송입니다.", complaint());
        assertEquals(3, rows(editor).size());

        editor.didClickPreset(null);
        StudyStepSetDialog presets = (StudyStepSetDialog) ShadowDialog.getLatestDialog();
        ListView list = presets.findViewById(R.id.list);
        settle();
        List<String> names = titles(list);
        assertFalse(names.contains("반복 학습"));
        assertTrue(names.containsAll(List.of("문장 학습", "듣고 따라하기", "쉐도잉", "영상 보기", "영상 따라하기", "영상 보고 읽기")));
        click(presets.findViewById(R.id.btn_video));
        assertEquals(Set.of("영상 보기", "영상 따라하기", "영상 보고 읽기"), new HashSet<>(titles(list)));
        click(presets.findViewById(R.id.btn_audio));
        assertEquals(Set.of("문장 학습", "듣고 따라하기", "쉐도잉"), new HashSet<>(titles(list)));

        int shadowing = titles(list).indexOf("쉐도잉");
        View favorite = row(list, shadowing).findViewById(R.id.btn_favorite);
        click(favorite);
        assertTrue(favorite.isSelected());
        assertTrue(dm.getStudyStepSetById(2).isFavorite());

        // a preset with a video step: its order without the video, which this book cannot play
        click(presets.findViewById(R.id.btn_video));
        click(row(list, titles(list).indexOf("영상 따라하기")));
        assertFalse(presets.isShowing());
        assertEquals(List.of("발음 따라하기"), rows(editor));
        assertEquals("영상 학습이 되지 않는 방송이라 학습 순서에서 영상 보기를 제외하였습니다.", complaint());

        // a preset without a sentence step cannot be a repeat order
        editor.didClickPreset(null);
        StudyStepSetDialog again = (StudyStepSetDialog) ShadowDialog.getLatestDialog();
        ListView all = again.findViewById(R.id.list);
        settle();
        click(row(all, titles(all).indexOf("영상 보기")));
        assertEquals("아쉽지만 학습 가능한 Preset 이 아닙니다.", complaint());
        assertEquals(List.of("발음 따라하기"), rows(editor));
    }

    /** The preset list's row at position, as the list shows it. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
