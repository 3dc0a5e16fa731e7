/*
 * Holds the state that outlives a single view: the image loader and its options, the parsed
 * content and the two CSS blocks read from it, MainActivity's shared views, the current fragment
 * and parent id used for navigation, and the state of downloads. Each member is a plain field with
 * a getter and a setter, with no checks and no change notification. hashMapOfDownloadingIDs has
 * only a getter, and callers change that map in place.
 */
package com.drarorio.android.ehrlichmagic;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * State shared by MainActivity, its views and the grid holders. It is scoped to MainActivity, so
 * every caller gets the same instance through ViewModelProvider(MainActivity).
 */
public class GlobalViewModel extends ViewModel {
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private Fragment currentFragment;
    /**
     * Starts as an empty object and is replaced by MainActivity with the content's layout_config.
     */
    private JSONObject jsonLayoutConfig = new JSONObject();
    /**
     * Empty until MainActivity sets the content's items; CollectionView scans it for the children
     * of an element.
     */
    private JSONArray jsonItems = new JSONArray();
    /**
     * Shown by showFragment and hidden by each view once it has loaded.
     */
    private ProgressBar progressBar;
    /**
     * MainActivity's onBackPressed makes it visible again after each back press.
     */
    private View tabbar;
    private String scannerParameter = "";
    /**
     * When true, MainActivity skips a granted storage permission, since the stored holder belongs
     * to a view built before.
     */
    private boolean downloadViewReloaded;
    /**
     * The holder whose download waits for the storage permission; MainActivity reads its
     * jsonObject when request code 1 is answered.
     */
    private StaggeredGridHolder downloadCollectionViewHolder;
    /**
     * The adapter whose download method MainActivity calls with the stored holder.
     */
    private StaggeredGridAdapter currentStaggeredGridAdapter;
    /**
     * Item id to the tag of its running download; -1 once the download has ended.
     */
    private HashMap<String, Long> hashMapOfDownloadingIDs = new HashMap<>();
    /**
     * "" until showFragment stores the parent id of the shown view.
     */
    private String parentID = "";
    /**
     * Screen width in pixels, read from the display metrics in MainActivity.onCreate.
     */
    private int displayWidth;
    /**
     * Declarations of the first "h1" block in layout_config's css, e.g. "color: red;", in the form
     * setCSS takes.
     */
    private String cssH1StyleString;
    /**
     * Declarations of the first "body" block, looked for in the css after the h1 block is cut out.
     */
    private String cssBodyStyleString;
    private InputMethodManager imm;
    private EditText editTextSearch;

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public DisplayImageOptions getDisplayImageOptions() {
        return displayImageOptions;
    }

    public void setDisplayImageOptions(DisplayImageOptions displayImageOptions) {
        this.displayImageOptions = displayImageOptions;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    public JSONObject getJsonLayoutConfig() {
        return jsonLayoutConfig;
    }

    public void setJsonLayoutConfig(JSONObject jsonLayoutConfig) {
        this.jsonLayoutConfig = jsonLayoutConfig;
    }

    public JSONArray getJsonItems() {
        return jsonItems;
    }

    public void setJsonItems(JSONArray jsonItems) {
        this.jsonItems = jsonItems;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public View getTabbar() {
        return tabbar;
    }

    public void setTabbar(View tabbar) {
        this.tabbar = tabbar;
    }

    public String getScannerParameter() {
        return scannerParameter;
    }

    public void setScannerParameter(String scannerParameter) {
        this.scannerParameter = scannerParameter;
    }

    public boolean isDownloadViewReloaded() {
        return downloadViewReloaded;
    }

    public void setDownloadViewReloaded(boolean downloadViewReloaded) {
        this.downloadViewReloaded = downloadViewReloaded;
    }

    public StaggeredGridHolder getDownloadCollectionViewHolder() {
        return downloadCollectionViewHolder;
    }

    public void setDownloadCollectionViewHolder(StaggeredGridHolder downloadCollectionViewHolder) {
        this.downloadCollectionViewHolder = downloadCollectionViewHolder;
    }

    public StaggeredGridAdapter getCurrentStaggeredGridAdapter() {
        return currentStaggeredGridAdapter;
    }

    public void setCurrentStaggeredGridAdapter(StaggeredGridAdapter currentStaggeredGridAdapter) {
        this.currentStaggeredGridAdapter = currentStaggeredGridAdapter;
    }

    public HashMap<String, Long> getHashMapOfDownloadingIDs() {
        // Returns the live map, so a change made by any caller is seen by all.
        return hashMapOfDownloadingIDs;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public String getCssH1StyleString() {
        return cssH1StyleString;
    }

    public void setCssH1StyleString(String cssH1StyleString) {
        this.cssH1StyleString = cssH1StyleString;
    }

    public String getCssBodyStyleString() {
        return cssBodyStyleString;
    }

    public void setCssBodyStyleString(String cssBodyStyleString) {
        this.cssBodyStyleString = cssBodyStyleString;
    }

    public InputMethodManager getImm() {
        return imm;
    }

    public void setImm(InputMethodManager imm) {
        this.imm = imm;
    }

    public EditText getEditTextSearch() {
        return editTextSearch;
    }

    public void setEditTextSearch(EditText editTextSearch) {
        this.editTextSearch = editTextSearch;
    }
}
