/*
 * Makes a button look like a text link: transparent background, opaque blue text and underlined
 * glyphs, with the press elevation animation turned off on API 21 and later, where
 * setStateListAnimator exists.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonLink extends AppCompatButton {
    private Paint underlinePaint;

    public ButtonLink(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(0xff007bff);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }
    }
}
