/*
 * Wraps an org.json array so callers see no checked JSONException: parse and numeric-read failures
 * become WrapperException. Nested objects and arrays are handed out as new wrappers around the
 * same org.json values, so edits made through any wrapper land in one underlying array.
 */
package cell411.json;

import cell411.utils.except.WrapperException;

/**
 * org.json's JSONArray (which it wraps) without checked exceptions; see JSONObject.
 */
public class JSONArray {
  final org.json.JSONArray mJs;

  public JSONArray() {
    this(new org.json.JSONArray());
  }

  JSONArray(org.json.JSONArray js) {
    mJs = js;
  }

  public JSONArray(String json) {
    try {
      mJs = new org.json.JSONArray(json);
    } catch (org.json.JSONException e) {
      throw new WrapperException("Bad JSON array", e);
    }
  }

  public int length() {
    return mJs.length();
  }

  /**
   * JSONObject.unwrap stores our wrappers as their org.json form, so the array never holds a
   * wrapper object that org.json cannot serialise.
   */
  public JSONArray put(Object value) {
    mJs.put(JSONObject.unwrap(value));
    return this;
  }

  public Object opt(int index) {
    return JSONObject.wrap(mJs.opt(index));
  }

  public JSONObject optJSONObject(int index) {
    org.json.JSONObject j = mJs.optJSONObject(index);
    return j == null ? null : new JSONObject(j);
  }

  public JSONArray optJSONArray(int index) {
    org.json.JSONArray a = mJs.optJSONArray(index);
    return a == null ? null : new JSONArray(a);
  }

  public String optString(int index) {
    return mJs.optString(index);
  }

  public double getDouble(int index) {
    try {
      return mJs.getDouble(index);
    } catch (org.json.JSONException e) {
      throw new WrapperException("getDouble " + index, e);
    }
  }

  @Override public String toString() {
    return mJs.toString();
  }
}
