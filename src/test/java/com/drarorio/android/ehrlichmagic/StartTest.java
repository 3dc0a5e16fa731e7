/*
 * Checks what MainActivity shows first under Robolectric: the top-level titles in order, the
 * header, and the colours and sizes from the style config. It also checks that the grid survives a
 * stop and restart. Further tests check the icon font that each icon name's prefix selects,
 * including a holder bound again after its content has changed. The last test checks the view type
 * the adapter gives each combination of collectionview_style and collectionview_size. Each test
 * starts the app afresh through AppDriver.
 */
package com.drarorio.android.ehrlichmagic;

import static com.drarorio.android.ehrlichmagic.AppDriver.grid;
import static com.drarorio.android.ehrlichmagic.AppDriver.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTopLevelItemsWithHeaderAndCss() {
        MainActivity activity = AppDriver.start();

        // Titles are compared in display order, so both a missing item and a reordering fail here.
        assertEquals(Arrays.asList("Tricks", "Karaoke", "Rückwärts-Video", "Scanner", "Webseite", "Anleitung", "Trailer"), AppDriver.titles());
        assertEquals("Zauberkasten", ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString());
        // The progress bar must be hidden once the content has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The grid's own background colour comes from the style config.
        assertEquals(Color.parseColor("#202020"), ((ColorDrawable) grid().getBackground()).getColor());
        // h1 of the layout config on the titles, the item's own title block after it
        TextView title = item("Tricks").findViewById(R.id.gridTitle);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(24f, title.getTextSize(), 0.01f);
        // body on the subtitle
        TextView subtitle = item("Webseite").findViewById(R.id.gridSubtitle);
        assertEquals("Mehr Zauberei im Netz", subtitle.getText().toString());
        assertEquals(Color.parseColor("#E0E0E0"), subtitle.getCurrentTextColor());
        assertEquals(Color.parseColor("#5D4037"), ((ColorDrawable) item("Scanner").findViewById(R.id.listBackgroundColor).getBackground()).getColor());
    }

    @Test
    public void leavingAndComingBackKeepsTheGrid() {
        AppDriver.start();
        // Runs a full leave-and-return cycle. The grid must then hold the same items, with none
        // added twice.
        AppDriver.controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("Tricks", "Karaoke", "Rückwärts-Video", "Scanner", "Webseite", "Anleitung", "Trailer"), AppDriver.titles());
    }

    @Test
    public void iconFontIsChosenByPrefix() throws Exception {
        MainActivity activity = AppDriver.start();
        assertIcon("Rückwärts-Video", activity.getString(R.string.ti_video_camera), "fonts/themify.ttf");
        assertIcon("Scanner", activity.getString(R.string.gi_qrcode), "fonts/glyphicons-halflings-regular.ttf");
        // the same holder bound to the item without its icon shows the thumb again
        AppDriver.content("3").remove("icon");
        View tile = item("Rückwärts-Video");
        // Position 2 is Rückwärts-Video, the third title. Binding it again after its icon was
        // removed must show the image view in place of the icon.
        AppDriver.bind(tile, 2);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.gridImage).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.gridIcon).getVisibility());

        // Gives item 14 an icon name that matches no glyph, before the Tricks sub-grid is opened
        // and its tiles are bound.
        AppDriver.content("14").put("icon", "no-such-icon");
        // Opening Tricks fills the grid with its child items, which item() then finds by title.
        item("Tricks").performClick();
        assertIcon("Kartentricks", activity.getString(R.string.fa_star), "fonts/fontawesome-webfont.ttf");
        assertIcon("Musik", activity.getString(R.string.et_music), "fonts/entypo.ttf");
        // Bühne is expected with its icon view shown but empty, in the themify font.
        assertIcon("Bühne", "", "fonts/themify.ttf");
    }

    private static void assertIcon(String title, String glyph, String font) {
        TextView icon = item(title).findViewById(R.id.gridIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, item(title).findViewById(R.id.gridImage).getVisibility());
        assertEquals(glyph, icon.getText().toString());
        // The shadow's family name is the asset path that the typeface was created from, so this
        // checks which font file was picked.
        assertEquals(font, shadowOf(icon.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void itemViewTypeFollowsStyleAndSize() throws Exception {
        AppDriver.start();
        // A separate adapter, not attached to the grid. Items are indexed in the order they are
        // added, so getItemViewType(i) reports on the i-th case.
        StaggeredGridAdapter adapter = new StaggeredGridAdapter(MainActivity.getMainActivityInstance());
        String[][] cases = {
                {"standard", null}, {"standard", "square"}, {"", "full"}, {"picture", "fullsquare"},
                {"news", null}, {"news", "square"}, {"news", "full"}, {"news", "fullsquare"},
                {"icon", ""}, {"product", "square"}, {"media", "full"},
                {"news", "wide"}, {"icon", "full"}, {"unknown", "square"}};
        int[] types = new int[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // putOpt with a null value leaves the key out, so the null cases test an item with no
            // size at all.
            adapter.addItem(new JSONObject().put("collectionview_style", cases[i][0]).putOpt("collectionview_size", cases[i][1]));
            types[i] = adapter.getItemViewType(i);
        }
        // Each type matches its case in order. An empty style with full gives 2, the same as
        // standard. Icon with an empty size gives 8, but icon with full gives 0, as do news/wide
        // and unknown/square.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0}, types);
    }
}
