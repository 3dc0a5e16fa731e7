package com.drarorio.android.ehrlichmagic;

import static com.drarorio.android.ehrlichmagic.AppDriver.content;
import static com.drarorio.android.ehrlichmagic.AppDriver.downloads;
import static com.drarorio.android.ehrlichmagic.AppDriver.item;
import static com.drarorio.android.ehrlichmagic.AppDriver.rightIcon;
import static com.drarorio.android.ehrlichmagic.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KaraokeTest {
    private static final String CONF = "<structure>"
            + "<element><name>Leicht</name><css>title { color: #00FF00; }</css></element>"
            + "<element><name>Schwer</name><css>title { color: #FF0000; }</css></element>"
            + "<element><name>Text und Akkorde</name><css>button { color: #0000FF; }</css><document>karaoke/lyrics.pdf</document></element>"
            + "</structure>";
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = AppDriver.start();
        AppDriver.freeSpace(1000);
        server = AppDriver.serve("/karaoke.zip", AppDriver.zip("conf.xml", CONF, "karaoke.mp4", "easy", "karaoke_hard.mp4", "hard", "lyrics.pdf", "%PDF"));
        content("2").put("download", AppDriver.url(server, "/karaoke.zip"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private PrivateKaraokeView downloadAndOpen() throws Exception {
        item("Karaoke").findViewById(R.id.rightArrow).performClick();
        waitFor(() -> rightIcon("Karaoke").equals(activity.getString(R.string.ti_angle_right)));
        item("Karaoke").performClick();
        AppDriver.idle();
        AppDriver.idle();
        return (PrivateKaraokeView) AppDriver.viewModel().getCurrentFragment();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void karaokeShowsEntriesPlaysEasyAndOpensLyrics() throws Exception {
        PrivateKaraokeView karaoke = downloadAndOpen();
        View view = karaoke.getView();
        assertEquals(Arrays.asList("Leicht", "Schwer", "Text und Akkorde"), Arrays.asList(text(view, R.id.easyTextView), text(view, R.id.hardTextView), text(view, R.id.texteAkkorde)));
        assertEquals(Color.GREEN, ((TextView) view.findViewById(R.id.easyTextView)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) view.findViewById(R.id.hardTextView)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) view.findViewById(R.id.texteAkkorde)).getCurrentTextColor());
        assertEquals("Karaoke", text(activity.getWindow().getDecorView(), R.id.headerTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        String easyVideo = new File(downloads(), "karaoke/karaoke.mp4").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(easyVideo), new ShadowMediaPlayer.MediaInfo(60000, 0));
        view.findViewById(R.id.easyVersion).performClick();
        AppDriver.idle();
        assertEquals(DataSource.toDataSource(easyVideo), shadowOf(karaoke.mediaPlayer).getDataSource());
        assertTrue(karaoke.isPlaying());
        assertEquals(View.GONE, view.findViewById(R.id.easyHardButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabbar).getVisibility());

        view.findViewById(R.id.texteAkkorde).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://com.drarorio.android.ehrlichmagic.fileProvider/downloads/karaoke/lyrics.pdf"), intent.getData());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());

        MediaPlayer player = karaoke.mediaPlayer;
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void turningKeepsKaraokeWithItsEntries() throws Exception {
        downloadAndOpen();
        // recreate() waits for the new window's first frame: frames come by themselves again
        ShadowChoreographer.setPaused(false);
        AppDriver.idle();
        AppDriver.controller.recreate();
        Fragment current = AppDriver.viewModel().getCurrentFragment();
        assertEquals(PrivateKaraokeView.class, current.getClass());
        assertEquals("Schwer", text(current.getView(), R.id.hardTextView));
    }

    @Test
    public void leavingBeforePlayingThrowsNothing() throws Exception {
        downloadAndOpen().surfaceDestroyed(null);
    }

    @Test
    public void missingConfIsUnzippedAgainFromTheArchive() throws Exception {
        // without download_action the archive stays packed after the download
        content("2").remove("download_action");
        PrivateKaraokeView karaoke = downloadAndOpen();
        assertTrue(new File(downloads(), "karaoke/conf.xml").isFile());
        assertEquals("Leicht", text(karaoke.getView(), R.id.easyTextView));
        assertEquals("Schwer", text(karaoke.getView(), R.id.hardTextView));
    }

    @Test
    public void missingConfAndArchiveShowsMessageAndGoesBack() throws Exception {
        content("2").remove("download_action");
        item("Karaoke").findViewById(R.id.rightArrow).performClick();
        waitFor(() -> rightIcon("Karaoke").equals(activity.getString(R.string.ti_angle_right)));
        new File(downloads(), "karaoke.zip").delete();
        item("Karaoke").performClick();
        AppDriver.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nicht genügend Speicherplatz vorhanden.", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(CollectionView.class, AppDriver.viewModel().getCurrentFragment().getClass());
        assertEquals("Zauberkasten", text(activity.getWindow().getDecorView(), R.id.headerTitle));
    }

    @Test
    public void setHighLightedTextColoursTheWordAtIndexAndIgnoresMinusOne() {
        TextView textView = new TextView(activity);
        textView.setText("eins zwei drei");
        PrivateKaraokeView karaoke = new PrivateKaraokeView();
        karaoke.setHighLightedText("zwei", Color.RED, 5, textView);
        Spanned text = (Spanned) textView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals(5, text.getSpanStart(spans[0]));
        assertEquals(9, text.getSpanEnd(spans[0]));

        karaoke.setHighLightedText("vier", Color.RED, -1, textView);
        assertEquals(1, ((Spanned) textView.getText()).getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }
}
