/*
 * Shows a list of JSON items as a staggered grid of cards, and manages downloading, opening and
 * deleting the files that media items point to. Items are appended with addItem. getItemViewType
 * turns each item's collectionview_style and collectionview_size into one of the view-type
 * constants. onCreateViewHolder picks a layout for that type and sizes the card once, just before
 * its first draw. onBindViewHolder fills the card, and for media items it attaches click listeners
 * that match the file's state: not downloaded, downloading or downloaded. That state is read
 * through GlobalMethods and the shared GlobalViewModel, so it still holds when a holder is
 * recycled or rebound.
 */
package com.drarorio.android.ehrlichmagic;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaggeredGridAdapter extends RecyclerView.Adapter<StaggeredGridHolder> {
    /**
     * The view-type codes that getItemViewType returns. onCreateViewHolder uses them to choose the
     * layout, and the pre-draw listener uses them to choose the size rules for a card.
     */
    private final static int TYPE_STANDARD = 0;
    private final static int TYPE_STANDARD_SQUARE = 1;
    private final static int TYPE_STANDARD_FULL = 2;
    private final static int TYPE_STANDARD_FULLSQUARE = 3;
    private final static int TYPE_NEWS = 4;
    private final static int TYPE_NEWS_SQUARE = 5;
    private final static int TYPE_NEWS_FULL = 6;
    private final static int TYPE_NEWS_FULLSQUARE = 7;
    private final static int TYPE_ICON = 8;
    private final static int TYPE_ICON_SQUARE = 9;
    private final static int TYPE_MEDIA_CINEMA = 10;
    /**
     * Static, so every adapter instance and the static OpenFileOnClickListener use the same helper
     * instance.
     */
    private static GlobalMethods globalMethods = new GlobalMethods();

    private GlobalViewModel globalViewModel;
    /**
     * Reassigned with a new listener for each downloaded media item that is bound or finishes
     * downloading, so it holds only the most recent one.
     */
    private OpenFileOnClickListener openFileOnClickListener;
    /**
     * Used to create the dialogs, to resolve icon strings and to apply styles.
     */
    private Context context;

    /**
     * The adapter's items, indexed by adapter position in the order addItem appended them.
     */
    private JSONArray jsonGridItemArray = new JSONArray();
    private List<StaggeredGridHolder> downloadCollectionViewHolders = new ArrayList<>();

    /**
     * Takes the GlobalViewModel scoped to the MainActivity instance, so this adapter shares
     * download state with any other adapter created under the same activity.
     */
    StaggeredGridAdapter(Context context) {
        this.context = context;

        globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        // Set back to false by DownloadFileOnClickListener when the user taps download.
        globalViewModel.setDownloadViewReloaded(true);
    }

    /**
     * Appends one item to the end and calls notifyDataSetChanged, so the whole list is rebound,
     * not only the new position.
     */
    void addItem(JSONObject jsonGridItem) {
        jsonGridItemArray.put(jsonGridItem);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StaggeredGridHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        StaggeredGridHolder holder;
        // The standard layout is inflated first. Only news, icon and media types replace it, so
        // types 0 to 3 and any unlisted value keep grid_item_standard.
        View layoutView, view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_standard, parent, false);

        switch (viewType) {
            case TYPE_NEWS:
            case TYPE_NEWS_SQUARE:
            case TYPE_NEWS_FULL:
            case TYPE_NEWS_FULLSQUARE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_news, parent, false);
                break;
            case TYPE_ICON:
            case TYPE_ICON_SQUARE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_icon, parent, false);
                break;
            case TYPE_MEDIA_CINEMA:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_media, parent, false);
                break;
        }
        layoutView = view;
        holder = new StaggeredGridHolder(layoutView);

        ViewTreeObserver viewTreeObserver = layoutView.getViewTreeObserver();

        // Sizing waits for the pre-draw pass because the layout manager's width and height, and
        // the card's own height, are only known once the view is attached and laid out.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                StaggeredGridLayoutManager layoutManager;

                // The parent passed to onCreateViewHolder is the RecyclerView itself, and this
                // adapter expects its layout manager to be a StaggeredGridLayoutManager.
                layoutManager = (StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager();
                // Makes the grid reassign spans, because the full-span flags and heights set below
                // can change which column each card goes in.
                Objects.requireNonNull(layoutManager).invalidateSpanAssignments();

                // Only vertical grids get a span count. Example: a display width of 1440 gives 3
                // columns, while 1080 or less gives 2. Horizontal grids keep the span count they
                // were given.
                if (layoutManager.canScrollVertically()) {
                    layoutManager.setSpanCount(2);
                    if (globalViewModel.getDisplayWidth() > 1080) {
                        layoutManager.setSpanCount(3);
                    }
                }

                ViewGroup.LayoutParams layoutParams = layoutView.getLayoutParams();

                if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;

                    // Cleared first, so that only the full, fullsquare and media cases below turn
                    // full span on.
                    sglp.setFullSpan(false);

                    // In a horizontal row each card is as wide as the row is high. Its image and
                    // colour background get that same size as their height, which makes them
                    // square.
                    if (layoutManager.canScrollHorizontally()) {
                        sglp.width = layoutManager.getHeight();
                        holder.image.getLayoutParams().height = sglp.width;
                        holder.backgroundColor.getLayoutParams().height = sglp.width;
                    }

                    switch (viewType) {
                        case TYPE_ICON:
                            sglp.setMargins(20, 20, 20, 20);
                            if (layoutManager.canScrollVertically()) {
                                // Uses the card's laid-out height: the image takes half of it and
                                // the colour background takes all of it.
                                holder.image.getLayoutParams().height = layoutView.getHeight() / 2;
                                holder.backgroundColor.getLayoutParams().height = layoutView.getHeight();
                            }
                            holder.image.setAdjustViewBounds(true);
                            break;
                        case TYPE_ICON_SQUARE:
                            sglp.setMargins(20, 20, 20, 20);
                            if (layoutManager.canScrollVertically()) {
                                // One column wide and equally tall. Example: a grid 1080 wide with
                                // 2 spans gives a height of 540.
                                sglp.height = layoutManager.getWidth() / layoutManager.getSpanCount();
                                holder.backgroundColor.getLayoutParams().height = sglp.height;
                            }
                            // The image and the icon glyph box each get two fifths of the card
                            // height. Example: 540 × 2 / 5 = 216 by 216.
                            holder.image.getLayoutParams().height = sglp.height * 2 / 5;
                            holder.image.getLayoutParams().width = sglp.height * 2 / 5;

                            holder.icon.getLayoutParams().height = sglp.height * 2 / 5;
                            holder.icon.getLayoutParams().width = sglp.height * 2 / 5;
                            holder.icon.setPadding(0, 0, 0, 0);
                            break;
                        case TYPE_STANDARD_SQUARE:
                        case TYPE_NEWS_SQUARE:
                            if (layoutManager.canScrollVertically()) {
                                sglp.height = layoutManager.getWidth() / layoutManager.getSpanCount();
                                holder.image.getLayoutParams().height = sglp.height;
                                holder.backgroundColor.getLayoutParams().height = sglp.height;
                            }
                            break;
                        case TYPE_STANDARD_FULL:
                        case TYPE_NEWS_FULL:
                            if (layoutManager.canScrollVertically()) {
                                // Full-width cards span every column and take half the grid's
                                // visible height.
                                sglp.setFullSpan(true);
                                sglp.height = layoutManager.getHeight() / 2;
                                holder.image.getLayoutParams().height = sglp.height;
                                holder.backgroundColor.getLayoutParams().height = sglp.height;
                            }
                            break;
                        case TYPE_STANDARD_FULLSQUARE:
                        case TYPE_NEWS_FULLSQUARE:
                            if (layoutManager.canScrollVertically()) {
                                sglp.setFullSpan(true);
                                // Full-width and as tall as the grid is wide, so the card is
                                // square.
                                sglp.height = layoutManager.getWidth();
                                holder.image.getLayoutParams().height = sglp.height;
                                holder.backgroundColor.getLayoutParams().height = sglp.height;
                            }
                            break;
                        case TYPE_MEDIA_CINEMA:
                            if (layoutManager.canScrollVertically()) {
                                sglp.setFullSpan(true);
                                // Media cards span the full width and take a third of the grid's
                                // visible height.
                                sglp.height = layoutManager.getHeight() / 3;
                                holder.image.getLayoutParams().height = sglp.height;
                                holder.backgroundColor.getLayoutParams().height = sglp.height;
                            }
                            break;
                    }
                    // Setting the changed params back on the view requests a new layout, so the
                    // new sizes take effect.
                    layoutView.setLayoutParams(sglp);
                }
                // The listener removes itself, so the sizing runs only once for each created
                // holder. A recycled holder keeps its size, which fits because a holder is only
                // reused for the same view type.
                layoutView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Returning true lets this first draw go ahead with the sizes set above.
                return true;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final StaggeredGridHolder holder, int position) {
        // Holder fields are overwritten on each bind, because RecyclerView reuses a holder for
        // different positions.
        holder.position = position;

        try {
            // getJSONObject returns the object stored in the array, not a copy. download relies on
            // this when it checks by identity whether the holder still shows the same item.
            holder.jsonObject = jsonGridItemArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each getCSSString call returns a two-element array: element 0 becomes the style for that
        // key, and element 1 is the css passed to the next call. The four keys are read in a
        // chain, in the order subtitle, title, icon, colorize.
        String css = holder.jsonObject.optString("css");
        String subtitleStyle, titleStyle, iconStyle, colorizeStyle;
        String[] stringArray = globalMethods.getCSSString("subtitle", css);
        subtitleStyle = stringArray[0];
        css = stringArray[1];
        stringArray = globalMethods.getCSSString("title", css);
        titleStyle = stringArray[0];
        css = stringArray[1];
        stringArray = globalMethods.getCSSString("icon", css);
        iconStyle = stringArray[0];
        css = stringArray[1];
        stringArray = globalMethods.getCSSString("colorize", css);
        colorizeStyle = stringArray[0];

        // thumb
        globalViewModel.getImageLoader().displayImage(holder.jsonObject.optString("thumb"), holder.image, globalViewModel.getDisplayImageOptions());

        // icon
        if (!holder.jsonObject.optString("icon").equals("")) {
            // An item with an icon shows a font glyph in place of the thumbnail image.
            holder.image.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);

            // check icon owner - set font and prefix
            String prefix;
            Typeface typeface;
            // The icon name's prefix chooses the font: "fa-" uses fontawesome and "et-" uses
            // entypo. Any name that does not start with "gi-" falls to themify and also gets the
            // "ti_" prefix; only "gi-" names use glyphicons.
            if (holder.jsonObject.optString("icon").startsWith("fa-")) {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
                prefix = "";
            } else if (holder.jsonObject.optString("icon").startsWith("et-")) {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
                prefix = "";
            } else if (!holder.jsonObject.optString("icon").startsWith("gi-")) {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
                prefix = "ti_";
            } else {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
                prefix = "";
            }
            holder.icon.setTypeface(typeface);
            // Dashes become underscores to form a string resource name, e.g. "fa-home" →
            // "fa_home", "arrow-up" → "ti_arrow_up". getIdentifier returns 0 when no such string
            // exists, and the icon then shows no glyph.
            int resId = MainActivity.getMainActivityInstance().getResources().getIdentifier(prefix + holder.jsonObject.optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
            holder.icon.setText(resId == 0 ? "" : context.getText(resId));

            // The item's own icon style is applied only when the css held an icon entry.
            if (!iconStyle.equals("")) {
                globalMethods.setCSS(iconStyle, holder.icon, context);
            }
        } else {
            // A recycled holder may have shown an icon item before.
            holder.image.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
        }

        // title
        holder.title.setText(holder.jsonObject.optString("name"));
        // The global H1 style is applied first and the item's title style after it, so the item's
        // style is the later call.
        if (globalViewModel.getCssH1StyleString() != null) {
            globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.title, context);
        }
        if (!titleStyle.equals("")) {
            globalMethods.setCSS(titleStyle, holder.title, context);
        }

        // subtitle / bodytext
        if (holder.jsonObject.has("subtitle") && (holder.jsonObject.optString("collectionview_style").equals("news") || holder.jsonObject.optString("collectionview_style").equals("media"))) {
            // A subtitle is shown only for news and media items that have a subtitle key. Three
            // styles are applied in turn: the global body style, then the item's title style, then
            // its subtitle style.
            holder.subtitle.setText(holder.jsonObject.optString("subtitle"));
            if (globalViewModel.getCssBodyStyleString() != null) {
                globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.subtitle, context);
            }
            if (!titleStyle.equals("")) {
                globalMethods.setCSS(titleStyle, holder.subtitle, context);
            }
            if (!subtitleStyle.equals("")) {
                globalMethods.setCSS(subtitleStyle, holder.subtitle, context);
            }
        }

        // colorize
        if (!colorizeStyle.equals("")) {
            // Media cards colour their text background; all other cards colour the card
            // background.
            if (holder.jsonObject.optString("collectionview_style").equals("media")) {
                globalMethods.setCSS(colorizeStyle, holder.textBackgroundColor, context);
            } else {
                globalMethods.setCSS(colorizeStyle, holder.backgroundColor, context);
            }
        }

        // Items that lead on to another view (a non-empty nextviewtype) skip this whole block, and
        // their right icon is left as it is.
        if (holder.jsonObject.optString("nextviewtype").equals("")) {
            if (holder.jsonObject.optString("collectionview_style").equals("media")) {
                // A recycled holder may have shown the badge for another item.
                holder.updateView.setVisibility(View.GONE);
                try {
                    // Downloaded media: an update badge, an open action on both the tap and the
                    // right icon, and a delete action on long press.
                    if (globalMethods.isFileAlreadyThere(holder.jsonObject.optString("id"))) {
                        String dateLastDownload = globalMethods.getStringFromPreferences("update_" + holder.jsonObject.getString("id"));
                        String dateCurrentVersion = holder.jsonObject.getString("download_date");

                        Log.i("_dateLastDownload update_" + holder.jsonObject.getString("id"), "onBindViewHolder: " + dateLastDownload);
                        Log.i("_dateCurrentVersion", "onBindViewHolder: " + dateCurrentVersion);
                        // The badge appears when the date stored at the last download tap differs
                        // from the item's current download_date. Example: stored "A" with current
                        // "B" shows the badge. An empty stored value never shows it.
                        if (!dateLastDownload.equals(dateCurrentVersion) && !dateLastDownload.equals("")) {
                            holder.updateView.setVisibility(View.VISIBLE);
                        }

                        // A right-angle glyph replaces the download icon, and both the card and
                        // the icon open the file.
                        holder.rightIcon.setText(R.string.ti_angle_right);
                        holder.progressBarDownload.setVisibility(View.GONE);
                        openFileOnClickListener = new OpenFileOnClickListener(holder);
                        holder.rightIcon.setOnClickListener(openFileOnClickListener);
                        holder.myItemView.setOnClickListener(openFileOnClickListener);

                        holder.myItemView.setOnLongClickListener(new DeleteFileOnClickListener(holder));
                    } else {
                        // A tap on a media item that is not downloaded only shows the "download
                        // first" notice, also on a recycled holder that showed a downloaded item;
                        // downloading starts from the right icon.
                        holder.myItemView.setOnClickListener(new AlertDialogOnClickListener(holder));
                        holder.myItemView.setOnLongClickListener(null);
                        Log.i("_ID", "onBindViewHolder: " + holder.jsonObject.optString("id"));
                        Log.i("_HashMapOfDownloadingIDs", "onBindViewHolder: " + globalViewModel.getHashMapOfDownloadingIDs());
                        // The downloading state comes from the shared map of downloading ids, not
                        // from the holder. So a holder rebound while its item is downloading still
                        // shows the cancel icon and the progress bar.
                        if (globalMethods.isFileDownloading(holder.jsonObject.optString("id"))) {
                            holder.rightIcon.setText(R.string.ti_na);
                            holder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(holder));
                            holder.progressBarDownload.setVisibility(View.VISIBLE);
                        } else {
                            holder.rightIcon.setText(R.string.ti_download);
                            holder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(holder));
                            holder.progressBarDownload.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Non-media items without a nextviewtype show no right icon.
                holder.rightIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One card per array entry.
        return jsonGridItemArray.length();
    }

    @Override
    public int getItemViewType(int position) {
        // TYPE_STANDARD is kept for any style not listed below, and for any size that a listed
        // style does not map.
        int viewType = TYPE_STANDARD;

        try {
            // Examples: style "news" with size "full" gives TYPE_NEWS_FULL; style "picture" with
            // size "square" gives TYPE_STANDARD_SQUARE; style "media" gives TYPE_MEDIA_CINEMA
            // whatever its size.
            switch (jsonGridItemArray.getJSONObject(position).optString("collectionview_style")) {
                case "standard":
                case "":
                case "picture":
                    switch (jsonGridItemArray.getJSONObject(position).optString("collectionview_size")) {
                        case "full":
                            viewType = TYPE_STANDARD_FULL;
                            break;
                        case "square":
                            viewType = TYPE_STANDARD_SQUARE;
                            break;
                        case "fullsquare":
                            viewType = TYPE_STANDARD_FULLSQUARE;
                            break;
                    }
                    break;
                case "media":
                    viewType = TYPE_MEDIA_CINEMA;
                    break;
                case "news":
                    // A missing or empty size gives plain TYPE_NEWS. Sizes other than square, full
                    // and fullsquare leave the TYPE_STANDARD default.
                    if (!jsonGridItemArray.getJSONObject(position).has("collectionview_size") || jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("")) {
                        viewType = TYPE_NEWS;
                    } else {
                        if (jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("square")) {
                            viewType = TYPE_NEWS_SQUARE;
                        } else if (jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("full")) {
                            viewType = TYPE_NEWS_FULL;
                        } else if (jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("fullsquare")) {
                            viewType = TYPE_NEWS_FULLSQUARE;
                        }
                    }
                    break;
                case "icon":
                case "product":
                    // "icon" and "product" share the icon layouts. Only an empty or missing size,
                    // or "square", picks an icon type; any other size leaves TYPE_STANDARD.
                    if (!jsonGridItemArray.getJSONObject(position).has("collectionview_size") || jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("")) {
                        viewType = TYPE_ICON;
                    } else {
                        if (jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("square")) {
                            viewType = TYPE_ICON_SQUARE;
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return viewType;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, against the App_Download
     * folder with a trailing separator. Example: "a.pdf" resolves to ".../App_Download/a.pdf" and
     * passes. "../a.pdf" resolves outside the folder and fails. A sibling folder such as
     * "App_Download2/a.pdf" also fails because of the separator. An IOException counts as outside.
     */
    private static boolean isInsideDownloadFolder(String name) {
        File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download");
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return new File(baseDir, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the background download of the holder's item into App_Download and switches the
     * holder to the downloading state. The completion callbacks later switch it to the downloaded
     * state, or rebind everything if the holder has moved on to another item.
     */
    public void download(StaggeredGridHolder downloadCollectionViewHolder) {
        // The item of this download: the holder may show another one by the time it ends.
        final JSONObject jsonObject = downloadCollectionViewHolder.jsonObject;

        // A download_name that resolves outside App_Download stops the download before any state
        // is recorded.
        if (!isInsideDownloadFolder(downloadCollectionViewHolder.jsonObject.optString("download_name"))) {
            Log.w("_download", "invalid download_name: " + downloadCollectionViewHolder.jsonObject.optString("download_name"));
            return;
        }

        // The timestamp serves as the request tag, which AndroidNetworking.cancel uses in
        // DownloadCancelOnClickListener. It is also stored per item id so the cancel listener can
        // look it up.
        downloadCollectionViewHolder.downloadId = System.currentTimeMillis();
        downloadCollectionViewHolders.add(downloadCollectionViewHolder);
        // From here on the item counts as downloading, so binds show the cancel icon until the id
        // is removed on completion, error or cancel.
        globalMethods.addDownloadingIDsToHashMap(downloadCollectionViewHolder.jsonObject.optString("id"), downloadCollectionViewHolder.downloadId);

        AndroidNetworking.download(downloadCollectionViewHolder.jsonObject.optString("download"), Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download", downloadCollectionViewHolder.jsonObject.optString("download_name"))
                .setTag(downloadCollectionViewHolder.downloadId)
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        Log.i("_download", "onProgress: " + bytesDownloaded);
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.i("_download", "onDownloadComplete: ");
                        // The item is recorded as downloaded, and its id leaves the downloading
                        // map, before any unzip step runs.
                        globalMethods.addObjectToDownloadList(jsonObject);
                        globalMethods.removeDownloadingIDsFromHashMap(jsonObject.optString("id"));

                        // Unzip?
                        if (jsonObject.has("download_action")) {
                            if (jsonObject.optString("download_action").equals("unzip")) {
                                // When unzip reports "no_space", the item's file is deleted and a
                                // non-cancelable notice is shown; its OK button only closes it.
                                if (globalMethods.unzip(jsonObject.optString("download_name")).equals("no_space")) {
                                    globalMethods.deleteFile(jsonObject);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                                    builder.setMessage("Nicht genügend Speicherplatz vorhanden.");
                                    builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        }

                        // An identity check: holder.jsonObject is reassigned on each bind, so a
                        // different object means the holder now shows another item.
                        if (downloadCollectionViewHolder.jsonObject != jsonObject) {
                            // The holder was recycled: binding anew shows each item its own state.
                            notifyDataSetChanged();
                            return;
                        }
                        // The holder still shows this item, so it switches in place to the open
                        // and delete actions without a rebind.
                        downloadCollectionViewHolder.rightIcon.setText(R.string.ti_angle_right);

                        openFileOnClickListener = new OpenFileOnClickListener(downloadCollectionViewHolder);
                        downloadCollectionViewHolder.rightIcon.setOnClickListener(openFileOnClickListener);
                        downloadCollectionViewHolder.myItemView.setOnClickListener(openFileOnClickListener);
                        downloadCollectionViewHolder.progressBarDownload.setVisibility(View.GONE);

                        downloadCollectionViewHolder.myItemView.setOnLongClickListener(new DeleteFileOnClickListener(downloadCollectionViewHolder));
                    }

                    @Override
                    public void onError(ANError error) {
                        // The item is no longer downloading: binding anew shows its download icon.
                        globalMethods.removeDownloadingIDsFromHashMap(jsonObject.optString("id"));
                        notifyDataSetChanged();
                    }
                });

        // The holder shows the cancel icon and the progress bar as soon as the request has been
        // started.
        downloadCollectionViewHolder.rightIcon.setText(R.string.ti_na);
        downloadCollectionViewHolder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(downloadCollectionViewHolder));
        downloadCollectionViewHolder.progressBarDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Tap handler for the download icon of a media item that is not downloaded. It does nothing
     * without an internet connection.
     */
    private class DownloadFileOnClickListener implements View.OnClickListener {
        StaggeredGridHolder downloadCollectionViewHolder;

        DownloadFileOnClickListener(StaggeredGridHolder downloadCollectionViewHolder) {
            this.downloadCollectionViewHolder = downloadCollectionViewHolder;
        }

        @Override
        public void onClick(View view) {
            // check internet connection
            if (globalMethods.isConnectedToInternet()) {
                // The holder and this adapter are stored in the view model before the permission
                // check, so they are also set when a permission request is made below.
                globalViewModel.setDownloadViewReloaded(false);
                globalViewModel.setDownloadCollectionViewHolder(downloadCollectionViewHolder);
                globalViewModel.setCurrentStaggeredGridAdapter(StaggeredGridAdapter.this);

                // check permission to access to storage
                if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // store date of last download in prefs
                    try {
                        // Stores the item's download_date under "update_" plus its id (for id
                        // "42", the key "update_42"). onBindViewHolder compares this value with
                        // the item's current download_date to decide on the update badge.
                        globalMethods.storeStringToPreferences("update_" + downloadCollectionViewHolder.jsonObject.getString("id"), downloadCollectionViewHolder.jsonObject.getString("download_date"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs only when write permission to external storage is already granted.
                    // Otherwise a request is made with request code 1 and nothing is downloaded on
                    // this tap.
                    download(downloadCollectionViewHolder);
                } else {
                    // Permission is revoked
                    Log.v("DOWNLOAD", "Permission is revoked");
                    //ask for authorisation
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    /**
     * Tap handler for the cancel icon shown while an item downloads. It finds the running request
     * through the id map, not through the holder's own downloadId.
     */
    public class DownloadCancelOnClickListener implements View.OnClickListener {
        StaggeredGridHolder fHolder;

        DownloadCancelOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view) {
            // The tag is looked up by item id, because a rebound holder's downloadId may belong to
            // another item's request.
            fHolder.downloadId = globalViewModel.getHashMapOfDownloadingIDs().get(fHolder.jsonObject.optString("id"));
            // Only an id other than -1 leads to the cancel. The item is then removed from the
            // download list and from the downloading map before the request is cancelled.
            if (fHolder.downloadId != -1) {
                globalMethods.removeObjectFromDownloadListObject(fHolder.jsonObject);
                globalMethods.removeDownloadingIDsFromHashMap(fHolder.jsonObject.optString("id"));

                // Cancels every request tagged with this id and then returns the holder to the
                // download icon.
                AndroidNetworking.cancel(fHolder.downloadId);
                fHolder.progressBarDownload.setVisibility(View.GONE);
                fHolder.rightIcon.setText(R.string.ti_download);
                fHolder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(fHolder));
            }
        }
    }

    /**
     * Static, so it keeps no link to an adapter instance. It opens a downloaded file in an outside
     * viewer, or opens a zip download as an in-app view.
     */
    public static class OpenFileOnClickListener implements View.OnClickListener {
        StaggeredGridHolder fHolder;

        OpenFileOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view) {
            // Nothing is opened when download_name resolves outside App_Download.
            if (!isInsideDownloadFolder(fHolder.jsonObject.optString("download_name"))) {
                return;
            }
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download/" + fHolder.jsonObject.optString("download_name"));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file is handed out as a content URI through FileProvider, with the authority
            // given here.
            Uri uri = FileProvider.getUriForFile(MainActivity.getMainActivityInstance(), "com.drarorio.android.ehrlichmagic.fileProvider", file);

            // pdf, epub and mp4 set the URI and a MIME type. zip shows a fragment instead of
            // starting an activity.
            switch (fHolder.jsonObject.optString("download_type")) {
                case "pdf":
                    intent.setDataAndType(uri, "application/pdf");
                    break;
                case "epub":
                    intent.setDataAndType(uri, "application/epub+zip");
                    break;
                case "mp4":
                    intent.setDataAndType(uri, "video/*");
                    break;
                case "zip":
                    try {
                        // Copies download_nextviewtype into nextviewtype. Because
                        // holder.jsonObject is the object held in the adapter's array, the added
                        // key stays on the item for later binds.
                        fHolder.jsonObject.put("nextviewtype", fHolder.jsonObject.getString("download_nextviewtype"));
                        globalMethods.showFragment(globalMethods.getFragmentForElement(fHolder.jsonObject), globalMethods.getParentParentID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Every download_type except zip starts the ACTION_VIEW intent.
            if (!fHolder.jsonObject.optString("download_type").equals("zip")) {
                // NO_HISTORY keeps the viewer activity off the back stack. The read-URI grant lets
                // the receiving app read the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                MainActivity.getMainActivityInstance().startActivity(intent);
            }
        }
    }

    /**
     * Long-press handler on a downloaded media card that asks for confirmation before deleting the
     * item's file.
     */
    public class DeleteFileOnClickListener implements View.OnLongClickListener {
        StaggeredGridHolder fHolder;

        DeleteFileOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public boolean onLongClick(View v) {
            // The two choices are shown as list entries; the entry text decides the action.
            final CharSequence[] items = {"Abbrechen", "OK"};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\"" + fHolder.jsonObject.optString("name") + "\" löschen?");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Only the "OK" entry deletes the file; picking the other entry just closes
                    // the dialog.
                    if (items[item].equals("OK")) {
                        globalMethods.deleteFile(fHolder.jsonObject);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            // Returning true consumes the long press, so the card's click listener does not also
            // fire.
            return true;
        }
    }

    /**
     * Tap handler for a media card whose file is not downloaded yet; it only shows a notice.
     */
    public class AlertDialogOnClickListener implements View.OnClickListener {
        StaggeredGridHolder fHolder;

        AlertDialogOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Hinweis");
            builder.setMessage("Bitte erst herunterladen");
            // Not cancelable, so the notice closes only through its OK button, which does nothing
            // else.
            builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
