package com.drarorio.android.ehrlichmagic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalMethodsTest {
    private final GlobalMethods globalMethods = new GlobalMethods();

    @Test
    public void getCSSStringTakesTheFirstMatchingBlock() {
        String css = "subtitle { color: #111111; } title { color: #222222; }";
        // "title" alone matches inside "subtitle", so subtitle is taken first
        assertEquals("color: #111111;", globalMethods.getCSSString("title", css)[0]);
        String[] subtitle = globalMethods.getCSSString("subtitle", css);
        assertArrayEquals(new String[]{"color: #111111;", " title { color: #222222; }"}, subtitle);
        assertEquals("color: #222222;", globalMethods.getCSSString("title", subtitle[1])[0]);
        assertArrayEquals(new String[]{"", css}, globalMethods.getCSSString("icon", css));
    }

    @Test
    public void setCSSStylesTextViewsAndPlainViews() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        globalMethods.setCSS("color: #FF0000; font-size: 20px; background-color: #00FF00; unknown: 1", textView, textView.getContext());
        assertEquals(Color.RED, textView.getCurrentTextColor());
        assertEquals(20f, textView.getTextSize(), 0.01f);
        assertEquals(Color.GREEN, ((ColorDrawable) textView.getBackground()).getColor());

        View view = new View(RuntimeEnvironment.getApplication());
        globalMethods.setCSS("color: #FF0000; background-color: #800000FF", view, view.getContext());
        assertEquals(Color.parseColor("#800000FF"), ((ColorDrawable) view.getBackground()).getColor());
    }
}
