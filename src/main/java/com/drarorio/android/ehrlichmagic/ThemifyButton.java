/*
 * A button whose typeface is replaced with the themify.ttf asset in each of its three
 * constructors. This gives it the same font whether it is inflated from XML, with or without a
 * default style, or built in code.
 */
package com.drarorio.android.ehrlichmagic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ThemifyButton extends AppCompatButton {
    public ThemifyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font);
    }

    public ThemifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font);
    }

    public ThemifyButton(Context context) {
        // Passes null attributes, so this button is built with default styling before the font is
        // set.
        super(context, null);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font);
    }
}
