// Stand-in for RootEncoder's RecordController: the recorder's listener and status.
package com.pedro.library.base.recording;

public interface RecordController {
  enum Status { STARTED, STOPPED, RECORDING, PAUSED, RESUMED }

  interface Listener {
    void onStatusChange(Status status);

    void onError(Exception e);
  }
}
