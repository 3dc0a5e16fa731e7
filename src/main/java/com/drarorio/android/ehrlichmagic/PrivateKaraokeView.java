/*
 * Plays one downloaded karaoke item. It reads the item's conf.xml from the App_Download folder
 * into a JSON array and fills three choices from its first three entries: an easy video, a hard
 * video and a lyrics-with-chords PDF. Tapping a video choice starts a MediaPlayer on the surface
 * view. The fragment itself is the MediaPlayerControl behind the MediaController, so the
 * controller's buttons act on whatever player is in the mediaPlayer field at that moment. While
 * the video plays, a Handler loop colors the current word of tv_subtitle red and the previous word
 * white, using the parallel word and timestamp lists. If conf.xml cannot be read, the download is
 * unzipped again.
 */
package com.drarorio.android.ehrlichmagic;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrivateKaraokeView extends Fragment implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
    /**
     * Scoped to MainActivity's instance rather than to this fragment. It supplies the image
     * loader, the layout config, the progress bar, the tab bar and the current fragment.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods = new GlobalMethods();
    private String headerTitle;
    private String headerTextButtonRight;
    /**
     * Parsed from the "jsonElement" argument and stays null if that string is not valid JSON. It
     * is only handed to deleteFile when unzipping reports no_space.
     */
    private JSONObject jsonElement;
    LinearLayout easyHardButton;
    ImageView easyImage;
    TextView easyTextView;
    ImageView hardImage;
    TextView hardTextView;
    TextView texteAkkorde;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    SurfaceView playerSurfaceView;
    /**
     * The download name with the type and every dot removed, used both as the folder name and as
     * the video base name. pathNameFull keeps the full name for unzip.
     */
    private String pathName;
    private String pathNameFull;
    /**
     * Runs both the posted controller show and the highlight loop. releaseMediaPlayer clears it.
     */
    private Handler handler = new Handler();

    /**
     * The two lists are parallel: entry i is a word and the playback position in milliseconds from
     * which that word counts as current. They are compared with getCurrentPosition, which reports
     * milliseconds.
     */
    ArrayList<String> highlightedWords = new ArrayList<String>();
    ArrayList<Long> highlightedTimestamps = new ArrayList<Long>();
    TextView tv_subtitle;
    String subtitle = "";
    /**
     * Search cursors into the subtitle text. Each search starts after the previous match, so a
     * word that occurs more than once is found in order.
     */
    int indexOfHighlightedWord = 0;
    int indexOfUnhighlightedWord = 0;
    MediaController mcontroller;
    private int repetitions = 0;
    private OrientationEventListener myOrientationEventListener;

    public PrivateKaraokeView() {
        // The view model comes from MainActivity's static instance, so state stored in it is
        // shared with that activity instead of living only as long as this fragment.
        globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    }

    /**
     * getArguments must be non-null and carry header_title, header_textbutton_right,
     * download_name, download_type and jsonElement. A missing bundle throws NullPointerException
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the screen rotate freely while the video screen is shown; onPause sets portrait
        // back.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        Bundle bundle = this.getArguments();
        headerTitle = bundle.getString("header_title");
        headerTextButtonRight = bundle.getString("header_textbutton_right");
        pathNameFull = bundle.getString("download_name");
        pathName = pathNameFull;
        // Example: download_name "song.zip" with download_type "zip" becomes "song." and then
        // "song". replace removes every occurrence of the type string, including any inside the
        // name.
        pathName = pathName.replace(bundle.getString("download_type"), "");
        pathName = pathName.replace(".", "");
        try {
            jsonElement = new JSONObject(bundle.getString("jsonElement"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.private_karaoke_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getView() != null) {
            playerSurfaceView = getView().findViewById(R.id.playersurface);
            tv_subtitle = getView().findViewById(R.id.tv_subtitle);
            surfaceHolder = playerSurfaceView.getHolder();
            // Surface events come to this fragment, but only surfaceDestroyed acts on them.
            surfaceHolder.addCallback(PrivateKaraokeView.this);
            mcontroller = new MediaController(getContext());
            mcontroller.setMediaPlayer(this);
            // Anchoring to the surface places the controller bar over the video.
            mcontroller.setAnchorView(playerSurfaceView);
            mcontroller.setEnabled(true);

            playerSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent arg1) {
                    mcontroller.show();
                    // Returning false leaves the touch unconsumed; every touch shows the
                    // controller again.
                    return false;
                }
            });

            final JSONArray jsonArrayConf = new JSONArray();
            // Any read, parse or JSON failure in this block jumps to the catch that unzips the
            // download again, so none of the choices are wired up in that case.
            try {
                // First read all data from file conf.xml that needs to be shown
                byte[] encoded = Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download/" + pathName + "/conf.xml"));
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                String myXmlString = new String(encoded, StandardCharsets.UTF_8);
                xpp.setInput(new StringReader(myXmlString));
                int eventType = xpp.getEventType();
                JSONObject el = null;
                // Each element start tag creates a new JSONObject. Every other start tag except
                // structure becomes a key holding its text. The element end tag appends the
                // object. Example: an element with name Easy and css x gives
                // {"name":"Easy","css":"x"}. nextText moves the parser onto the child's end tag,
                // so the switch only ever sees element end tags. A child tag before the first
                // element makes requireNonNull throw NullPointerException, which the multi-catch
                // below does not list.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text events, but tag is only compared inside the
                    // START_TAG and END_TAG cases.
                    String tag = xpp.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tag.equals("element")) {
                                el = new JSONObject();
                            } else if (!tag.equals("structure")) {
                                Objects.requireNonNull(el).put(tag, xpp.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (tag.equals("element")) {
                                jsonArrayConf.put(el);
                            }
                            break;
                    }
                    eventType = xpp.next();
                }

                /*
                    Overview with the different alternatives: easy, hard and the lyrics with chords
                 */
                easyHardButton = view.findViewById(R.id.easyHardButton);
                // Entries 0, 1 and 2 of the array feed the easy, hard and lyrics choices. A
                // missing entry throws JSONException, which each block catches on its own, so the
                // remaining setup still runs.
                easyImage = view.findViewById(R.id.easyImage);
                try {
                    globalViewModel.getImageLoader().displayImage("assets://easy.png", easyImage, globalViewModel.getDisplayImageOptions());

                    easyTextView = view.findViewById(R.id.easyTextView);
                    easyTextView.setText(jsonArrayConf.getJSONObject(0).optString("name"));

                    // getCSSString returns an array, and only its first string is applied as the
                    // style of the text view.
                    String switchCSS = globalMethods.getCSSString("title", jsonArrayConf.getJSONObject(0).optString("css"))[0];
                    globalMethods.setCSS(switchCSS, easyTextView, getContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RelativeLayout easyEL = view.findViewById(R.id.easyVersion);
                // The suffix picks the video file: "" plays pathName.mp4, and "_hard" plays
                // pathName_hard.mp4. For example, pathName "song" gives
                // App_Download/song/song_hard.mp4.
                easyEL.setOnClickListener(new StartMediaPlayerClickListener(""));

                hardImage = view.findViewById(R.id.hardImage);
                try {
                    globalViewModel.getImageLoader().displayImage("assets://hard.png", hardImage, globalViewModel.getDisplayImageOptions());

                    hardTextView = view.findViewById(R.id.hardTextView);
                    hardTextView.setText(jsonArrayConf.getJSONObject(1).optString("name"));

                    String switchCSS = globalMethods.getCSSString("title", jsonArrayConf.getJSONObject(1).optString("css"))[0];
                    globalMethods.setCSS(switchCSS, hardTextView, getContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RelativeLayout hardEL = view.findViewById(R.id.hardVersion);
                hardEL.setOnClickListener(new StartMediaPlayerClickListener("_hard"));

                texteAkkorde = view.findViewById(R.id.texteAkkorde);
                try {
                    texteAkkorde.setText(jsonArrayConf.getJSONObject(2).optString("name"));

                    String switchCSS = globalMethods.getCSSString("button", jsonArrayConf.getJSONObject(2).optString("css"))[0];
                    globalMethods.setCSS(switchCSS, texteAkkorde, getContext());

                    texteAkkorde.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            File file = null;
                            try {
                                // The document path is relative to App_Download. A JSONException
                                // here only prints the stack trace and leaves file null.
                                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download/" + jsonArrayConf.getJSONObject(2).optString("document"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The authority has to match a FileProvider declared for the app whose
                            // paths cover this file; otherwise getUriForFile throws
                            // IllegalArgumentException.
                            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.getMainActivityInstance(), "com.drarorio.android.ehrlichmagic.fileProvider", file), "application/pdf");
                            // setFlags replaces all flags, so it must come before addFlags. In
                            // the other order NO_HISTORY or the read grant would be lost.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            MainActivity.getMainActivityInstance().startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (XmlPullParserException | JSONException | IOException e) {
                e.printStackTrace();
                /*
                    conf.xml could not be read, so the download is unzipped again.
                 */
                String unzipError = globalMethods.unzip(pathNameFull);
                // "no_zip_file": an alert whose OK button navigates back from this screen.
                if (unzipError.equals("no_zip_file")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                    alertDialogBuilder.setMessage("Nicht gen\u00FCgend Speicherplatz vorhanden.");
                    alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.getMainActivityInstance().onBackPressed();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else if (unzipError.equals("no_space")) {
                    // "no_space": the download described by jsonElement is deleted, and an alert
                    // is shown whose OK button does nothing more.
                    globalMethods.deleteFile(jsonElement);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                    alertDialogBuilder.setMessage("Nicht gen\u00FCgend Speicherplatz vorhanden.");
                    alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Any other status: detaching and reattaching the current fragment rebuilds
                    // its view, so onViewCreated reads conf.xml again from the fresh unzip.
                    MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction().detach(globalViewModel.getCurrentFragment()).attach(globalViewModel.getCurrentFragment()).commit();

                }
            }
            // This runs after success and after failure alike, so the logged array may be empty.
            Log.i("_jsonArrayConf", "onSuccess: " + jsonArrayConf);
            String backgroundColorStr = globalViewModel.getJsonLayoutConfig().optString("background_color");
            if (!backgroundColorStr.equals("")) {
                // substring keeps the first seven characters, "#RRGGBB". Example: "#336699FF"
                // becomes "#336699". A value shorter than seven characters throws
                // StringIndexOutOfBoundsException.
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
            }
            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);
            // The shared progress bar is hidden even when conf.xml failed to load.
            globalViewModel.getProgressBar().setVisibility(View.GONE);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores portrait when leaving, undoing the full-sensor setting from onCreateView.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hide the controller first, since it calls back into this fragment, which is about to
        // drop its player.
        mcontroller.hide();
        releaseMediaPlayer();
    }

    /**
     * Releases the player with what acts on it: the highlight loop, the posted controller call and
     * the orientation listener.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // removeCallbacksAndMessages(null) drops every pending runnable, so neither the
            // highlight loop nor the posted show runs against a released player. With no player,
            // the handler and the listener are left as they are.
            handler.removeCallbacksAndMessages(null);
            if (myOrientationEventListener != null) {
                myOrientationEventListener.disable();
            }
            mediaPlayer.release();
            // null stands for "no player", which the click listener and surfaceDestroyed check.
            mediaPlayer = null;
        }
    }

    /*
        Starts the video of the easy or the hard version
     */
    public class StartMediaPlayerClickListener implements View.OnClickListener {
        /**
         * Appended to pathName to form the video file name.
         */
        String mySuffix;

        StartMediaPlayerClickListener(String mySuffix) {
            this.mySuffix = mySuffix;
        }

        @Override
        public void onClick(View v) {
            // Every click releases the player before and creates a new one in the field, and the
            // control methods below act on that player.
            releaseMediaPlayer();
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDisplay(surfaceHolder);
                // All media is read from external storage under App_Download/pathName.
                mediaPlayer.setDataSource(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download/" + pathName + "/" + pathName + mySuffix + ".mp4");
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Posted rather than called directly, so the controller is shown on the
                        // handler's thread after setup finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mcontroller.show();
                            }
                        });
                        // start must come before startPlayProgressUpdater: the updater only
                        // schedules itself while isPlaying is true.
                        easyHardButton.setVisibility(View.GONE);
                        setVideoSize(mp);
                        mp.start();
                        startPlayProgressUpdater(mp);
                        globalViewModel.getTabbar().setVisibility(View.GONE);
                        // react to orientation change
                        myOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                            @Override
                            public void onOrientationChanged(int arg0) {
                                setVideoSize(mp);
                            }
                        };
                        // Each prepared video gets a new listener that resizes the surface on
                        // every angle change. The previous listener was disabled by
                        // releaseMediaPlayer at the start of the click.
                        if (myOrientationEventListener.canDetectOrientation()) {
                            myOrientationEventListener.enable();
                        } else {
                            myOrientationEventListener.disable();
                        }
                    }
                });
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
                // prepare blocks until the file is ready. Any failure, such as a missing mp4, is
                // only logged, so onPrepared does not run and the choices stay visible.
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.i("_ignored", "onClick: " + e.getMessage());
            }
        }
    }

    /**
     * Fits the surface to the screen while keeping the video's aspect ratio, then narrows it in
     * landscape.
     */
    private void setVideoSize(MediaPlayer mp) {
        float aspectRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        // get screen resolution
        int screenResolutionWidth = MainActivity.getMainActivityInstance().getWindowManager().getDefaultDisplay().getWidth();
        // Uses the window's full display size, not the fragment's own bounds.
        int screenResolutionHeight = MainActivity.getMainActivityInstance().getWindowManager().getDefaultDisplay().getHeight();
        // calculate suitable height and width of the videoview
        float widthCalculation = screenResolutionWidth / aspectRatio;
        float heightCalculation = screenResolutionHeight * aspectRatio;
        ViewGroup.LayoutParams layout = playerSurfaceView.getLayoutParams();
        // A video that is wider than the screen gets the full width; otherwise it gets the full
        // height. Example: 1280x720 (1.778) on a 1080x1920 portrait screen (0.5625) gives
        // 1080x607. A 4:3 video on 1920x1080 gives 1440x1080.
        if (aspectRatio > (float) screenResolutionWidth / screenResolutionHeight) {
            layout.width = screenResolutionWidth;
            layout.height = (int) widthCalculation;
        } else {
            layout.width = (int) heightCalculation;
            layout.height = screenResolutionHeight;
        }
        int orientation = MainActivity.getMainActivityInstance().getResources().getConfiguration().orientation;
        // Example: a 1920x1080 screen first gives 1920x1080, then 1620 wide and 911 high after
        // subtracting 300 and recomputing the height.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The orientation is read from the activity's current configuration at the moment the
            // listener fires.
            Log.i("_landscape", "setVideoSize: " + orientation);
            layout.width -= 300;
            layout.height = (int) (layout.width / aspectRatio);
        }
        playerSurfaceView.setLayoutParams(layout);
    }

    // Returns the index of the first timed text track, or -1 if there is none
    private int findTrackIndexFor(MediaPlayer.TrackInfo[] trackInfos) {
        for (int i = 0; i < trackInfos.length; i++) {
            if (trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Only stops playback; the player object stays in the field until releaseMediaPlayer.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    // Implement MediaController
    @Override
    public void start() {
        // The highlight loop stops rescheduling once playback pauses, so resuming has to start it
        // again. These control methods act on the mediaPlayer field, which is null until a video
        // choice is tapped and again after release.
        mediaPlayer.start();
        startPlayProgressUpdater(mediaPlayer);
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * A constant 0, so the controller shows no buffered section.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * With pause and both seek directions reported as possible, the controller offers all three
     * buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /*
        Highlights the word belonging to the current playback position and resets the previous one,
        then schedules itself again while the player is playing
     */
    public void startPlayProgressUpdater(MediaPlayer mp) {
        // postDelayed with 0 reschedules the run on the next turn of the handler, and the loop
        // ends on the first run after playback stops. Each run scans the timestamps for the first
        // i whose time has passed while the next one has not yet come. Example: timestamps 0, 500,
        // 900 at position 600 skip i=0 (500 is before 600) and stop at i=1, coloring word 1 red
        // and word 0 white.
        if (mp.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    for (int i = 0; i <= highlightedTimestamps.size(); i++) {
                        if (i < highlightedTimestamps.size() && highlightedTimestamps.get(i) <= mp.getCurrentPosition()) {
                            if (i > 0) {
                                // The search starts one character past the end of the previous
                                // word at the cursor, so the same word earlier in the text is
                                // skipped.
                                indexOfHighlightedWord = tv_subtitle.getText().toString().indexOf(highlightedWords.get(i), indexOfHighlightedWord + highlightedWords.get(i - 1).length() + 1);
                            } else {
                                indexOfHighlightedWord = tv_subtitle.getText().toString().indexOf(highlightedWords.get(i), indexOfHighlightedWord);
                            }
                            Log.i("_indexOfHighlightedWord", "run: " + indexOfHighlightedWord);
                            // When the position is past the last timestamp, the else branch colors
                            // the last word red and the word before it white.
                            if (i + 1 < highlightedTimestamps.size()) {
                                if (mp.getCurrentPosition() <= highlightedTimestamps.get(i + 1)) {
                                    setHighLightedText(highlightedWords.get(i), Color.RED, indexOfHighlightedWord, tv_subtitle);

                                    if (i > 0) {
                                        if (i > 1) {
                                            indexOfUnhighlightedWord = tv_subtitle.getText().toString().indexOf(highlightedWords.get(i - 1), indexOfUnhighlightedWord + highlightedWords.get(i - 2).length());
                                        } else {
                                            indexOfUnhighlightedWord = tv_subtitle.getText().toString().indexOf(highlightedWords.get(i - 1), indexOfUnhighlightedWord);
                                        }
                                        setHighLightedText(highlightedWords.get(i - 1), Color.WHITE, indexOfUnhighlightedWord, tv_subtitle);
                                    }
                                    break;
                                }
                            } else {
                                setHighLightedText(highlightedWords.get(i), Color.RED, indexOfHighlightedWord, tv_subtitle);
                                indexOfUnhighlightedWord = tv_subtitle.getText().toString().indexOf(highlightedWords.get(i - 1), indexOfUnhighlightedWord + highlightedWords.get(i - 2).length());
                                setHighLightedText(highlightedWords.get(i - 1), Color.WHITE, indexOfUnhighlightedWord, tv_subtitle);
                            }

                        }

                    }
                startPlayProgressUpdater(mp);

                }
            };
            handler.postDelayed(notification, 0);
        }
    }

    /**
     * The new SpannableString copies the current text along with its spans, so earlier colors
     * stay. The new span covers word.length() characters starting at index.
     */
    public void setHighLightedText(String word, int color, int index, TextView textView) {

        // Only color the word if it was found in the text
        if (index != -1) {

            Spannable spanText = new SpannableString(textView.getText());
            spanText.setSpan(new ForegroundColorSpan(color), index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spanText, TextView.BufferType.SPANNABLE);
        }
    }
}
