// Stand-in for the Parse SDK's ParseUser: log in/out against the in-process server stand-in, session, password reset.
package com.parse.model;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.server.ParseServerStandIn;

public class ParseUser extends ParseObject {
  private volatile String mSessionToken;

  public ParseUser() {
  }

  /** Blocking; a wrong password fails with 101, an unverified email with 205 "User email is not verified.". */
  public static ParseUser logIn(String username, String password) {
    return become(ParseServerStandIn.current().logIn(username, password).sessionToken());
  }

  /** Makes the user of a session token the current user. */
  public static ParseUser become(String sessionToken) {
    ParseServerStandIn.Rec r = ParseServerStandIn.current().userForSession(sessionToken);
    if (r == null)
      throw new ParseException(ParseException.INVALID_SESSION_TOKEN, "Invalid session token");
    ParseUser user = (ParseUser) fromServer(r);
    user.mSessionToken = sessionToken;
    Parse.setCurrentUser(user);
    return user;
  }

  public static void logOut() {
    ParseUser user = Parse.getCurrentUser();
    if (user != null && user.mSessionToken != null && Parse.isInitialized())
      ParseServerStandIn.current().logOut(user.mSessionToken);
    if (user != null)
      user.mSessionToken = null;
    Parse.setCurrentUser(null);
  }

  /** The server mails a reset link; an unknown email fails with 205. */
  public static void requestPasswordReset(String email) {
    ParseServerStandIn.current().requestPasswordReset(email);
  }

  public String getSessionToken() {
    return mSessionToken;
  }

  public String getEmail() {
    return getString("email");
  }
}
