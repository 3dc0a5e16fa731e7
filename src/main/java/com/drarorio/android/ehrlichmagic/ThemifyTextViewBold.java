/*
 * A text view like the regular themify one, but each of its three constructors sets the
 * themify.ttf asset with the bold style. Android renders the bold synthetically when the font file
 * itself has no bold face.
 */
package com.drarorio.android.ehrlichmagic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ThemifyTextViewBold extends AppCompatTextView {
    public ThemifyTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        // The style argument requests bold on top of the loaded font rather than loading a
        // separate bold file.
        setTypeface(font, Typeface.BOLD);
    }

    public ThemifyTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font, Typeface.BOLD);
    }

    public ThemifyTextViewBold(Context context) {
        super(context, null);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font, Typeface.BOLD);
    }
}
