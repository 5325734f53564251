// Stand-in for RootEncoder's RtmpCamera1 (camera + encoders + RTMP link are a device here): prepare checks the
// values, preview starts/stops, startStream opens a TCP connection to the URL's host:port off the main thread and
// reports through ConnectChecker, recording writes the named file and reports its status.
package com.pedro.library.rtmp;

import com.pedro.common.ConnectChecker;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.util.streamclient.RtmpStreamClient;
import com.pedro.library.view.OpenGlView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;

/**
 * Imitates RootEncoder's RtmpCamera1 without a camera or encoders: the prepare calls only check
 * ranges, and startStream's thread opens a plain TCP socket to the URL's host and port, reports
 * through ConnectChecker, sends nothing, and reads the peer's bytes until the link closes.
 * startRecord writes only an MP4 file-type box. The library's class instead encodes camera video
 * and audio, speaks RTMP to the server and writes encoded frames into the recording.
 */
public class RtmpCamera1 {
  private final OpenGlView mView;
  private final ConnectChecker mChecker;
  private final RtmpStreamClient mClient = new RtmpStreamClient();
  private boolean mVideoReady, mAudioReady, mPreview, mFrontCamera;
  private volatile boolean mStreaming;
  private volatile Socket mSocket;
  private OutputStream mRecord;
  private RecordController.Listener mRecordListener;

  public RtmpCamera1(OpenGlView view, ConnectChecker checker) {
    mView = view;
    mChecker = checker;
  }

  public RtmpStreamClient getStreamClient() {
    return mClient;
  }

  public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation,
                              int profile, int level) {
    mVideoReady = width > 0 && height > 0 && width <= 3840 && height <= 2160 && fps > 0 && fps <= 120
        && bitrate > 0 && iFrameInterval >= 0 && rotation % 90 == 0;
    return mVideoReady;
  }

  public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo) {
    mAudioReady = bitrate > 0 && List.of(8000, 11025, 16000, 22050, 32000, 44100, 48000).contains(sampleRate);
    return mAudioReady;
  }

  public void startPreview() {
    if (!mVideoReady)
      throw new IllegalStateException("prepareVideo first");
    if (!mView.getHolder().getSurface().isValid())
      throw new IllegalStateException("No preview surface");
    mPreview = true;
  }

  public void stopPreview() {
    mPreview = false;
  }

  public void switchCamera() {
    if (!mPreview)
      throw new IllegalStateException("Camera not open");
    mFrontCamera = !mFrontCamera;
  }

  public boolean isStreaming() {
    return mStreaming;
  }

  /** Reports onConnectionStarted, then onConnectionSuccess or onConnectionFailed(reason), from its own thread. */
  public void startStream(String url) {
    if (!mVideoReady || !mAudioReady)
      throw new IllegalStateException("prepareVideo and prepareAudio first");
    mStreaming = true;
    Thread t = new Thread(() -> connect(url), "rtmp-stream");
    t.setDaemon(true);
    t.start();
  }

  private void connect(String url) {
    mChecker.onConnectionStarted(url);
    String host;
    int port;
    try {
      URI uri = new URI(url.trim());
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
      host = uri.getHost();
      if (!scheme.matches("rtmps?") || host == null || uri.getPath() == null || uri.getPath().length() < 2)
        throw new IllegalArgumentException();
      port = uri.getPort() != -1 ? uri.getPort() : scheme.equals("rtmps") ? 443 : 1935;
    } catch (Exception e) {
      mChecker.onConnectionFailed("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
      return;
    }
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), 5000);
    } catch (IOException e) {
      close(socket);
      if (mStreaming)
        mChecker.onConnectionFailed(String.valueOf(e.getMessage()));
      return;
    }
    mSocket = socket;
    if (!mStreaming) {
      close(socket);
      return;
    }
    // Success is reported as soon as TCP connects, whereas the library reports it only after the
    // RTMP handshake and connect exchange with the server.
    mChecker.onConnectionSuccess();
    try (InputStream in = socket.getInputStream()) {
      while (in.read() != -1) {
        // the peer's bytes are not interpreted
      }
    } catch (IOException ignored) {
      // closed by stopStream, or the link broke
    }
    if (mSocket == socket) {
      mSocket = null;
      mChecker.onConnectionFailed("Connection closed by the server");
    }
  }

  private static void close(Socket s) {
    try {
      s.close();
    } catch (IOException ignored) {
    }
  }

  public void stopStream() {
    boolean was = mStreaming;
    mStreaming = false;
    Socket s = mSocket;
    mSocket = null;
    if (s != null)
      close(s);
    if (was)
      mChecker.onDisconnect();
  }

  public boolean isRecording() {
    return mRecord != null;
  }

  /** Creates the file at path and reports STARTED then RECORDING; throws when the file cannot be written. */
  public void startRecord(String path, RecordController.Listener listener) throws IOException {
    if (!mVideoReady)
      throw new IllegalStateException("prepareVideo first");
    if (mRecord != null)
      throw new IllegalStateException("Already recording");
    mRecord = new FileOutputStream(path);
    // An MP4 file-type box; no frames come from a camera here.
    mRecord.write(new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1'});
    mRecordListener = listener;
    listener.onStatusChange(RecordController.Status.STARTED);
    listener.onStatusChange(RecordController.Status.RECORDING);
  }

  public void startStreamAndRecord(String url, String path, RecordController.Listener listener) throws IOException {
    startRecord(path, listener);
    startStream(url);
  }

  public void stopRecord() {
    OutputStream out = mRecord;
    RecordController.Listener listener = mRecordListener;
    mRecord = null;
    mRecordListener = null;
    if (out == null)
      return;
    try {
      out.close();
      listener.onStatusChange(RecordController.Status.STOPPED);
    } catch (IOException e) {
      listener.onError(e);
    }
  }
}
