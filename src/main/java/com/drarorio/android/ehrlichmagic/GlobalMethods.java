/*
 * Groups the helpers the views share: reading and applying a small CSS subset, swapping views in
 * MainActivity's container, unpacking and deleting downloads in App_Download on external storage,
 * and keeping the list of downloaded items. The download list is a JSON array of item objects,
 * kept as a string under download_list in the app's private SharedPreferences. Each change reads
 * the list, edits it by id and writes it back. Running downloads are tracked apart from it, in the
 * view model's id-to-tag map, where -1 marks an ended one. Navigation, view-model and preference
 * helpers reach MainActivity through its static instance.
 */
package com.drarorio.android.ehrlichmagic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers shared by the views: CSS, navigation, the download bookkeeping and the preferences. The
 * view model and the activity are looked up on each call, so an instance can be built before
 * MainActivity exists.
 */
public class GlobalMethods {
    /**
     * Preference key of the JSON array of downloaded item objects.
     */
    private static final String DOWNLOAD_LIST = "download_list";

    private GlobalViewModel getGlobalViewModel() {
        return new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    }

    private String getDownloadFolder() {
        // The folder that unzip measures with StatFs and that deleteFile removes files from.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download";
    }

    /**
     * Returns the declarations of the first block whose selector contains name, e.g. "color: red;"
     * for "title" in "title { color: red; }", at [0], and the CSS without that block at [1]. The
     * name is found anywhere, so "title" also matches "subtitle { ... }". No match gives "" and the
     * CSS unchanged.
     */
    public String[] getCSSString(String name, String css) {
        // Example: css "h1 { color: red; } body { x: y; }" with name "h1" gives start 0, open 3,
        // close 17, so [0] is "color: red;" and [1] is " body { x: y; }", where MainActivity then
        // looks for body.
        int start = css.indexOf(name);
        // When start is -1 the search runs from index 0, but the check below still returns the
        // no-match result.
        int open = css.indexOf("{", start);
        int close = css.indexOf("}", open);
        if (start == -1 || open == -1 || close == -1) {
            return new String[]{"", css};
        }
        // Cuts from the name up to and including the closing brace, so text before the selector is
        // kept.
        return new String[]{css.substring(open + 1, close).trim(), css.substring(0, start) + css.substring(close + 1)};
    }

