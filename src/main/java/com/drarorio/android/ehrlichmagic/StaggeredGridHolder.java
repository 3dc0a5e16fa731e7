/*
 * Holds the views of one grid cell and turns a tap on the cell into navigation. A tap hides the
 * soft keyboard and then reads the cell's "nextviewtype" from its item JSON. An "external_url"
 * item opens its "target" URL in an external viewer, and a "scan_activity" item starts
 * ScanActivity. Any other non-empty type shows the fragment picked for the item, under a parent
 * id. jsonObject must be assigned before the cell can be tapped.
 */
package com.drarorio.android.ehrlichmagic;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

class StaggeredGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Scoped to MainActivity, so every holder shares one GlobalViewModel with the activity; it
     * supplies the keyboard manager and the search field.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    public ImageView image;
    public TextView icon;
    public TextView title;
    public TextView subtitle;
    public TextView updateView;
    View myItemView;
    /**
     * Item data read on each tap; it is not cached into the views by this class.
     */
    JSONObject jsonObject;
    long downloadId;
    int position;
    View backgroundColor;
    View textBackgroundColor;
    TextView rightIcon;
    ProgressBar progressBarDownload;

    StaggeredGridHolder(View itemView) {
        super(itemView);

        myItemView = itemView;
        // The whole cell is the click target, so a tap anywhere on it reaches onClick.
        myItemView.setOnClickListener(this);

        image = itemView.findViewById(R.id.gridImage);
        updateView = itemView.findViewById(R.id.updateView);
        // The bold font is loaded from assets once per holder and applied only to updateView.
        Typeface face = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(),
                "fonts/Montserrat-Bold.ttf");
        updateView.setTypeface(face);
        backgroundColor = itemView.findViewById(R.id.listBackgroundColor);
        icon = itemView.findViewById(R.id.gridIcon);
        title = itemView.findViewById(R.id.gridTitle);
        subtitle = itemView.findViewById(R.id.gridSubtitle);
        textBackgroundColor = itemView.findViewById(R.id.textBackgroundColor);
        rightIcon = itemView.findViewById(R.id.rightArrow);
        progressBarDownload = itemView.findViewById(R.id.progressBarDownload);
    }

    @Override
    public void onClick(View v) {
        // Hide Keyboard
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);

        try {
            // If JSONObject has nextviewtype and it is not empty, load the item
            if (!jsonObject.getString("nextviewtype").equals("")) {
                // Check if target is external url
                if (jsonObject.getString("nextviewtype").equals("external_url")) {
                    // A missing "target" throws before any intent is built, so nothing opens.
                    Uri webpage = Uri.parse(jsonObject.getString("target"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    MainActivity.getMainActivityInstance().startActivity(intent);
                } else if (jsonObject.getString("nextviewtype").equals("scan_activity")) {
                    MainActivity.getMainActivityInstance().startActivity(new Intent(MainActivity.getMainActivityInstance(), ScanActivity.class));
                } else {
                    // has() is checked first because getString would throw on a missing key. A
                    // present, non-empty parent_id becomes the new parent.
                    if (jsonObject.has("parent_id") && !jsonObject.getString("parent_id").equals("")) {
                        // Load the new view and set the new parent id
                        globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));
                    } else {
                        // Without its own parent_id, the fragment is shown under the id returned
                        // by getParentParentID.
                        globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), globalMethods.getParentParentID());
                    }
                }
            }
        } catch (JSONException e) {
            // Bad item JSON is only logged; the tap is otherwise ignored.
            e.printStackTrace();
        }
    }
}
