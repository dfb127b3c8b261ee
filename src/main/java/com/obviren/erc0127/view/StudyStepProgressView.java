/*
 * Shows one small text label for each study step of a set, in order, and highlights a chosen
 * label. Sentence-type steps are flattened into one label per sub-step. setSelectedStudyStepIdx
 * bolds and colours one label and restores the previous one, using the label list that
 * setStudyStepSet builds, so setStudyStepSet must run first.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;

import java.util.ArrayList;
import java.util.List;

public class StudyStepProgressView extends LinearLayout {
    /**
     * The labels are kept in display order after flattening, and the position in this list is the
     * index that selection uses.
     */
    private List<TextView> _studyStepViews;
    private TextView _oldSubSelectedView;

    public StudyStepProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * subIdx indexes the flattened label list, and groupIdx is only checked for being
     * non-negative. For example, steps [A, Sentence(B, C), D] give the labels A B C D, and a
     * subIdx of 2 picks C. A negative groupIdx only clears the old highlight.
     */
    public void setSelectedStudyStepIdx(int groupIdx, int subIdx) {
        if (_oldSubSelectedView != null) {
            _oldSubSelectedView.setTypeface(null, Typeface.NORMAL);
            _oldSubSelectedView.setTextColor(0xFF333333);

            _oldSubSelectedView = null;
        }

        if (groupIdx >= 0 && subIdx < _studyStepViews.size()) {
            TextView view = _studyStepViews.get(subIdx);
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(0xFF007BFF);

            _oldSubSelectedView = view;
        }
    }

    /**
     * Rebuilds every label. The remembered selection is dropped because its label is being
     * discarded.
     */
    public void setStudyStepSet(StudyStepSet studyStepSet) {
        if (_studyStepViews == null) {
            _studyStepViews = new ArrayList<>();
        }
        else {
            _studyStepViews.clear();
            _oldSubSelectedView = null;
        }

        removeAllViews();

        for (int i = 0; i < studyStepSet.getStudySteps().size(); i++) {
            StudyStep studyStep = studyStepSet.getStudySteps().get(i);
            if (studyStep.getType() == StudyStep.StudyStepType.Sentence) {
                List<StudyStep> list = studyStep.getSubStudySteps();
                for (int j = 0; j < list.size(); j++) {
                    StudyStep subStep = list.get(j);
                    TextView label = getLabel(subStep);
                    addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    _studyStepViews.add(label);
                }
            } else {
                TextView label = getLabel(studyStep);
                addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                _studyStepViews.add(label);
            }
        }
    }

    private TextView getLabel(StudyStep studyStep) {
        TextView res = new TextView(getContext());
        res.setTextColor(Color.BLACK);
        res.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // The spaces on both sides separate neighbouring labels, since the labels are added with
        // no margins.
        res.setText(String.format(" %s ", studyStep.getPrintName()));

        return res;
    }

}
