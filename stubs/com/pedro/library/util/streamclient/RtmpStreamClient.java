// Stand-in for RootEncoder's RtmpStreamClient: the RTMP client settings (logs, authorization) RtmpCamera1 uses.
package com.pedro.library.util.streamclient;

public class RtmpStreamClient {
  private volatile boolean mLogs = true;
  private volatile String mUser, mPassword;

  public void setLogs(boolean enabled) {
    mLogs = enabled;
  }

  public boolean isLogs() {
    return mLogs;
  }

  public void setAuthorization(String user, String password) {
    mUser = user;
    mPassword = password;
  }

  public String getUser() {
    return mUser;
  }

  public String getPassword() {
    return mPassword;
  }
}
