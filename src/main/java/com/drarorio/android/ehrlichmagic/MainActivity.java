package com.drarorio.android.ehrlichmagic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Start of the app: sets up the shared GlobalViewModel from the content file in the assets and
 * shows the content's first element, the grid of the top-level items.
 */
public class MainActivity extends AppCompatActivity {
    private static MainActivity mainActivityInstance;
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods = new GlobalMethods();

    public static MainActivity getMainActivityInstance() {
        return mainActivityInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: fragments restored in super.onCreate look the instance up in their
        // constructors.
        mainActivityInstance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        globalViewModel = new ViewModelProvider(this).get(GlobalViewModel.class);
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        globalViewModel.setImageLoader(imageLoader);
        globalViewModel.setDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).build());
        globalViewModel.setDisplayWidth(getResources().getDisplayMetrics().widthPixels);
        globalViewModel.setImm((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        globalViewModel.setProgressBar(findViewById(R.id.progressBar));
        globalViewModel.setTabbar(findViewById(R.id.tabbar));
        globalViewModel.setEditTextSearch(findViewById(R.id.editTextSearch));

        JSONObject jsonContent;
        try (InputStream inputStream = getAssets().open("content.json")) {
            String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            // Download and thumb addresses name the file server by "{download_server}".
            text = text.replace("{download_server}", new JSONObject(text).getString("download_server"));
            jsonContent = new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("content.json can't be read", e);
        }
        JSONObject jsonLayoutConfig = jsonContent.optJSONObject("layout_config");
        globalViewModel.setJsonLayoutConfig(jsonLayoutConfig);
        globalViewModel.setJsonItems(jsonContent.optJSONArray("items"));
        String[] stringArray = globalMethods.getCSSString("h1", jsonLayoutConfig.optString("css"));
        globalViewModel.setCssH1StyleString(stringArray[0]);
        globalViewModel.setCssBodyStyleString(globalMethods.getCSSString("body", stringArray[1])[0]);

        // Back stack changes bring another view to the front; it becomes the current one.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> globalViewModel.setCurrentFragment(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)));
        if (savedInstanceState == null) {
            globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getJsonItems().optJSONObject(0)), "");
        } else {
            // Recreated, e.g. turned while the karaoke view is open: the view is a restored copy.
            globalViewModel.setCurrentFragment(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The karaoke player hides the tab bar while it plays.
        globalViewModel.getTabbar().setVisibility(View.VISIBLE);
    }

    /**
     * Request code 1 is used for the storage permission of a download and for the camera of the
     * scanner and the reverse-video view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1 || permissions.length == 0) {
            return;
        }
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Goes on with the download stored by the download listener, unless its view has been
            // built again since and the stored holder is gone.
            if (granted && !globalViewModel.isDownloadViewReloaded()) {
                StaggeredGridHolder holder = globalViewModel.getDownloadCollectionViewHolder();
                globalMethods.storeStringToPreferences("update_" + holder.jsonObject.optString("id"), holder.jsonObject.optString("download_date"));
                globalViewModel.getCurrentStaggeredGridAdapter().download(holder);
            }
        } else if (permissions[0].equals(Manifest.permission.CAMERA) && !granted) {
            Fragment currentFragment = globalViewModel.getCurrentFragment();
            if (currentFragment instanceof PrivateReverseVideoView) {
                ((PrivateReverseVideoView) currentFragment).permissionDenied = true;
            }
        }
    }
}
