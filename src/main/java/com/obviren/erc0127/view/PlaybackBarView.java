/*
 * Builds a row of five equally wide, transparent image buttons in code, without a layout file. The
 * loop, scrap and play/pause buttons keep their on/off state in each button's own selected flag,
 * which the setters and queries here read and write. This view registers no click listeners.
 * Callers fetch the buttons through the getters and attach their own handlers.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obviren.erc0127.R;

public class PlaybackBarView extends LinearLayout {
    ImageButton btnScrap;
    ImageButton btnRew;
    ImageButton btnPlayPause;
    ImageButton btnFF;
    ImageButton btnLoop;

    public PlaybackBarView(Context context, AttributeSet attrs){
        super(context, attrs);

        // A width of 0 with weight 1 splits the row's width evenly among the five buttons. The
        // same params object is reused for all of them, since nothing here changes it after
        // creation.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

        btnScrap = new ImageButton(context);
        btnScrap.setLayoutParams(params);
        btnScrap.setBackgroundColor(Color.TRANSPARENT);
        btnScrap.setImageResource(R.drawable.sel_icon_scrap2);
        addView(btnScrap);

        btnRew = new ImageButton(context);
        btnRew.setLayoutParams(params);
        btnRew.setBackgroundColor(Color.TRANSPARENT);
        btnRew.setImageResource(R.drawable.ic_skip_previous);
        addView(btnRew);

        btnPlayPause = new ImageButton(context);
        btnPlayPause.setLayoutParams(params);
        btnPlayPause.setBackgroundColor(Color.TRANSPARENT);
        btnPlayPause.setImageResource(R.drawable.sel_ic_play_pause);
        addView(btnPlayPause);

        btnFF = new ImageButton(context);
        btnFF.setLayoutParams(params);
        btnFF.setBackgroundColor(Color.TRANSPARENT);
        btnFF.setImageResource(R.drawable.ic_skip_next);
        addView(btnFF);

        btnLoop = new ImageButton(context);
        btnLoop.setLayoutParams(params);
        btnLoop.setBackgroundColor(Color.TRANSPARENT);
        btnLoop.setImageResource(R.drawable.sel_ic_repeat);
        addView(btnLoop);

    }

    /**
     * Only flips the selected flag, so the button's drawable can show the looping state. It does
     * not start or stop any looping.
     */
    public void setLoop(boolean looping) {
        btnLoop.setSelected(looping);
    }

    public void setScrap(boolean scrapped) {
        btnScrap.setSelected(scrapped);
    }

    /**
     * The scrap state is read back from the button itself, so it is whatever setScrap last stored.
     */
    public boolean isScrapped() {
        return btnScrap.isSelected();
    }

    /**
     * Selected means the pause image is showing, as set by showPauseButton. Unselected means the
     * play image, as set by showPlayButton.
     */
    public boolean isPauseButtonShowing() {
        return btnPlayPause.isSelected();
    }

    public void showPauseButton() {
        btnPlayPause.setSelected(true);
    }

    public void showPlayButton() {
        btnPlayPause.setSelected(false);
    }

    /**
     * The getters return the live buttons, so listeners or state set on them act directly on this
     * bar.
     */
    public ImageButton getBtnScrap() {
        return btnScrap;
    }

    public ImageButton getBtnRew() {
        return btnRew;
    }

    public ImageButton getBtnPlayPause() {
        return btnPlayPause;
    }

    public ImageButton getBtnFF() {
        return btnFF;
    }

    public ImageButton getBtnLoop() {
        return btnLoop;
    }
}
