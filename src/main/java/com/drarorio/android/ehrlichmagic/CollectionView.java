/*
 * Shows, in a two-column staggered grid, every content item whose parent_id equals the id of the
 * element passed in the arguments as jsonElement. onViewCreated fills a new adapter from the items
 * held in the shared GlobalViewModel and tints the root with layout_config's background_color. It
 * then sets the header from the arguments and hides the progress bar that showFragment turned on.
 * The arguments are the bundle built by GlobalMethods.getFragmentForElement.
 */
package com.drarorio.android.ehrlichmagic;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of the content items whose parent_id is the id of the element that opened this view.
 */
public class CollectionView extends Fragment {
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods = new GlobalMethods();

    public CollectionView() {
        // Runs in the constructor, so the fragment can only be built once MainActivity.onCreate
        // has set its static instance.
        globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collection_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        StaggeredGridAdapter staggeredGridAdapter = new StaggeredGridAdapter(getContext());
        recyclerView.setAdapter(staggeredGridAdapter);
        try {
            // optString gives "" when the element has no id, and optString("parent_id") also gives
            // "" for items without one, so such items are then shown.
            String id = new JSONObject(bundle.getString("jsonElement")).optString("id");
            JSONArray jsonItems = globalViewModel.getJsonItems();
            // A linear scan that keeps the order of the items array in the grid.
            for (int i = 0; i < jsonItems.length(); i++) {
                if (jsonItems.getJSONObject(i).optString("parent_id").equals(id)) {
                    staggeredGridAdapter.addItem(jsonItems.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // A malformed jsonElement or an item that isn't an object ends the loop here; items
            // already added stay in the grid.
            e.printStackTrace();
        }

        String backgroundColorStr = globalViewModel.getJsonLayoutConfig().optString("background_color");
        if (!backgroundColorStr.equals("")) {
            // "#RRGGBB" part only, as in PrivateKaraokeView.
            view.setBackgroundColor(Color.parseColor(backgroundColorStr.substring(0, 7)));
        }
        globalMethods.setHeaderTitleAndButton(bundle.getString("header_title"), bundle.getString("header_textbutton_right"));
        // Hidden last, once the grid and header are set.
        globalViewModel.getProgressBar().setVisibility(View.GONE);
    }
}
