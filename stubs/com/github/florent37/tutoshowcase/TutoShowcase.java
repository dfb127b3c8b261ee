package com.github.florent37.tutoshowcase;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the tutoshowcase library, which no registry serves. (Being written: issue 7.)
 */
public class TutoShowcase {
    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase();
    }

    public TutoShowcase setContentView(int layout) {
        return this;
    }

    public ViewActions on(int viewId) {
        return new ViewActions();
    }

    public void show() {
    }

    public void dismiss() {
    }

    public class ViewActions {
        public ViewActions addCircle() {
            return this;
        }

        public ViewActions displaySwipableLeft() {
            return this;
        }

        public ViewActions delayed(int millis) {
            return this;
        }

        public ViewActions onClick(View.OnClickListener listener) {
            return this;
        }

        public ViewActions on(int viewId) {
            return TutoShowcase.this.on(viewId);
        }

        public void show() {
            TutoShowcase.this.show();
        }
    }
}
