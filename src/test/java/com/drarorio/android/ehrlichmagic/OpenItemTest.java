/*
 * Checks what a tap on an item of the first screen does under Robolectric: a grid item replaces
 * the grid and header with its children and back restores them, Scanner starts ScanActivity, and
 * Webseite starts one ACTION_VIEW intent for its URL. Each test starts MainActivity afresh through
 * AppDriver and reads the screen back through its item and titles helpers.
 */
package com.drarorio.android.ehrlichmagic;

import static com.drarorio.android.ehrlichmagic.AppDriver.item;
import static com.drarorio.android.ehrlichmagic.AppDriver.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenItemTest {
    @Test
    public void tapOpensChildGridAndBackReturns() {
        MainActivity activity = AppDriver.start();

        item("Tricks").performClick();
        // The child grid is expected to show these four titles in this order, and the header to
        // take the tapped item's title.
        assertEquals(Arrays.asList("Kartentricks", "Münztricks", "Musik", "Bühne"), titles());
        assertEquals("Tricks", ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals("0", new GlobalMethods().getParentParentID());

        // an item with an empty nextviewtype does nothing on tap
        item("Kartentricks").performClick();
        assertEquals(Arrays.asList("Kartentricks", "Münztricks", "Musik", "Bühne"), titles());

        activity.onBackPressed();
        // Back returns to the first screen's seven titles, its own header and a CollectionView
        // fragment.
        assertEquals(Arrays.asList("Tricks", "Karaoke", "Rückwärts-Video", "Scanner", "Webseite", "Anleitung", "Trailer"), titles());
        assertEquals("Zauberkasten", ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals(CollectionView.class, AppDriver.viewModel().getCurrentFragment().getClass());
    }

    @Test
    public void scannerItemStartsScanActivity() {
        MainActivity activity = AppDriver.start();
        item("Scanner").performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void externalUrlOpensTargetInAnotherApp() {
        MainActivity activity = AppDriver.start();
        item("Webseite").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.org/"), intent.getData());
        // getNextStartedActivity removes the intent it returns, so null here shows that the tap
        // started only one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
