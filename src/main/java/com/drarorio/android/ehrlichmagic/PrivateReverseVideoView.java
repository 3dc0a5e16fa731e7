/*
 * Records a clip from a device camera, then uses FFmpeg to make a time-reversed copy (frames and
 * audio) and a GIF of that copy; the user can play the forward or reversed clip and share the
 * reversed clip or the GIF. openCamera prepares a new MediaRecorder and opens the chosen camera.
 * stateCallback then runs createCameraPreview, which puts the preview surface and the recorder
 * surface in one capture session, and updatePreview starts the repeating request. The record
 * button starts the recorder. The stop button stops it, reopens the camera with a new recorder and
 * file, and starts convertVideo("reverse"), whose success starts convertVideo("gif"). onResume
 * reopens the camera unless playback is shown, and onPause deletes the current file and releases
 * the camera and the recorder.
 */
package com.drarorio.android.ehrlichmagic;

import android.Manifest.permission;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Most view fields are assigned in onViewCreated. openCamera and the click handlers dereference
 * them, so they depend on the Fragment lifecycle calling onViewCreated before onResume.
 */
public class PrivateReverseVideoView extends Fragment {
    /**
     * Fetched once in the constructor and used only to hide its progress bar once openCamera gets
     * past permission and recorder setup.
     */
    private GlobalViewModel globalViewModel;

    /**
     * Set in stateCallback.onOpened and cleared only in onError. The null checks in
     * startRecordingVideo, the switch handler and onConfigured all depend on this field.
     */
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder captureRequestBuilder;

    /**
     * Kept so that updatePreview can install the repeating request on the session that
     * onConfigured delivered.
     */
    private CameraCaptureSession mCameraCaptureSession;

    /**
     * First SurfaceTexture output size reported for the open camera; createCameraPreview uses it
     * as the preview buffer size.
     */
    private Size imageDimension;

    /**
     * Replaced on each openCamera call after the old one is released. Its surface is a capture
     * target, so it must be prepared before createCameraPreview asks for that surface.
     */
    private MediaRecorder mediaRecorder;
    private TextureView cameraPreview;
    private VideoView videoView;
    private TextView switchCameraButton;
    private TextView noteVideoCreation;
    private RelativeLayout recordVideo;
    private RelativeLayout stopVideo;
    private ImageView videoThumb;
    private LinearLayout videoController;
    private TextView shareButton;

    private FFmpeg ffmpeg;
    private TextView playBackwardVideoButton;
    private ProgressBar progressBarBackward;
    private ProgressBar progressBarShare;

    /**
     * Only read in this class. When true, openCamera skips the runtime permission request and just
     * returns or shows its toast.
     */
    public boolean permissionDenied = false;
    /**
     * The initializer runs during construction and calls getOutputMediaFile, so the activity
     * instance must already exist. openCamera gives it a fresh path each time a recorder is
     * configured, and onPause deletes it.
     */
    private File currentFile = getOutputMediaFile(".mp4");
    /**
     * True while the playback panel is shown. onResume uses it to choose between reopening the
     * camera and repositioning the video.
     */
    private boolean videoViewDisplayed = false;
    private LinearLayout videoRecordTime;
    private TextView timerTextView;
    private View redDot;
    /**
     * Recorded clip, captured in the stop handler before openCamera replaces currentFile.
     */
    private String outputFilePathForward;
    /**
     * Output of the reverse conversion; playback and the video share choice read it.
     */
    private String outputFilePathBackward;
    /**
     * GIF made from the reversed clip; set only when the reverse conversion succeeds.
     */
    private String outputFilePathGif;

    /**
     * Index into CameraManager.getCameraIdList(). It is toggled between 0 and 1, and openCamera
     * takes it modulo the list's length, so a device with one camera opens that one again.
     */
    private int cameraIndex = 0;
    private static final int PERMISSION_REQUEST_CAMERA = 1;

    /**
     * Conversion from screen rotation to video orientation hint.
     */
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    /**
     * Used when the sensor is mounted at 90 degrees; INVERSE_ORIENTATIONS is used for 270. For
     * example, display ROTATION_0 gives a hint of 90 here and 270 in the inverse table.
     */
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();

    static {
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);

        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Case labels in openCamera's switch. Any other sensor orientation leaves the recorder without
     * an orientation hint.
     */
    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;