    /**
     * Applies "color", "background-color" and "font-size" (in px, shown as dp) declarations. Text
     * properties are only applied to a TextView; other properties are ignored.
     */
    public void setCSS(String style, View view, Context context) {
        // Example: "color: #ff0000; font-size: 18px;" sets the text colour, then a size of 18 dp;
        // the empty piece after the last ";" has no colon and is skipped.
        for (String declaration : style.split(";")) {
            // The limit of 2 keeps any further colons inside the value.
            String[] pair = declaration.split(":", 2);
            if (pair.length < 2) {
                continue;
            }
            String value = pair[1].trim();
            switch (pair[0].trim()) {
                case "background-color":
                    // Color.parseColor throws IllegalArgumentException on a value it can't read,
                    // and nothing here catches it.
                    view.setBackgroundColor(Color.parseColor(value));
                    break;
                case "color":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.parseColor(value));
                    }
                    break;
                case "font-size":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value.replace("px", "")));
                    }
                    break;
            }
        }
    }

    /**
     * Sets the header title; the right text button is only shown when it has a text.
     */
    public void setHeaderTitleAndButton(String title, String textButtonRight) {
        TextView headerTitle = MainActivity.getMainActivityInstance().findViewById(R.id.headerTitle);
        TextView headerButtonRight = MainActivity.getMainActivityInstance().findViewById(R.id.headerButtonRight);
        headerTitle.setText(title);
        headerButtonRight.setText(textButtonRight);
        // GONE rather than INVISIBLE, so a hidden button takes no room in the header.
        headerButtonRight.setVisibility(textButtonRight == null || textButtonRight.equals("") ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the fragment in MainActivity's container. Every view after the first goes on the back
     * stack, so back returns to the view before. The progress bar shows until the view has loaded.
     */
    public void showFragment(Fragment fragment, String parentId) {
        GlobalViewModel globalViewModel = getGlobalViewModel();
        FragmentTransaction transaction = MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragment);
        // The first view is shown while no fragment is current, so it isn't put on the back stack.
        if (globalViewModel.getCurrentFragment() != null) {
            transaction.addToBackStack(null);
        }
        // commit is asynchronous, so the fragment's view is built later on the main looper.
        transaction.commit();
        // Stays visible until the new view hides it, as CollectionView does at the end of
        // onViewCreated.
        globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
        globalViewModel.setCurrentFragment(fragment);
        // Read back by getParentParentID.
        globalViewModel.setParentID(parentId);
    }

    /**
     * Returns the parentId passed to the latest showFragment; "" before the first call and for the
     * first view.
     */
    public String getParentParentID() {
        return getGlobalViewModel().getParentID();
    }

    /**
     * Maps the element's nextviewtype to its view. Any other type shows the element's children.
     */
    public Fragment getFragmentForElement(JSONObject jsonElement) {
        Fragment fragment;
        // A missing nextviewtype reads as "" and falls to the default grid.
        switch (jsonElement.optString("nextviewtype")) {
            case "private_karaoke_view":
                fragment = new PrivateKaraokeView();
                break;
            case "private_reverse_video_view":
                fragment = new PrivateReverseVideoView();
                break;
            default:
                fragment = new CollectionView();
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("header_title", jsonElement.optString("name"));
        // An empty text, so setHeaderTitleAndButton hides the right button.
        bundle.putString("header_textbutton_right", "");
        bundle.putString("download_name", jsonElement.optString("download_name"));
        bundle.putString("download_type", jsonElement.optString("download_type"));
        // The whole element as a string; CollectionView parses it again to read its id.
        bundle.putString("jsonElement", jsonElement.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The folder that PrivateKaraokeView reads: the name without "zip" and without dots, e.g.
     * "song.zip" gives App_Download/song.
     */
    private File getUnzipFolder(String downloadName) {
        // Every "zip" is removed, not only the extension: "zipper.zip" gives "per".
        return new File(getDownloadFolder() + "/" + downloadName.replace("zip", "").replace(".", ""));
    }

    /**
     * Unpacks App_Download/downloadName into its unzip folder.
     */
    public String unzip(String downloadName) {
        // Returns "unzipped", "no_space" or "no_zip_file".
        File zip = new File(getDownloadFolder() + "/" + downloadName);
        if (!zip.isFile()) {
            return "no_zip_file";
        }
        File folder = getUnzipFolder(downloadName);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // First pass: adds up the uncompressed sizes of all entries.
            long size = 0;
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                size += entries.nextElement().getSize();
            }
            // The whole archive is checked before any file is written, so a "no_space" result
            // leaves the folder untouched.
            if (size > new StatFs(getDownloadFolder()).getAvailableBytes()) {
                return "no_space";
            }
            // Second pass writes each entry below the unzip folder, keeping its path inside the
            // archive.
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for each file, since an archive need not list its
                // directories as entries.
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    // Copies in 8 KiB chunks until read returns -1.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure is reported like a missing archive; files written before it
            // stay on disk.
            return "no_zip_file";
        }
        return "unzipped";
    }

    /**
     * Removes the download, its unzipped folder and its download-list entry, then shows the current
     * view again so that its items are bound anew.
     */
    public void deleteFile(JSONObject jsonObject) {
        String downloadName = jsonObject.optString("download_name");
        // The result of delete is ignored, so a file already gone isn't an error.
        new File(getDownloadFolder() + "/" + downloadName).delete();
        // Only zip downloads have an unzip folder.
        if (jsonObject.optString("download_type").equals("zip")) {
            File folder = getUnzipFolder(downloadName);
            PrivateReverseVideoView.deleteDirAndContents(folder);
            // File.delete only removes an empty directory, so the contents go first.
            folder.delete();
        }
        removeObjectFromDownloadListObject(jsonObject);

        Fragment currentFragment = getGlobalViewModel().getCurrentFragment();
        // Detaching and attaching rebuilds the current fragment's view; this needs a current
        // fragment set by showFragment.
        MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction().detach(currentFragment).attach(currentFragment).commit();
    }

    public boolean isFileAlreadyThere(String id) {
        // Checks the stored download list by id, not the disk.
        return indexInDownloadList(getDownloadList(), id) != -1;
    }

    public boolean isFileDownloading(String id) {
        Long downloadId = getGlobalViewModel().getHashMapOfDownloadingIDs().get(id);
        // null means no download was started for the id; -1 means it has ended.
        return downloadId != null && downloadId != -1;
    }

    public void addDownloadingIDsToHashMap(String id, long downloadId) {
        getGlobalViewModel().getHashMapOfDownloadingIDs().put(id, downloadId);
    }

    public void removeDownloadingIDsFromHashMap(String id) {
        // Keeps the key with -1 instead of removing it, which isFileDownloading reads as not
        // downloading.
        getGlobalViewModel().getHashMapOfDownloadingIDs().put(id, -1L);
    }

    public void addObjectToDownloadList(JSONObject jsonObject) {
        JSONArray downloadList = getDownloadList();
        // An id already in the list is ignored, so adding twice stores one entry.
        if (indexInDownloadList(downloadList, jsonObject.optString("id")) == -1) {
            downloadList.put(jsonObject);
            storeStringToPreferences(DOWNLOAD_LIST, downloadList.toString());
        }
    }

    public void removeObjectFromDownloadListObject(JSONObject jsonObject) {
        JSONArray downloadList = getDownloadList();
        int index = indexInDownloadList(downloadList, jsonObject.optString("id"));
        if (index != -1) {
            // Removes only the first entry with that id; later entries shift down by one.
            downloadList.remove(index);
            storeStringToPreferences(DOWNLOAD_LIST, downloadList.toString());
        }
    }

    private JSONArray getDownloadList() {
        try {
            String downloadList = getStringFromPreferences(DOWNLOAD_LIST);
            // A missing key reads as "", which becomes an empty array.
            return new JSONArray(downloadList.equals("") ? "[]" : downloadList);
        } catch (JSONException e) {
            e.printStackTrace();
            // A stored list that can't be parsed counts as empty, and the next add writes over it.
            return new JSONArray();
        }
    }

    private int indexInDownloadList(JSONArray downloadList, String id) {
        for (int i = 0; i < downloadList.length(); i++) {
            // Returns the index of the first entry whose id matches.
            if (downloadList.optJSONObject(i).optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private SharedPreferences getPreferences() {
        // A file named after the package, in MODE_PRIVATE.
        return MainActivity.getMainActivityInstance().getSharedPreferences(MainActivity.getMainActivityInstance().getPackageName(), Context.MODE_PRIVATE);
    }

    public void storeStringToPreferences(String key, String value) {
        // apply writes to disk in the background, while later reads already see the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public String getStringFromPreferences(String key) {
        // "" for a key never stored.
        return getPreferences().getString(key, "");
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getMainActivityInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
