/*
 * Builder calls on ViewActions record Target objects in the overlay's circle and swipe lists.
 * show() attaches the overlay to the window's decor view only while it has no parent, and posts
 * startSwipes to run later rather than within show() itself. Ring positions are recomputed from
 * window locations on every draw. dismiss() cancels the looping swipe animators before it detaches
 * the overlay. delayed() and onClick() affect only the swipe or ring that the same ViewActions
 * created earlier.
 */
package com.github.florent37.tutoshowcase;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tutoshowcase library (com.github.florent37:tutoshowcase), which no registry
 * serves. Only the members the reader calls are here: a dimmed overlay laid over the activity
 * with the given layout in it, a ring around each view named with on(id).addCircle(), a dot
 * sliding left over a view named with displaySwipableLeft(), and a tap that closes it (a tap on a
 * ring that has an onClick listener runs that listener instead).
 */
public class TutoShowcase {
    private final Activity activity;
    private final Overlay overlay;

    private TutoShowcase(Activity activity) {
        this.activity = activity;
        this.overlay = new Overlay(activity);
    }

    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase(activity);
    }

    public TutoShowcase setContentView(int layout) {
        LayoutInflater.from(activity).inflate(layout, overlay, true);
        return this;
    }

    public ViewActions on(int viewId) {
        return new ViewActions(activity.findViewById(viewId));
    }

    public void show() {
        if (overlay.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.post(overlay::startSwipes);
        }
    }

    public void dismiss() {
        if (overlay.getParent() != null) {
            for (ObjectAnimator animator : overlay.animators) {
                animator.cancel();
            }
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public class ViewActions {
        private final View view;
        private Target swipe;
        private Target circle;

        ViewActions(View view) {
            this.view = view;
        }

        public ViewActions addCircle() {
            circle = new Target(view);
            overlay.circles.add(circle);
            overlay.invalidate();
            return this;
        }

        public ViewActions displaySwipableLeft() {
            swipe = new Target(view);
            overlay.swipes.add(swipe);
            return this;
        }

        public ViewActions delayed(int millis) {
            if (swipe != null) {
                swipe.delay = millis;
            }
            return this;
        }

        public ViewActions onClick(View.OnClickListener listener) {
            if (circle != null) {
                circle.listener = listener;
            }
            return this;
        }

        public ViewActions on(int viewId) {
            return TutoShowcase.this.on(viewId);
        }

        public void show() {
            TutoShowcase.this.show();
        }
    }

    /** A view pointed at: its ring (with an optional click listener) or its swipe hint. */
    static class Target {
        final View view;
        View.OnClickListener listener;
        int delay;

        Target(View view) {
            this.view = view;
        }
    }

    private class Overlay extends FrameLayout {
        final List<Target> circles = new ArrayList<>();
        final List<Target> swipes = new ArrayList<>();
        final List<ObjectAnimator> animators = new ArrayList<>();
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] loc = new int[2];

        Overlay(Context context) {
            super(context);
            setBackgroundColor(0xB3000000);
            setWillNotDraw(false);
            setClickable(true);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(0xFFFFFFFF);
            ring.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }

        /** Centre x, centre y and radius of a target view in this overlay's coordinates. */
        private float[] circleOf(View v) {
            int[] own = new int[2];
            getLocationInWindow(own);
            v.getLocationInWindow(loc);
            float cx = loc[0] - own[0] + v.getWidth() / 2f;
            float cy = loc[1] - own[1] + v.getHeight() / 2f;
            return new float[]{cx, cy, Math.max(v.getWidth(), v.getHeight()) / 2f + 8 * getResources().getDisplayMetrics().density};
        }

        void startSwipes() {
            for (Target t : swipes) {
                if (t.view == null) {
                    continue;
                }
                float[] c = circleOf(t.view);
                int size = (int) (24 * getResources().getDisplayMetrics().density);
                View dot = new View(getContext());
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(0xCCFFFFFF);
                dot.setBackground(shape);
                addView(dot, new LayoutParams(size, size));
                dot.setX(c[0] - size / 2f);
                dot.setY(c[1] - size / 2f);
                float reach = t.view.getWidth() / 4f;
                ObjectAnimator slide = ObjectAnimator.ofFloat(dot, "translationX", reach, -reach);
                slide.setDuration(1000);
                slide.setStartDelay(t.delay);
                slide.setRepeatCount(ValueAnimator.INFINITE);
                slide.start();
                animators.add(slide);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Target t : circles) {
                if (t.view != null) {
                    float[] c = circleOf(t.view);
                    canvas.drawCircle(c[0], c[1], c[2], ring);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                for (Target t : circles) {
                    if (t.view != null && t.listener != null) {
                        float[] c = circleOf(t.view);
                        if (Math.hypot(event.getX() - c[0], event.getY() - c[1]) <= c[2]) {
                            t.listener.onClick(t.view);
                            return true;
                        }
                    }
                }
                dismiss();
            }
            return true;
        }
    }
}
