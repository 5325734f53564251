// Stand-in for RootEncoder's ConnectChecker: connection callbacks of a stream client (may come off the UI thread).
package com.pedro.common;

public interface ConnectChecker {
  void onConnectionStarted(String url);

  void onConnectionSuccess();

  void onConnectionFailed(String reason);

  void onDisconnect();

  void onAuthError();

  void onAuthSuccess();
}
