/*
 * Edits the order of the sub-steps inside the first step of the repeat study-step set loaded from
 * MTYDataManager. MyArrayAdapter keeps its own list, mStudySteps, beside the ArrayAdapter storage,
 * and the handlers read positions and contents from that list. Touching a row's handle calls
 * startDrag, which turns on the list's touch listener; while the finger moves, the dragged step is
 * removed and reinserted at the row under it, and lifting or cancelling calls stopDrag. Steps can
 * be added, deleted by row, or replaced from a preset. didClickConfirm copies the edited list back
 * into the set and saves it.
 */
package com.obviren.erc0127;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obviren.erc0127.common.Constants;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.view.StudyStepSetDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MTYRepeatSetAtvy extends AppCompatActivity {

    /**
     * Loaded in onCreate; only the sub-steps of its first step are edited, and didClickConfirm
     * writes them back into this same object.
     */
    private StudyStepSet studyStepSet;
    private long bookId;
    /**
     * When true, video sentence steps are dropped on load and refused on add.
     */
    private boolean isMp4;

    private ListView mListView;
    private MyArrayAdapter mAdapter;

    /**
     * True only between startDrag and stopDrag; while false the list's touch listener ignores
     * events.
     */
    private boolean mSortable = false;
    /**
     * Row the dragged step was last moved to, or -1 when no move has happened yet in the current
     * drag.
     */
    private int mPosition = -1;

    /**
     * Step being dragged, highlighted in getView; null when no drag is active.
     */
    private StudyStep mDragStudyStep;

    public class MyArrayAdapter extends ArrayAdapter<StudyStep> {

        /**
         * Mirror of the adapter's items used by getView and the click handlers; it stays in step
         * only while the adapter is changed through the four overrides below.
         */
        private ArrayList<StudyStep> mStudySteps = new ArrayList<StudyStep>();

        private LayoutInflater mInflater;
        private int mLayout;

        public MyArrayAdapter(Context context, int layout) {
            super(context, layout);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = layout;
        }

        @Override
        public void add(StudyStep object) {
            super.add(object);
            mStudySteps.add(object);
        }

        @Override
        public void insert(StudyStep object, int index) {
            super.insert(object, index);
            mStudySteps.add(index, object);
        }

        @Override
        public void remove(StudyStep object) {
            super.remove(object);
            // List.remove(Object) drops the first element equal to the argument, matching the
            // superclass removal.
            mStudySteps.remove(object);
        }

        @Override
        public void clear() {
            super.clear();
            mStudySteps.clear();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(mLayout, null);
                holder = new ViewHolder();
                holder.title        = view.findViewById(R.id.title);
                holder.handle        = view.findViewById(R.id.handle);
                holder.btnDelete      = view.findViewById(R.id.btn_delete);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final StudyStep item = mStudySteps.get(position);
            holder.title.setText(item.toString());
            holder.studyStep = item;
            // The delete button carries its row position as a string for didClickDeleteSet; it is
            // reset on every bind because row views are recycled.
            holder.btnDelete.setTag(String.valueOf(position));
            // The listener is replaced on each bind so it captures the step now shown in this
            // recycled view.
            holder.handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startDrag(item);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (mDragStudyStep != null && mDragStudyStep.equals(item)) {
                // Semi-transparent highlight for the row being dragged; every other row is reset
                // to transparent, since recycled views may still carry it.
                view.setBackgroundColor(Color.parseColor("#9933b5e5"));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }
    }

    static class ViewHolder {
        TextView title;
        View handle;
        View btnDelete;
        StudyStep studyStep;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeat_set);

        bookId = getIntent().getLongExtra("bookId", 0L);
        isMp4 = getIntent().getBooleanExtra("isMp4",false);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("반복 순서 선택");

        mListView = findViewById(R.id.list);
        mAdapter = new MyArrayAdapter(MTYRepeatSetAtvy.this, R.layout.repeat_set_item);
        mListView.setAdapter(mAdapter);
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false when no drag is active lets the list scroll and handle taps
                // normally.
                if (!mSortable) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                        stopDrag();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // pointToPosition gives -1 when the finger is not over a row; the event
                        // then falls through and returns false.
                        int position = mListView.pointToPosition(
                                (int)event.getX(), (int)event.getY());
                        if (position >= 0) {
                            // The step moves only when the row under the finger changes, not on
                            // every move event. Dragging the step at index 0 over row 2 removes it
                            // and inserts it at 2, so the two steps below it shift up by one.
                            if (position != mPosition) {
                                mPosition = position;
                                // we need a better way to reorder stuff
                                mAdapter.remove(mDragStudyStep);
                                mAdapter.insert(mDragStudyStep, mPosition);
                            }
                            return true;
                        }
                }
                return false;
            }
        });

        studyStepSet = MTYDataManager.getInstance(this).getRepeatStudyStepSet();

        // Requires the repeat set to hold at least one step; get(0) throws on an empty list.
        loadStudyStepSet(studyStepSet.getStudySteps().get(0).getSubStudySteps());
    }

    private void loadStudyStepSet(List<StudyStep> subStudySteps)
    {
        // Clearing first makes this a full replacement, which the preset handler relies on.
        mAdapter.clear();

        boolean complain = false;
        for( StudyStep step : subStudySteps ) {
            // In MP4 mode every video sentence step is skipped, and one message is shown after the
            // loop however many were dropped.
            if (isMp4 && step.getType() == StudyStep.StudyStepType.Sentence_VIDEO) {
                complain = true;
                continue;
            }
            mAdapter.add(step);
        }
        if ( complain ) {
            LayoutUtil.complain(this, "영상 학습이 되지 않는 방송이라 학습 순서에서 영상 보기를 제외하였습니다.");
        }
    }

    public void startDrag(StudyStep p) {
        mPosition = -1;
        mSortable = true;
        mDragStudyStep = p;
        // Redraws the rows so getView applies the drag highlight.
        mAdapter.notifyDataSetChanged();
    }

    public void stopDrag() {
        mPosition = -1;
        mSortable = false;
        mDragStudyStep = null;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void didClickAdd(View v)
    {
        // The popup opens only while fewer than 20 steps exist; didClickAddStep separately allows
        // adding only while fewer than 9 exist.
        if ( mAdapter.mStudySteps.size() < 20 ) {
            View popup = getLayoutInflater().inflate(R.layout.repeat_set_add_popup, null);
            if ( isMp4 ) {
                // In MP4 mode the popup shows a notice that video is not available.
                popup.findViewById(R.id.video_disable).setVisibility(View.VISIBLE);
            }
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setView(popup);
            ab.setNegativeButton("닫기", null);
            ab.show();
        }
        else {
            LayoutUtil.complain(this, "20단계 이상 추가하실 수 없습니다.");
        }
    }

    public void didClickAddStep(View v)
    {
        if ( mAdapter.mStudySteps.size() < 9 ) {
            // The tapped view's tag chooses the step type; a tag matching none of the five cases
            // adds nothing, yet the toast below still appears.
            String type = (String) v.getTag();
            if ("video".equals(type)) {
                if ( isMp4 ) {
                    LayoutUtil.complain(this, "아쉽지만 영상 학습이 안되는 방송입니다.");
                    return;
                }
                mAdapter.add(StudyStep.newSentenceVideo(true, true));
            } else if ("audio".equals(type)) {
                mAdapter.add(StudyStep.newSentenceAudio(true, true));
            } else if ("mute".equals(type)) {
                mAdapter.add(StudyStep.newSentenceMute(true, true));
            } else if ("mute2".equals(type)) {
                StudyStep studyStep = StudyStep.newSentenceMute(true, true);
                // Same as "mute" but with its mute time set to 500.0f.
                studyStep.setMuteTimeFloat(500.0f);
                mAdapter.add(studyStep);
            } else if ("read".equals(type)) {
                mAdapter.add(StudyStep.newSentenceRead(true, true));
            }
            Toast.makeText(this, "추가하였습니다.", Toast.LENGTH_SHORT).show();
        }
        else {
            LayoutUtil.complain(this, "9단계 이상 추가하실 수 없습니다.");
        }
    }

    public void didClickDeleteSet(final View v)
    {
        new AlertDialog.Builder(this).
                setMessage("삭제할까요?").
                setPositiveButton("삭제", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when deletion is confirmed, from the tag getView
                        // set on this row's delete button.
                        String pos = (String)v.getTag();
                        Integer index = Integer.parseInt(pos);
                        StudyStep stp = mAdapter.mStudySteps.get(index);
                        mAdapter.remove(stp);
                    }
                }).
                setNegativeButton("취소", null).
                show();
    }

    public void didClickConfirm(View v)
    {
        List<StudyStep> studySteps = mAdapter.mStudySteps;
        // An empty list is rejected, so the saved set always keeps at least one sub-step.
        if ( studySteps.size() > 0 ) {
            StudyStep stp = studyStepSet.getStudySteps().get(0);
            List<StudyStep> subStudySteps = stp.getSubStudySteps();
            // The sub-step list is cleared and refilled in place, so studyStepSet already holds
            // the new order when it is saved.
            subStudySteps.clear();
            subStudySteps.addAll(studySteps);

            MTYDataManager.getInstance(this).saveStudyStepSet(studyStepSet);

            setResult(RESULT_OK);
            finish();
        }
        else {
            LayoutUtil.complain(this, "1개 이상의 순서를 추가해주세요.");
        }
    }

    public void didClickPreset(View v)
    {
        List<StudyStepSet> studyStepSets = MTYDataManager.getInstance(this).getStudyStepSetAll(true);
        Iterator<StudyStepSet> it = studyStepSets.iterator();

        // Presets with these step ids are not offered for the repeat order
        while ( it.hasNext()) {
            StudyStepSet stp = it.next();
            if ( stp.getStepId() == 11 ||
                    stp.getStepId() == 3 ||
                    stp.getStepId() == 6 ||
                    stp.getStepId() == MTYDataManager.REPEAT_SET_ID ||
                    stp.getStepId() == Constants.PLAN_SET) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // filtering the list in the loop.
                it.remove();
            }
        }

        final StudyStepSetDialog dialog = new StudyStepSetDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.setStudyStepSets(studyStepSets);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The choice is read when the dialog closes; a null result leaves the current list
                // untouched.
                StudyStepSet stp = dialog.getSelectedStudySteSet();
                if ( stp != null ) {
                    StudyStep s = null;
                    List<StudyStep> studySteps= stp.getStudySteps();
                    // Only the first sentence step of the chosen preset is used, and its sub-steps
                    // replace the list through loadStudyStepSet, which also drops video steps in
                    // MP4 mode.
                    for (StudyStep studyStep : studySteps) {
                        if (studyStep.isSentenceStep()) {
                            s = studyStep;
                            break;
                        }
                    }
                    if ( s != null ) {
                        loadStudyStepSet(s.getSubStudySteps());
                    }
                    else {
                        LayoutUtil.complain(MTYRepeatSetAtvy.this, "아쉽지만 학습 가능한 Preset 이 아닙니다.");
                    }
                }
            }
        });
        dialog.show();

    }
}
