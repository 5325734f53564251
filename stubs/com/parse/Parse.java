// Stand-in for the modified Parse SDK's Parse class: initialisation (one in-process server stand-in per URL),
// the current user with its observers and login state, the local object lookups.
package com.parse;

import android.content.Context;

import cell411.utils.collect.ObservableValueRW;
import cell411.utils.collect.ValueObserver;

import com.parse.model.ParseObject;
import com.parse.model.ParseUser;
import com.parse.server.ParseServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public final class Parse {
  private static final ObservableValueRW<ParseUser> smCurrentUser = new ObservableValueRW<>();
  private static final ObservableValueRW<LoginState> smLoginState =
      new ObservableValueRW<>(LoginState.class, LoginState.UserLoggedOut);
  private static volatile String smServer;
  private static volatile File smUserFile;

  private Parse() {
  }

  /** Repeatable. Another URL signs the current user out; a session kept from an earlier run is resumed. */
  public static synchronized void initialize(Context context, String server, String appId, String clientKey) {
    if (smServer != null && !smServer.equals(server))
      setCurrentUser(null);
    smServer = server;
    ParseServerStandIn.forUrl(server);
    smUserFile = new File(new File(context.getFilesDir(), "parse"), "currentUser");
    if (getCurrentUser() == null && smUserFile.isFile()) {
      try {
        List<String> saved = Files.readAllLines(smUserFile.toPath());
        if (saved.size() == 2 && saved.get(0).equals(server))
          ParseUser.become(saved.get(1));
      } catch (Exception e) {
        setCurrentUser(null);
      }
    }
  }

  public static boolean isInitialized() {
    return smServer != null;
  }

  public static String getServer() {
    return smServer;
  }

  public static ParseUser getCurrentUser() {
    return smCurrentUser.get();
  }

  /** Stand-in plumbing (ParseUser's logIn/become/logOut): sets the current user, keeps its session, tells observers. */
  public static void setCurrentUser(ParseUser user) {
    File file = smUserFile;
    try {
      if (file != null && user == null)
        Files.deleteIfExists(file.toPath());
      else if (file != null && user.getSessionToken() != null) {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), List.of(smServer, user.getSessionToken()));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    ParseUser old = smCurrentUser.get();
    smCurrentUser.set(user);
    if (old != null && user != null && old != user)
      smLoginState.set(LoginState.UserLoggedOut); // a switch of users is a new login
    smLoginState.set(user == null ? LoginState.UserLoggedOut : LoginState.UserLoggedIn);
  }

  public static void addCurrentUserObserver(ValueObserver<? super ParseUser> observer) {
    smCurrentUser.addObserver(observer);
  }

  public static ObservableValueRW<LoginState> getLoginState() {
    return smLoginState;
  }

  /** The local object with that id, or null. */
  public static ParseObject getObject(String objectId) {
    return ParseObject.getIfExists(objectId);
  }

  public static <T extends ParseObject> T getOrStub(String objectId, Class<T> type) {
    return ParseObject.createWithoutData(type, objectId);
  }
}
