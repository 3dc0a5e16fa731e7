package com.drarorio.android.ehrlichmagic;

import static com.drarorio.android.ehrlichmagic.AppDriver.content;
import static com.drarorio.android.ehrlichmagic.AppDriver.downloads;
import static com.drarorio.android.ehrlichmagic.AppDriver.item;
import static com.drarorio.android.ehrlichmagic.AppDriver.rightIcon;
import static com.drarorio.android.ehrlichmagic.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] PDF = "%PDF-1.4 Anleitung".getBytes(StandardCharsets.UTF_8);
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = AppDriver.start();
        server = AppDriver.serve("/anleitung.pdf", PDF);
        content("6").put("download", AppDriver.url(server, "/anleitung.pdf"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void downloadManual() throws Exception {
        grantStorage();
        item("Anleitung").findViewById(R.id.rightArrow).performClick();
        waitFor(() -> rightIcon("Anleitung").equals(activity.getString(R.string.ti_angle_right)));
    }

    @Test
    public void downloadStoresFileAndShowsOpenIcon() throws Exception {
        grantStorage();
        View item = item("Anleitung");
        item.findViewById(R.id.rightArrow).performClick();
        assertEquals(activity.getString(R.string.ti_na), ((TextView) item.findViewById(R.id.rightArrow)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.progressBarDownload).getVisibility());

        waitFor(() -> rightIcon("Anleitung").equals(activity.getString(R.string.ti_angle_right)));
        assertArrayEquals(PDF, Files.readAllBytes(new File(downloads(), "anleitung.pdf").toPath()));
        assertEquals(View.GONE, item("Anleitung").findViewById(R.id.progressBarDownload).getVisibility());
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = AppDriver.server(exchange -> {
            exchange.sendResponseHeaders(200, 2 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                release.await();
                out.write(new byte[8192]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            content("7").put("download", AppDriver.url(slow, "/trailer.mp4"));
            grantStorage();
            item("Trailer").findViewById(R.id.rightArrow).performClick();
            File file = new File(downloads(), "trailer.mp4");
            waitFor(file::exists);

            item("Trailer").findViewById(R.id.rightArrow).performClick();
            release.countDown();
            waitFor(() -> !file.exists());
            Thread.sleep(100);
            AppDriver.idle();
            assertFalse(file.exists());
            assertEquals(activity.getString(R.string.ti_download), rightIcon("Trailer"));
            assertEquals(View.GONE, item("Trailer").findViewById(R.id.progressBarDownload).getVisibility());
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void openDownloadedPdfStartsViewerThroughFileProvider() throws Exception {
        downloadManual();
        item("Anleitung").findViewById(R.id.rightArrow).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Uri.parse("content://com.drarorio.android.ehrlichmagic.fileProvider/downloads/anleitung.pdf"), intent.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());
    }

    @Test
    public void deleteAfterLongPressShowsDownloadIconAgain() throws Exception {
        downloadManual();
        item("Anleitung").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppDriver.idle();
        assertFalse(new File(downloads(), "anleitung.pdf").exists());
        assertEquals(activity.getString(R.string.ti_download), rightIcon("Anleitung"));
    }

    @Test
    public void tapOnMediaItemNotDownloadedAsksToDownloadFirst() {
        item("Trailer").performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Bitte erst herunterladen", message.getText().toString());
    }

    @Test
    public void changedDownloadDateShowsUpdateBadge() throws Exception {
        downloadManual();
        item("Tricks").performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, item("Anleitung").findViewById(R.id.updateView).getVisibility());

        content("6").put("download_date", "2026-12-24");
        item("Tricks").performClick();
        activity.onBackPressed();
        View tile = item("Anleitung");
        assertEquals(View.VISIBLE, tile.findViewById(R.id.updateView).getVisibility());
        // the same holder bound to the item once it is up to date
        content("6").put("download_date", "2026-11-20");
        AppDriver.bind(tile, 5);
        assertEquals(View.GONE, tile.findViewById(R.id.updateView).getVisibility());
    }

    @Test
    public void downloadEndingOnARecycledTileMarksItsOwnItem() throws Exception {
        content("7").put("download", AppDriver.url(server, "/anleitung.pdf"));
        grantStorage();
        View tile = item("Trailer");
        tile.findViewById(R.id.rightArrow).performClick();
        AppDriver.bind(tile, 5);
        waitFor(() -> new GlobalMethods().isFileAlreadyThere("7"));
        assertFalse(new GlobalMethods().isFileAlreadyThere("6"));
        assertEquals(activity.getString(R.string.ti_download), rightIcon("Anleitung"));
        assertEquals(activity.getString(R.string.ti_angle_right), rightIcon("Trailer"));
    }

    @Test
    public void unzipReportsMissingArchiveLackOfSpaceAndSuccess() throws Exception {
        GlobalMethods globalMethods = new GlobalMethods();
        assertEquals("no_zip_file", globalMethods.unzip("song.zip"));

        downloads().mkdirs();
        Files.write(new File(downloads(), "song.zip").toPath(), AppDriver.zip("conf.xml", "<structure/>", "song.mp4", "video"));
        AppDriver.freeSpace(0);
        assertEquals("no_space", globalMethods.unzip("song.zip"));
        assertFalse(new File(downloads(), "song").exists());

        AppDriver.freeSpace(1000);
        assertEquals("unzipped", globalMethods.unzip("song.zip"));
        assertEquals("video", new String(Files.readAllBytes(new File(downloads(), "song/song.mp4").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadNameOutsideDownloadFolderIsRefused() throws JSONException {
        content("6").put("download_name", "../anleitung.pdf");
        grantStorage();
        item("Anleitung").findViewById(R.id.rightArrow).performClick();
        assertEquals(activity.getString(R.string.ti_download), rightIcon("Anleitung"));
        assertNull(AppDriver.viewModel().getHashMapOfDownloadingIDs().get("6"));
    }

    @Test
    public void httpErrorLeavesNoFile() throws Exception {
        content("6").put("download", AppDriver.url(server, "/missing.pdf"));
        grantStorage();
        item("Anleitung").findViewById(R.id.rightArrow).performClick();
        Thread.sleep(300);
        AppDriver.idle();
        assertFalse(new File(downloads(), "anleitung.pdf").exists());
        assertFalse(new GlobalMethods().isFileAlreadyThere("6"));
        assertEquals(activity.getString(R.string.ti_download), rightIcon("Anleitung"));
    }

    @Test
    public void storagePermissionIsAskedAndDownloadGoesOnOnceGranted() throws Exception {
        item("Anleitung").findViewById(R.id.rightArrow).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.ti_download), rightIcon("Anleitung"));
        assertNull(AppDriver.viewModel().getHashMapOfDownloadingIDs().get("6"));

        grantStorage();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> rightIcon("Anleitung").equals(activity.getString(R.string.ti_angle_right)));
        assertArrayEquals(PDF, Files.readAllBytes(new File(downloads(), "anleitung.pdf").toPath()));
        assertEquals("2026-11-20", new GlobalMethods().getStringFromPreferences("update_6"));
    }
}