    /**
     * Uptime in milliseconds when recording started; updateTimerThread subtracts it from the
     * current uptime.
     */
    private long startHTime = 0L;
    /**
     * Created by the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment.
     */
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    /**
     * Never changed in this class, so updatedTime always equals timeInMilliseconds.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;


    /**
     * Scopes GlobalViewModel to the object returned by MainActivity.getMainActivityInstance(), so
     * the fragment can be built only after that instance exists.
     */
    public PrivateReverseVideoView() {
        globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.private_reverse_video_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All listeners are wired only inside this check. The old-file cleanup at the end runs
        // either way.
        if (getView() != null) {

            cameraPreview = view.findViewById(R.id.cameraPreview);

            videoView = view.findViewById(R.id.videoView);
            recordVideo = view.findViewById(R.id.recordVideo);
            TextView recordVideoButton = view.findViewById(R.id.recordVideoButton);

            stopVideo = view.findViewById(R.id.stopVideo);
            TextView stopVideoButton = view.findViewById(R.id.stopVideoButton);
            switchCameraButton = view.findViewById(R.id.switchCameraButton);
            videoThumb = view.findViewById(R.id.videoThumb);
            noteVideoCreation = view.findViewById(R.id.noteVideoCreation);
            videoController = view.findViewById(R.id.videoController);
            TextView cancelButton = view.findViewById(R.id.cancelButton);
            playBackwardVideoButton = view.findViewById(R.id.playBackwardVideoButton);
            progressBarBackward = view.findViewById(R.id.progressBarBackward);
            TextView playForwardVideoButton = view.findViewById(R.id.playForwardVideoButton);
            shareButton = view.findViewById(R.id.shareButton);
            progressBarShare = view.findViewById(R.id.progressBarShare);
            videoRecordTime = view.findViewById(R.id.videoRecordTime);
            timerTextView = view.findViewById(R.id.timerTextView);
            redDot = view.findViewById(R.id.redDot);

            // Initialize FFmpeg
            ffmpeg = FFmpeg.getInstance(MainActivity.getMainActivityInstance());
            try {
                // Every load callback is empty, so the load result never reaches the UI. Only
                // FFmpegNotSupportedException is logged.
                ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                e.printStackTrace();
            }

            // start video recording
            recordVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches the controls to recording mode and hides the previous clip's
                    // thumbnail.
                    videoThumb.setVisibility(View.GONE);
                    recordVideo.setVisibility(View.GONE);
                    stopVideo.setVisibility(View.VISIBLE);
                    videoViewDisplayed = false;

                    videoRecordTime.setVisibility(View.VISIBLE);
                    // The timer starts before the recorder does. A delay of 0 makes the first tick
                    // run on the next pass of the handler's queue.
                    startHTime = SystemClock.uptimeMillis();
                    customHandler.postDelayed(updateTimerThread, 0);

                    startRecordingVideo();
                }
            });

            // stop video recording
            stopVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopVideo.setVisibility(View.GONE);
                    recordVideo.setVisibility(View.VISIBLE);

                    videoRecordTime.setVisibility(View.GONE);
                    customHandler.removeCallbacks(updateTimerThread);

                    // Read before openCamera below, because openCamera points currentFile at a
                    // new, empty path for the next recording.
                    outputFilePathForward = currentFile.getAbsolutePath();
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        // Nothing was recorded (recording never started or got no data yet): the
                        // camera opens again, with no clip to show or reverse.
                        e.printStackTrace();
                        openCamera();
                        return;
                    }
                    // Returns the recorder to its idle state. openCamera then releases it and
                    // builds a new one.
                    mediaRecorder.reset();
                    // restart preview after successful recording
                    openCamera();

                    videoThumb.setVisibility(View.VISIBLE);
                    // MICRO_KIND makes a small thumbnail decoded from the finished forward clip.
                    videoThumb.setImageBitmap(ThumbnailUtils.createVideoThumbnail(outputFilePathForward, MediaStore.Video.Thumbnails.MICRO_KIND));

                    // The backward-play and share controls stay greyed and disabled. convertVideo
                    // re-enables the first after the reverse step and the second after the GIF
                    // step.
                    progressBarBackward.setVisibility(View.VISIBLE);
                    playBackwardVideoButton.setTextColor(Color.parseColor("#cccccc"));
                    playBackwardVideoButton.setEnabled(false);
                    progressBarShare.setVisibility(View.VISIBLE);
                    shareButton.setTextColor(Color.parseColor("#cccccc"));
                    shareButton.setEnabled(false);

                    // reverse file name, apart from the new recorder's file named a moment before
                    outputFilePathBackward = Objects.requireNonNull(getOutputMediaFile("_reverse.mp4")).getAbsolutePath();
                    // ffmpeg command
                    String[] command = new String[]{"-i", outputFilePathForward, "-vf", "reverse", "-af", "areverse", outputFilePathBackward};
                    // A conversion of the clip before still running gives way to this one.
                    ffmpeg.killRunningProcesses();
                    // The "reverse" label makes convertVideo start the GIF conversion when this
                    // command succeeds.
                    convertVideo("reverse", command);
                }
            });

            // toggle camera
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the preview now. The close and reopen run in a posted Runnable on a
                    // later pass of the message queue, after this click returns.
                    cameraPreview.setVisibility(View.GONE);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // With no open device, it returns without reopening, so the preview
                            // stays hidden.
                            if (null == cameraDevice) {
                                return;
                            }
                            cameraDevice.close();

                            // toggle camera Index
                            cameraIndex = cameraIndex ^ 1;
                            openCamera();
                        }
                    });
                }
            });

            // play forward video
            videoThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the camera controls for the playback panel. The camera is not closed
                    // here, only its preview is hidden.
                    recordVideo.setVisibility(View.GONE);
                    videoThumb.setVisibility(View.GONE);
                    switchCameraButton.setVisibility(View.GONE);
                    cameraPreview.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    noteVideoCreation.setVisibility(View.VISIBLE);
                    videoController.setVisibility(View.VISIBLE);
                    videoView.setMediaController(new MediaController(getActivity()));
                    videoView.requestFocus();
                    videoView.setVideoPath(outputFilePathForward);
                    // Positions the clip 10 ms in without starting playback; the play buttons call
                    // start().
                    videoView.seekTo(10);
                    // Makes onResume keep this panel and not reopen the camera.
                    videoViewDisplayed = true;
                }
            });

            // play backward video
            playBackwardVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button is enabled only after the reverse conversion succeeds, so the
                    // path names a finished file when it is clicked.
                    videoView.setVideoPath(outputFilePathBackward);
                    videoView.start();
                }
            });

            // play forward video
            playForwardVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.setVideoPath(outputFilePathForward);
                    videoView.start();
                }
            });

            // cancel video display
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openCamera hides the playback views, shows the record controls and the
                    // preview again, and builds a new recorder.
                    videoThumb.setVisibility(View.VISIBLE);
                    videoViewDisplayed = false;
                    openCamera();
                }
            });

            // share button
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // allow sharing file:// URIs
                    try {
                        // The method is looked up by reflection. If the lookup or the call fails,
                        // the exception is logged and sharing goes ahead.
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);

                    // The item index selects the case below: 0 shares the GIF, 1 shares the
                    // reversed video, and 2 only closes the dialog. The forward clip is never
                    // offered.
                    final String[] choice = {"als GIF", "als Video", "Abbrechen"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                    builder.setTitle("Teile das Video mit Freunden!");
                    builder.setItems(choice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The share button is enabled only after the GIF conversion
                                    // succeeds, so both the GIF and reversed paths are set by
                                    // then.
                                    Uri uriGif = Uri.parse("file://" + outputFilePathGif);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriGif);
                                    shareIntent.setType("image/gif");
                                    startActivity(Intent.createChooser(shareIntent, "Share Emoji"));
                                    break;
                                case 1:
                                    Uri uriVideo = Uri.parse("file://" + outputFilePathBackward);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriVideo);
                                    shareIntent.setType("video/*");
                                    startActivity(Intent.createChooser(shareIntent, "Share Emoji"));
                                    break;
                                case 2:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        // delete all old videos
        File root = new File(String.valueOf(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES)));
        // Runs on every view creation, outside the getView() check. It clears the app's Movies
        // directory of files from earlier sessions before any new recording.
        deleteDirAndContents(root);
    }

    // helper recursive call to delete old files
    static public void deleteDirAndContents(File f) {
        // A directory with children has only its contents removed, depth-first, and the directory
        // itself stays. A file, or a directory that is empty or cannot be listed, is deleted
        // directly. A failed delete is only logged.
        if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
            for (File child : f.listFiles()) {
                deleteDirAndContents(child);
            }
        } else {
            if (!f.delete()) {
                Log.i("File not deleted", "deleteDirAndContents: ");
            }
        }
    }

    // helper to start/open Camera
    public void openCamera() {
        // close old mediaRecorder object
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }

        // Puts the screen into camera mode before the camera opens, whatever panel was showing.
        videoView.setVisibility(View.GONE);
        noteVideoCreation.setVisibility(View.GONE);
        videoController.setVisibility(View.GONE);
        recordVideo.setVisibility(View.VISIBLE);
        videoRecordTime.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.VISIBLE);
        stopVideo.setVisibility(View.GONE);

        final CameraManager cameraManager = (CameraManager) MainActivity.getMainActivityInstance().getSystemService(Context.CAMERA_SERVICE);
        String cameraId;
        try {
            String[] cameraIdList = Objects.requireNonNull(cameraManager).getCameraIdList();
            // The index is reduced modulo the list length. With two ids and cameraIndex 1, 1 % 2 =
            // 1 picks the second id; with one id, 1 % 1 = 0 picks the only camera.
            cameraId = cameraIdList[cameraIndex % cameraIdList.length];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Takes the first of the supported SurfaceTexture sizes in the order the device
            // reports them.
            imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];

            // Created before the permission check. On the early return it is left unprepared and
            // no camera is opened.
            mediaRecorder = new MediaRecorder();

            // ask for camera permissions
            boolean noPermission = (MainActivity.getMainActivityInstance().checkSelfPermission(permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.getMainActivityInstance(), permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);
            if (noPermission) {
                if (!permissionDenied) {
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{permission.CAMERA, permission.RECORD_AUDIO}, PERMISSION_REQUEST_CAMERA);
                }
                // This return also skips hiding the global progress bar and showing the preview.
                return;
            }
            if (MainActivity.getMainActivityInstance().checkSelfPermission(permission.CAMERA) == PackageManager.PERMISSION_GRANTED && MainActivity.getMainActivityInstance().checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // MediaRecorder requires its sources before the output format, and the format
                // before the encoders and output file, so these calls keep this order.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                // Each configured recorder gets a new timestamped path. The stop handler has
                // already saved the previous one as the forward clip.
                currentFile = getOutputMediaFile(".mp4");
                mediaRecorder.setOutputFile(Objects.requireNonNull(currentFile).getAbsolutePath());

                // set media recorder values
                CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);

                // add orientation to output file
                int rotation = MainActivity.getMainActivityInstance().getWindowManager().getDefaultDisplay().getRotation();
                switch (Objects.requireNonNull(sensorOrientation)) {
                    case SENSOR_ORIENTATION_DEFAULT_DEGREES:
                        mediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation));
                        break;
                    case SENSOR_ORIENTATION_INVERSE_DEGREES:
                        mediaRecorder.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation));
                        break;
                }
                // Must come before openCamera, because createCameraPreview calls
                // mediaRecorder.getSurface(), which is valid only after prepare.
                mediaRecorder.prepare();
                // A null handler delivers the stateCallback events on the calling thread's looper.
                cameraManager.openCamera(cameraId, stateCallback, null);
            } else {
                if (!permissionDenied) {
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{permission.CAMERA, permission.RECORD_AUDIO}, PERMISSION_REQUEST_CAMERA);
                }
                Toast.makeText(MainActivity.getMainActivityInstance(), "Zugriff auf Kamera nicht erlaubt", Toast.LENGTH_SHORT).show();
            }

            // Reached in both permission branches after the early return, so the preview becomes
            // visible even when the camera was not opened.
            globalViewModel.getProgressBar().setVisibility(View.GONE);
            cameraPreview.setVisibility(View.VISIBLE);

        } catch (CameraAccessException | IOException e) {
            // A camera-access or prepare failure is only logged, and the preview is not shown
            // again.
            e.printStackTrace();
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice currentCameraDevice) {
            // Stored before createCameraPreview, which builds its request and session from this
            // field.
            cameraDevice = currentCameraDevice;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Closes the callback argument, which may come before onOpened stored it.
            cameraDevice.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            // The parameter shadows the field, hence the qualified name. Clearing the field makes
            // later null checks skip recording, switching and session setup.
            if (PrivateReverseVideoView.this.cameraDevice != null) {
                PrivateReverseVideoView.this.cameraDevice.close();
                PrivateReverseVideoView.this.cameraDevice = null;
            }
        }
    };

    /**
     * Preview and recorder surfaces share one TEMPLATE_RECORD session. The same repeating request
     * feeds both, so recording starts with mediaRecorder.start() alone, without rebuilding the
     * session. Until the TextureView has its SurfaceTexture, it waits for it.
     */
    protected void createCameraPreview() {

        // Either builds the session now or, if the texture is not ready, returns after registering
        // a listener that calls this method again.
        try {
            SurfaceTexture texture = cameraPreview.getSurfaceTexture();
            if (texture == null) {
                // The preview has no surface yet: the session is built once it has one.
                cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                        // Re-enters once the surface exists, reading the fields as they are at
                        // that moment.
                        createCameraPreview();
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    }
                });
                return;
            }
            // The buffer size is the one openCamera picked from the device's supported
            // SurfaceTexture sizes.
            texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
            // The recording template fits here because the recorder's surface is a target of the
            // same request.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);

            captureRequestBuilder.addTarget(previewSurface);

            // Valid only because openCamera prepared the recorder before opening the camera.
            Surface recorderSurface = mediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            captureRequestBuilder.addTarget(recorderSurface);

            // The session's output list must hold every target added to the request, so both
            // surfaces go into it.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession mediaCaptureSession) {
                    // onError may clear the device before configuration finishes; then no
                    // repeating request is set.
                    if (null == cameraDevice) {
                        return;
                    }
                    mCameraCaptureSession = mediaCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession mediaCaptureSession) {
                    // A failed configuration only shows a toast and is not retried.
                    Toast.makeText(MainActivity.getMainActivityInstance(), "Configuration change", Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    protected void updatePreview() {

        // Leaves focus, exposure and white balance to the device's automatic routines.
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            // The request repeats until the session or device closes, and it keeps feeding both
            // the preview and the recorder.
            mCameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // helper generates the output file
    private File getOutputMediaFile(String format) {
        // Millisecond resolution: two calls within the same millisecond return the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        // With the suffix "_reverse.mp4" the name becomes video_<timestamp>_reverse.mp4, so it
        // differs from a plain ".mp4" name made in the same millisecond.
        return new File(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES) + File.separator + "video_" + timeStamp + format);
    }

    // helper to start recording video process
    public void startRecordingVideo() {
        // Without an open device the session was never built, so starting the recorder would have
        // no frames to write.
        if (null == cameraDevice) {
            return;
        }
        // requireNonNull throws if the fragment is detached. On the main thread, runOnUiThread
        // runs the Runnable at once.
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaRecorder.start();
            }
        });
    }

    // FFmpeg conversion; a finished reverse conversion starts the gif conversion
    private void convertVideo(String fileConversionType, String[] command) {
        try {
            // If another command is still running, the library throws
            // FFmpegCommandAlreadyRunningException; it is logged and this conversion is skipped.
            ffmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    // The reversed clip is the GIF's input. Backward play is enabled here without
                    // waiting for the GIF.
                    if (fileConversionType.equals("reverse")) {
                        outputFilePathGif = Objects.requireNonNull(getOutputMediaFile(".gif")).getAbsolutePath();
                        String[] command = new String[]{"-i", outputFilePathBackward, outputFilePathGif};
                        convertVideo("gif", command);
                        noteVideoCreation.setVisibility(View.GONE);
                        progressBarBackward.setVisibility(View.GONE);
                        playBackwardVideoButton.setTextColor(Color.WHITE);
                        playBackwardVideoButton.setEnabled(true);
                    } else if (fileConversionType.equals("gif")) {
                        progressBarShare.setVisibility(View.GONE);
                        shareButton.setTextColor(Color.WHITE);
                        shareButton.setEnabled(true);
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                }

                // A failed conversion is ignored, so its button stays disabled and its progress
                // bar stays visible.
                @Override
                public void onFailure(String message) {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reopen the camera unless a recorded video is being shown
        if (!videoViewDisplayed) {
            // openCamera rebuilds the recorder and the preview that onPause released.
            openCamera();
        } else {
            // Re-positions the displayed clip after the pause.
            videoView.seekTo(10);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // delete current video file
        if (currentFile != null) {
            if (!currentFile.delete()) {
                Log.i("File not deleted", "onPause: ");
            }
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        // Released here; openCamera in onResume creates a new recorder.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }

    // thread to update the elapsed time on recording
    private Runnable updateTimerThread = new Runnable() {
        // Example: updatedTime 65432 ms gives secs 65, which is odd, so the dot stays hidden; mins
        // 1 and secs 5 print "01:05". The dot shows in even seconds, so it blinks once per two
        // seconds.
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            redDot.setVisibility(View.INVISIBLE);
            if ((secs % 2) == 0) {
                redDot.setVisibility(View.VISIBLE);
            }
            int mins = secs / 60;
            secs = secs % 60;
            if (timerTextView != null) {
                timerTextView.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
            }
            // Re-posts itself with no delay, so it keeps running on the handler's thread until the
            // stop handler removes it.
            customHandler.postDelayed(this, 0);
        }
    };
}
