// Stand-in for the Parse SDK's ParseException, unchecked here, with Parse's error codes.
package com.parse;

public class ParseException extends RuntimeException {
  public static final int OTHER_CAUSE = -1;
  public static final int CONNECTION_FAILED = 100;
  public static final int OBJECT_NOT_FOUND = 101;
  public static final int OPERATION_FORBIDDEN = 119;
  public static final int TIMEOUT = 124;
  public static final int SCRIPT_ERROR = 141;
  public static final int USERNAME_TAKEN = 202;
  public static final int EMAIL_TAKEN = 203;
  public static final int EMAIL_NOT_FOUND = 205;
  public static final int INVALID_SESSION_TOKEN = 209;

  private final int mCode;

  /**
   * The Parse SDK also has constructors taking a cause; this stub has none.
   */
  public ParseException(int code, String message) {
    super(message);
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
