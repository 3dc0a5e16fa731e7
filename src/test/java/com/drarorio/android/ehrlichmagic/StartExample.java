package com.drarorio.android.ehrlichmagic;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric, the host, launches MainActivity, and this prints what
 * the first screen shows. Not one of the tests (surefire runs it only when asked by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = AppDriver.start();
        System.out.println("Header: " + ((TextView) activity.findViewById(R.id.headerTitle)).getText());
        RecyclerView grid = AppDriver.grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            StaggeredGridHolder holder = (StaggeredGridHolder) grid.getChildViewHolder(grid.getChildAt(i));
            System.out.println("  " + holder.title.getText() + " (" + holder.jsonObject.optString("collectionview_style") + " "
                    + holder.jsonObject.optString("collectionview_size") + ", view type " + holder.getItemViewType() + ")");
        }
    }
}
