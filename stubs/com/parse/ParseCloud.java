// Stand-in for the Parse SDK's ParseCloud: runs a cloud function on the in-process server as the current user.
package com.parse;

import com.parse.model.ParseObject;
import com.parse.model.ParseUser;
import com.parse.server.ParseServerStandIn;

import java.util.Map;

public final class ParseCloud {
  private ParseCloud() {
  }

  /** Blocking; the result is the function's (a HashMap); failures throw ParseException. */
  @SuppressWarnings("unchecked")
  public static <T> T run(String function, Map<String, ?> params) {
    ParseUser user = Parse.getCurrentUser();
    Object encoded = ParseObject.encode(params == null ? Map.of() : params);
    return (T) ParseServerStandIn.current().run(function, (Map<String, Object>) encoded,
        user == null ? null : user.getSessionToken());
  }
}
