// Stand-in for the Parse LiveQuery client's LiveQueryException.
package com.parse.livequery;

public class LiveQueryException extends Exception {
  public LiveQueryException(String message, Throwable cause) {
    super(message, cause);
  }
}
