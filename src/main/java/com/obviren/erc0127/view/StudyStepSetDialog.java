/*
 * Lists study step sets in a dialog. Three buttons filter the list to all sets, video sets or
 * non-video sets. Each row's favorite toggle updates the set and saves it through the data
 * manager. Tapping a row records its index and dismisses the dialog, and the caller reads the
 * choice afterwards with getSelectedStudySteSet. setStudyStepSets must be called before a filter
 * button is clicked, since filtering reads the full list it stores.
 */
package com.obviren.erc0127.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obviren.erc0127.R;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;

import java.util.ArrayList;
import java.util.List;

public class StudyStepSetDialog extends Dialog implements View.OnClickListener {
    private final Activity activity;
    private final RadioButton btnAll, btnVideo, btnAudio;
    private final ListView list;
    /**
     * allStudyStepSets is the unfiltered source, and studyStepSets is the shown subset. Adapter
     * positions and selectedIdx both index the shown list.
     */
    private List<StudyStepSet> allStudyStepSets;
    private List<StudyStepSet> studyStepSets = new ArrayList<>();
    /**
     * A value of -1 means no row was tapped, so getSelectedStudySteSet returns null.
     */
    private int selectedIdx = -1;

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return studyStepSets != null ? studyStepSets.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The favorite listener is attached once when a row is inflated and stays with the
            // recycled view. The position tags are rewritten on every bind, so the handlers always
            // see the current row.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.study_step_set_item, parent, false);
                convertView.findViewById(R.id.btn_favorite).setOnClickListener(v -> {
                    didClickToggleFavorite(v);
                });
            }
            convertView.setTag(position);
            convertView.setOnClickListener(StudyStepSetDialog.this);

            StudyStepSet item = studyStepSets.get(position);

            TextView title = convertView.findViewById(R.id.title);
            TextView desc = convertView.findViewById(R.id.desc);
            View btnFavorite = convertView.findViewById(R.id.btn_favorite);
            TextView step = convertView.findViewById(R.id.step);

            btnFavorite.setTag(position);
            title.setText(item.getStepName());
            desc.setText(item.getStepInfo());

            StringBuilder stepText = new StringBuilder();

            // The order line comes from the sub-steps of the first step only, so every set needs
            // at least one step. For example, sub-steps Listen, Repeat and Write give "* 순서:
            // Listen > Repeat > Write".
            StudyStep parentStep = item.getStudySteps().get(0);
            for (StudyStep s : parentStep.getSubStudySteps()) {
                if (stepText.length() > 0) {
                    stepText.append(" > ");
                }
                stepText.append(s.getPrintName());
            }

            // The prefix is added after joining, so the separator check sees only the step names.
            stepText.insert(0, "* 순서: ");

            step.setText(stepText.toString());

            btnFavorite.setSelected(item.isFavorite());

            return convertView;
        }
    };


    public StudyStepSetDialog(Context context, int themeResId) {
        super(context, themeResId);

        // The context must be an Activity, or this cast throws.
        activity = (Activity) context;
        View root = getLayoutInflater().inflate(R.layout.study_step_set_dialog, null, false);
        setContentView(root);

        btnAll = root.findViewById(R.id.btn_all);
        btnVideo = root.findViewById(R.id.btn_video);
        btnAudio = root.findViewById(R.id.btn_audio);
        list = root.findViewById(R.id.list);
        list.setAdapter(adapter);

        btnAll.setOnClickListener(v-> {
            didClickRadio(v);
        });

        btnVideo.setOnClickListener(v-> {
            didClickRadio(v);
        });

        btnAudio.setOnClickListener(v-> {
            didClickRadio(v);
        });

    }

    /**
     * Rebuilds the shown list from the full list for the clicked filter and unchecks the other two
     * buttons, so only the clicked one stays checked.
     */
    private void didClickRadio(View v) {

        studyStepSets.clear();

        if (v == btnAll) {
            studyStepSets.addAll(allStudyStepSets);
            btnAudio.setChecked(false);
            btnVideo.setChecked(false);
        } else if (v == btnVideo) {
            btnAll.setChecked(false);
            btnAudio.setChecked(false);

            for (StudyStepSet s : allStudyStepSets) {
                if (s.isVideoStudy()) {
                    studyStepSets.add(s);
                }
            }
        } else if (v == btnAudio) {
            btnAll.setChecked(false);
            btnVideo.setChecked(false);

            for (StudyStepSet s : allStudyStepSets) {
                if (!s.isVideoStudy()) {
                    studyStepSets.add(s);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the given list as the filter source and appends its elements to the shown list
     * without clearing it first.
     */
    public void setStudyStepSets(List<StudyStepSet> studyStepSets) {
        this.allStudyStepSets = studyStepSets;
        this.studyStepSets.addAll(studyStepSets);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the row's position in the shown list from its last bind.
        selectedIdx = (int) v.getTag();

        dismiss();
    }

    private void didClickToggleFavorite(View v) {
        // The toggle flips first, and its new selected state becomes the set's favorite flag
        // before the set is saved.
        v.setSelected(!v.isSelected());

        Integer i = (Integer) v.getTag();
        StudyStepSet item = studyStepSets.get(i);

        item.setFavorite(v.isSelected());

        MTYDataManager.getInstance(activity).updateStudyStepSetFavorite(item);
    }

    /**
     * selectedIdx is resolved against the shown list as it stood when the row was tapped.
     */
    public StudyStepSet getSelectedStudySteSet() {
        return selectedIdx >= 0 ? studyStepSets.get(selectedIdx) : null;
    }
}
