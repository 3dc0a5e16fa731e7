package com.drarorio.android.ehrlichmagic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric, the host, launches MainActivity, and this prints what
 * the first screen shows. With -Ddownload=<item title> it then taps that item's download icon, as
 * a user would, against the file server that content.json names. Not one of the tests (surefire
 * runs it only when asked by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = AppDriver.start();
        System.out.println("Header: " + ((TextView) activity.findViewById(R.id.headerTitle)).getText());
        RecyclerView grid = AppDriver.grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            StaggeredGridHolder holder = (StaggeredGridHolder) grid.getChildViewHolder(grid.getChildAt(i));
            System.out.println("  " + holder.title.getText() + " (" + holder.jsonObject.optString("collectionview_style") + " "
                    + holder.jsonObject.optString("collectionview_size") + ", view type " + holder.getItemViewType() + ")");
        }

        String title = System.getProperty("download");
        if (title != null) {
            // the host's part: the storage permission granted, and free space for unzipping
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppDriver.freeSpace(100000);
            AppDriver.item(title).findViewById(R.id.rightArrow).performClick();
            try {
                AppDriver.waitFor(() -> AppDriver.rightIcon(title).equals(activity.getString(R.string.ti_angle_right)));
                System.out.println("Downloaded " + title + ": " + String.join(", ", AppDriver.downloads().list()));
            } catch (AssertionError e) {
                System.out.println("No download of " + title + " within 5 s: is the file server up?");
            }
        }
    }
}
