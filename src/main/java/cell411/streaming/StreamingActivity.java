package cell411.streaming;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cell411.compat.LocalNetworkAccess;
import cell411.model.XAlert;
import cell411.model.XChatMsg;
import cell411.model.XChatRoom;
import cell411.model.XUser;
import cell411.ui.base.SystemInsets;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseCloud;
import com.parse.model.ParseObject;
import com.pedro.common.ConnectChecker;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.rtmp.RtmpCamera1;
import com.pedro.library.view.OpenGlView;
import com.melnedor.cell411.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * In-app camera streaming to an RTMP ingest.
 *
 * <p>Drives RootEncoder's {@link RtmpCamera1} directly. The outgoing profile (resolution /
 * fps / video bitrate / audio bitrate / keyframe interval) is resolved live against
 * {@code stream-services.json} ({@link StreamServices}) for the saved destination's provider;
 * known providers resolve a conservative matrix cap, anything else (including {@code "Other"})
 * keeps the built-in safe default.
 *
 * <p>The ingest URL and stream key are joined into RTMP endpoint and given to the
 * library; library logs are turned off. {@link #redact(String)} strips any occurrence of the
 * stream key and any {@code rtmp(s)://} URL from the status text shown on screen.
 *
 * <p>Strict lifecycle: the encoder + camera are started on the first resume after permissions
 * are granted and stopped on stop/exit. If the destination could not be loaded (or the camera
 * permission is denied) a clear status is shown instead of starting anything.
 *
 * <p>Local copy: when the saved destination has {@code saveLocalCopy == true}, a "Local copy"
 * button is shown. It starts/stops recording the encoded stream to an MP4 in app-specific
 * storage via {@link RtmpCamera1#startStreamAndRecord} / {@code startRecord} / {@code stopRecord}.
 * Recording failures are reported in the status line; the control is hidden for a stream-only
 * destination.
 */
public class StreamingActivity extends AppCompatActivity implements ConnectChecker {

    public static final String EXTRA_ALERT_OBJECT_ID = "cell411AlertId";

    private static final int REQ_PERMISSIONS = 41;

    private static final int AUDIO_SAMPLE_RATE = 44100;

    private static final String ASSET_NAME = "stream-services.json";

    private static final int DEF_WIDTH = 1280;

    private static final int DEF_HEIGHT = 720;

    private static final int DEF_FPS = 30;

    private static final int DEF_VIDEO_BITRATE = 2_500_000;

    private static final int DEF_AUDIO_BITRATE = 128_000;

    private static final int DEF_KEYINT = 2;

    private FrameLayout mPreviewContainer;

    private OpenGlView mPreview;

    private TextView mStatus;

    private Button mBtnStart;

    private Button mBtnSwitch;

    private Button mBtnRecord;

    private RtmpCamera1 mCamera;

    private StreamDestination mDest;

    private Plan mPlan;

    private boolean mReady;
    private boolean mUiResumed;

    /**
     * File most recently started by the optional local recorder.
     */
    private File mRecordFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming);
        SystemInsets.apply(this);

        mPreviewContainer = findViewById(R.id.stream_preview_container);
        mStatus = findViewById(R.id.stream_status);
        mBtnStart = findViewById(R.id.stream_btn_start);
        mBtnSwitch = findViewById(R.id.stream_btn_switch);
        mBtnRecord = findViewById(R.id.stream_btn_record);

        // A missing extra leaves mAlertObjectId null, and onConnectionSuccess then never schedules
        // a watch-link post.
        mAlertObjectId = getIntent().getStringExtra(StreamingActivity.EXTRA_ALERT_OBJECT_ID);
        try {
            StreamDestinationStore store = StreamDestinationStore.open(this);
            mDest = store.load();
        } catch (Exception e) {
            // Destination could not be loaded: show a status instead of crashing.
            mDest = null;
        }

        // A non-null result from validate means the destination is unusable. Returning here leaves
        // mCamera and mPreview null and attaches no click listeners, so later lifecycle and
        // surface callbacks fall through their null checks and do nothing.
        if (mDest == null || StreamDestination.validate(mDest.providerName, mDest.ingestUrl, mDest.streamKey) != null) {
            setStatus(R.string.stream_no_destination);
            mBtnStart.setEnabled(false);
            mBtnSwitch.setEnabled(false);
            mBtnRecord.setEnabled(false);
            return;
        }

        // Resolved once per creation; resolvePlan reads mDest, so it must run after the validity
        // check above.
        mPlan = resolvePlan();

        // Hide the local-copy control entirely for stream-only destinations — absent, not disabled.
        if (!mDest.saveLocalCopy) {
            mBtnRecord.setVisibility(View.GONE);
        }

        mPreview = new OpenGlView(this);
        // Index 0 places the preview first in the FrameLayout, so the status text and buttons draw
        // on top of it.
        mPreviewContainer.addView(mPreview, 0, new FrameLayout.LayoutParams(
                                                                               ViewGroup.LayoutParams.MATCH_PARENT,
                                                                               ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mCamera = new RtmpCamera1(mPreview, this);
        // Library logs can carry the stream path; keep them off.
        mCamera.getStreamClient().setLogs(false);

        // Preview starts only from a valid surface, and capture is torn down as soon as the
        // surface goes away.
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                maybeStartPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                maybeStartPreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopCapture();
            }
        });

        mBtnStart.setOnClickListener(v -> onStartStopClicked());
        mBtnSwitch.setOnClickListener(v -> {
            try {
                mCamera.switchCamera();
            } catch (Exception e) {
                setStatus(R.string.stream_camera_error);
            }
        });
        mBtnRecord.setOnClickListener(v -> onRecordClicked());

        requestPermissions(
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                REQ_PERMISSIONS
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) {
            return;
        }
        // An empty grantResults (an interrupted request) counts as granted here. maybeStartPreview
        // re-checks both permissions, so nothing starts in that case.
        boolean granted = true;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            setStatus(R.string.stream_perm_denied);
            mBtnStart.setEnabled(false);
            mBtnSwitch.setEnabled(false);
            mBtnRecord.setEnabled(false);
            return;
        }
        maybeStartPreview();
    }

    /**
     * Start the live preview only once the activity is resumed, the surface is ready AND the
     * camera and audio permissions have been granted. Safe to call repeatedly.
     */
    private void maybeStartPreview() {
        // mReady makes this a no-op after a successful prepare, so surfaceCreated, surfaceChanged,
        // onResume and the permission result can all call it without preparing twice.
        if (!mUiResumed || mReady || mCamera == null || mPreview == null) {
            return;
        }
        if (!mPreview.getHolder().getSurface().isValid()) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        prepareAndPreview();
    }

    private void prepareAndPreview() {
        boolean videoOk;
        boolean audioOk;
        try {
            videoOk = mCamera.prepareVideo(
                    mPlan.width,
                    mPlan.height,
                    mPlan.fps,
                    mPlan.videoBitrate,
                    mPlan.keyint,
                    90,
                    -1,
                    -1
            );
            audioOk = mCamera.prepareAudio(mPlan.audioBitrate, AUDIO_SAMPLE_RATE, true);
        } catch (Exception e) {
            setStatus(R.string.stream_prepare_failed);
            return;
        }
        // Both encoders must prepare. On failure mReady stays false, the start and record buttons
        // ignore taps, and a later maybeStartPreview tries again.
        boolean prepared = audioOk && videoOk;
        if (!prepared) {
            setStatus(R.string.stream_prepare_failed);
            return;
        }
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            mReady = false;
            setStatus(R.string.stream_camera_error);
            return;
        }
        mReady = true;
        setStatus(R.string.stream_ready);
    }

    private void onStartStopClicked() {
        if (!mReady) {
            return;
        }
        if (mCamera.isStreaming()) {
            // Tear the optional recorder down with the stream and reset its button.
            stopStreamAndRecord();
            return;
        }
        // When ensure returns false, nothing starts and the button label stays unchanged.
        if (!LocalNetworkAccess.ensure(this, mDest.ingestUrl)) {
            return;
        }
        String base = mDest.ingestUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String endpoint = base + "/" + mDest.streamKey.trim();

        // Authorization is set only when a username is present; a null password is sent as "".
        if (mDest.username != null && !mDest.username.isEmpty()) {
            String password = mDest.password == null ? "" : mDest.password;
            mCamera.getStreamClient().setAuthorization(mDest.username, password);
        }

        // Local copy: when the destination opted in, stream AND record the same encoded frames to
        // an app-specific MP4 in one call; a failure is reported in the status line. When not
        // opted in, plain startStream (no recording, no extra storage touch).
        if (mDest.saveLocalCopy) {
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "cell411");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Each start gets a new millisecond-stamped file, and mRecordFile is replaced by it.
            mRecordFile = new File(dir, "stream-" + System.currentTimeMillis() + ".mp4");
            try {
                mCamera.startStreamAndRecord(endpoint, mRecordFile.getAbsolutePath(), mRecordListener);
                mBtnRecord.setText(R.string.stream_stop_record);
            } catch (Exception e) {
                setStatus(R.string.stream_record_failed);
                // Returning here skips the label change below, so the start button still reads
                // "start".
                return;
            }
        } else {
            mCamera.startStream(endpoint);
        }
        // The label flips before the connection is confirmed. onDisconnect flips it back.
        mBtnStart.setText(R.string.stream_stop);
        // Status updates (Live / failed) come through the ConnectChecker callbacks below.
    }

    /** Toggle the app-specific local recording (independent of the live stream). */
    private void onRecordClicked() {
        if (!mReady) {
            return;
        }
        try {
            // Recording toggles on its own and needs only a prepared preview, not a live stream.
            if (mCamera.isRecording()) {
                mCamera.stopRecord();
                mBtnRecord.setText(R.string.stream_start_record);
            } else {
                File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "cell411");
                dir.mkdirs();
                mRecordFile = new File(dir, "stream-" + System.currentTimeMillis() + ".mp4");
                mCamera.startRecord(mRecordFile.getAbsolutePath(), mRecordListener);
                mBtnRecord.setText(R.string.stream_stop_record);
            }
        } catch (Exception e) {
            // Recorder failure must never touch the live stream — just surface it.
            setStatus(R.string.stream_record_failed);
        }
    }

    /** Stop the stream (and the optional local recording that runs alongside it). */
    private void stopStreamAndRecord() {
        // Stream stops before recording. Labels and status are reset even if either stop throws.
        try {
            if (mCamera.isStreaming()) {
                mCamera.stopStream();
            }
            if (mCamera.isRecording()) {
                mCamera.stopRecord();
            }
        } catch (Exception ignored) {
            // stopStream/stopRecord idempotent enough for our purposes.
        }
        mBtnStart.setText(R.string.stream_start);
        mBtnRecord.setText(R.string.stream_start_record);
        setStatus(R.string.stream_disconnected);
    }

    /**
     * Defaults come from Plan. Any exception stops resolution but keeps fields already assigned,
     * so a matrix fps can survive a later resolution parse failure.
     */
    private Plan resolvePlan() {
        Plan plan = new Plan();
        try {
            StreamServices services = StreamServices.parse(readAsset());
            StreamService svc = services.find(mDest.providerName);
            StreamService.EncoderProfile prof = svc == null ? null : svc.recommended;
            if (prof == null) {
                return plan;
            }
            // If the JSON gives an explicit matrix of caps, pick a conservative one (720p if
            // present, else the first); else the first supported resolution.
            String resolution = null;
            Integer matrixKbps = null;
            if (prof.bitrateMatrix != null && !prof.bitrateMatrix.isEmpty()) {
                StreamService.BitrateCap pick = null;
                for (StreamService.BitrateCap cap : prof.bitrateMatrix) {
                    // The 1280x720 entry is preferred, matching case-insensitively and ignoring
                    // surrounding spaces. With no such entry, the first cap is used.
                    if (cap.res != null && "1280x720".equalsIgnoreCase(cap.res.trim())) {
                        pick = cap;
                        break;
                    }
                }
                if (pick == null) {
                    pick = prof.bitrateMatrix.get(0);
                }
                resolution = pick.res;
                if (pick.fps != null && pick.fps > 0) {
                    plan.fps = pick.fps;
                }
                if (pick.maxBitrateKbps != null && pick.maxBitrateKbps > 0) {
                    // Converted from kbps to bps: 4500 becomes 4,500,000.
                    matrixKbps = pick.maxBitrateKbps * 1000;
                }
            } else if (prof.supportedResolutions != null && !prof.supportedResolutions.isEmpty()) {
                resolution = prof.supportedResolutions.get(0);
            }

            if (resolution != null) {
                // "1920X1080" yields 1920 and 1080. A value like "720p" splits into one part and
                // keeps the default size. Non-numeric parts throw and are caught below.
                String[] wh = resolution.toLowerCase().split("x");
                if (wh.length == 2) {
                    plan.width = Integer.parseInt(wh[0].trim());
                    plan.height = Integer.parseInt(wh[1].trim());
                }
            }
            if (prof.maxFps != null && prof.maxFps > 0) {
                // maxFps only lowers fps: a matrix fps of 60 with maxFps 30 gives 30.
                plan.fps = Math.min(plan.fps, prof.maxFps);
            }
            if (matrixKbps != null) {
                // The matrix value replaces the default even when it is higher; only the max caps
                // below lower it again. For example, matrix 4500 and max 4000 give 4,000,000.
                plan.videoBitrate = matrixKbps;
            }
            if (prof.maxVideoBitrateKbps != null && prof.maxVideoBitrateKbps > 0) {
                plan.videoBitrate = Math.min(plan.videoBitrate, prof.maxVideoBitrateKbps * 1000);
            }
            if (prof.maxAudioBitrateKbps != null && prof.maxAudioBitrateKbps > 0) {
                // Audio can only drop below DEF_AUDIO_BITRATE, never rise above it.
                plan.audioBitrate = Math.min(plan.audioBitrate, prof.maxAudioBitrateKbps * 1000);
            }
            if (prof.keyint != null && prof.keyint > 0) {
                plan.keyint = prof.keyint;
            }
        } catch (Exception ignored) {
            // Keep safe defaults.
        }
        return plan;
    }

    private String readAsset() throws Exception {
        try (InputStream in = getAssets().open(ASSET_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ---- Auto watch-link -------------------------------------------------------------------
    /** The owning alert's objectId from the launch intent, so the watch link can be posted. */
    private String mAlertObjectId;
    /** One-shot: a live stream posts the public watch link into the alert's shared chat once. */
    private volatile boolean mWatchLinkPosted;

    /**
     * Post the public watch link into the alert's shared chat when the stream goes Live.
     * Best-effort and invisible on any failure — never affects broadcasting.
     */
    private void postWatchLink() {
        // The flag is read on the UI thread and written on the executor, hence volatile.
        if (mWatchLinkPosted || mDest == null) {
            return;
        }
        String watchUrl = mDest.watchUrl == null ? "" : mDest.watchUrl.trim();
        if (watchUrl.isEmpty()) {
            return;
        }
        try {
            XAlert alert = ParseObject.createWithoutData(XAlert.class, mAlertObjectId);
            // This call and the cloud call below block on the network, so this method must run off
            // the UI thread.
            alert.fetchIfNeeded();
            // Only while the alert is still live (three days from creation).
            if (alert.getCreatedAt() == null || System.currentTimeMillis() >=
                    alert.getCreatedAt().getTime() + 259200000L) {
                return;
            }
            // Look up (or create) the alert's chat room.
            HashMap<String, Object> params = new HashMap<>();
            params.put("entityClass", alert.getClassName());
            params.put("entityId", alert.getObjectId());
            // A result that is not a HashMap throws ClassCastException, which the catch below
            // swallows.
            Object rid = ((HashMap<?, ?>) ParseCloud.run("ensureChatRoom", params)).get("roomId");
            if (!(rid instanceof String) || ((String) rid).isEmpty()) {
                return;
            }
            XChatMsg watchMsg = new XChatMsg();
            watchMsg.setOwner(XUser.reqCurrentUser());
            watchMsg.setChatRoom(ParseObject.createWithoutData(XChatRoom.class, (String) rid));
            watchMsg.setText("Live now: " + watchUrl);
            watchMsg.save();
            // Set only after save succeeds, so a failed post is retried on the next successful
            // connection.
            mWatchLinkPosted = true;
        } catch (Exception ignored) {
            // Best-effort: no error ever surfaces from a watch-link post.
        }
    }

    /**
     * Remove credential material (the stream key AND any RTMP endpoint) from text shown on
     * screen, such as connection-failure reasons.
     */
    private String redact(String text) {
        if (text == null) {
            return "";
        }
        String out = text;
        if (mDest != null && mDest.streamKey != null && !mDest.streamKey.isEmpty()) {
            // The key is masked first, so it is hidden even where it appears outside a URL.
            out = out.replace(mDest.streamKey, "***");
        }
        return out.replaceAll("(?i)rtmps?://\\S+", "[endpoint]");
    }

    private void setStatus(int resId) {
        // ConnectChecker and recorder callbacks can arrive off the UI thread, so both overloads
        // post to it.
        runOnUiThread(() -> mStatus.setText(resId));
    }

    private void setStatus(String text) {
        runOnUiThread(() -> mStatus.setText(text));
    }

    // ---- ConnectChecker --------------------------------------------------------------------

    @Override
    public void onConnectionStarted(@NonNull String rtmpUrl) {
        setStatus(R.string.stream_connecting);
    }

    @Override
    public void onConnectionSuccess() {
        setStatus(R.string.stream_live);
        // Live-only auto watch-link, posted on a background executor. Pre-live /
        // recording-only never posts.
        if (mAlertObjectId != null && !mWatchLinkPosted) {
            // Runs only with an alert id from the intent; postWatchLink re-checks the one-shot
            // flag.
            ThreadUtil.onExec(this::postWatchLink);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull String reason) {
        // The library's reason may contain the endpoint or key, so it passes through redact.
        setStatus(getString(R.string.stream_conn_failed) + ": " + redact(reason));
    }

    @Override
    public void onDisconnect() {
        // Only the start label and status are reset here; the record label is left as is.
        runOnUiThread(() -> {
            mBtnStart.setText(R.string.stream_start);
            mStatus.setText(R.string.stream_disconnected);
        });
    }

    @Override
    public void onAuthError() {
        setStatus(R.string.stream_auth_error);
    }

    @Override
    public void onAuthSuccess() {
        // No user-facing change; a successful auth is followed by onConnectionSuccess.
    }

    // ---- Local-copy recorder outcome -------------------------------------------------------

    /** Reflects recorder lifecycle/outcome in the status line without ever touching the stream. */
    private final RecordController.Listener mRecordListener = new RecordController.Listener() {
        @Override
        public void onStatusChange(@NonNull RecordController.Status status) {
            // Shows the recorder status as its string form after the prefix.
            setStatus("Local copy: " + status);
        }

        @Override
        public void onError(@Nullable Exception e) {
            setStatus(getString(R.string.stream_record_failed));
        }
    };

    // ---- Lifecycle ----------------------------------------------------------------------------

    private void stopCapture() {
        // The finally clears mReady even if stopPreview throws, so the next resume prepares again.
        if (mCamera != null && mReady) {
            try {
                stopStreamAndRecord();
                mCamera.stopPreview();
            } finally {
                mReady = false;
            }
        }
    }

    @Override
    protected void onStop() {
        // Cleared before stopping so a surface callback arriving meanwhile cannot restart the
        // preview.
        mUiResumed = false;
        stopCapture();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiResumed = true;
        maybeStartPreview();
    }

    @Override
    protected void onDestroy() {
        // Stops without checking mReady. Nulling mCamera afterwards turns later surface callbacks
        // into no-ops.
        super.onDestroy();
        if (mCamera != null) {
            try {
                if (mCamera.isStreaming()) {
                    mCamera.stopStream();
                }
                if (mCamera.isRecording()) {
                    mCamera.stopRecord();
                }
                mCamera.stopPreview();
            } catch (Exception ignored) {
            }
            mCamera = null;
        }
    }

    /** Resolved outgoing-stream plan: safe defaults overridden by the provider's caps. */
    private static final class Plan {

        int width = DEF_WIDTH;

        int height = DEF_HEIGHT;

        int fps = DEF_FPS;

        int videoBitrate = DEF_VIDEO_BITRATE;

        int audioBitrate = DEF_AUDIO_BITRATE;

        int keyint = DEF_KEYINT;
    }
}
