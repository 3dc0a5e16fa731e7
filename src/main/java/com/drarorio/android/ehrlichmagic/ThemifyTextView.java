/*
 * A text view that loads the themify.ttf asset and sets it as its typeface in each of its three
 * constructors. This keeps the font the same for XML inflation, styled inflation and construction
 * in code.
 */
package com.drarorio.android.ehrlichmagic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ThemifyTextView extends AppCompatTextView {
    public ThemifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font);
    }

    public ThemifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font);
    }

    public ThemifyTextView(Context context) {
        // With null attributes, only the default styling applies before the font is set.
        super(context, null);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(font);
    }
}
