/*
 * Wraps org.json's JSONObject and turns its checked JSONException into WrapperException. unwrap
 * and wrap are the bridge shared with JSONArray: our wrappers become org.json values on the way
 * in, and org.json containers become wrappers on the way out. Each read of a nested container
 * therefore yields a new wrapper over the same underlying data.
 */
package cell411.json;

import cell411.utils.except.WrapperException;

import java.util.Iterator;

/**
 * org.json's JSONObject (which it wraps) without checked exceptions: bad JSON, bad values and
 * missing keys of get* throw WrapperException. optString gives "" when the key is absent.
 */
public class JSONObject {
  final org.json.JSONObject mJs;

  public JSONObject() {
    this(new org.json.JSONObject());
  }

  JSONObject(org.json.JSONObject js) {
    mJs = js;
  }

  public JSONObject(String json) {
    try {
      mJs = new org.json.JSONObject(json);
    } catch (org.json.JSONException e) {
      throw new WrapperException("Bad JSON object", e);
    }
  }

  /** Our JSONObject/JSONArray values are stored as their org.json form. */
  static Object unwrap(Object o) {
    if (o instanceof JSONObject j)
      return j.mJs;
    if (o instanceof JSONArray a)
      return a.mJs;
    return o;
  }

  /**
   * Any other value, null included, passes through unchanged, so strings, numbers and booleans
   * come back as org.json stored them.
   */
  static Object wrap(Object o) {
    if (o instanceof org.json.JSONObject j)
      return new JSONObject(j);
    if (o instanceof org.json.JSONArray a)
      return new JSONArray(a);
    return o;
  }

  public JSONObject put(String name, Object value) {
    try {
      // put can still throw, wrapped, for values org.json rejects, for example a NaN or infinite
      // number.
      mJs.put(name, unwrap(value));
      return this;
    } catch (org.json.JSONException e) {
      throw new WrapperException("put " + name, e);
    }
  }

  public boolean has(String name) {
    return mJs.has(name);
  }

  public Iterator<String> keys() {
    return mJs.keys();
  }

  public Object opt(String name) {
    return wrap(mJs.opt(name));
  }

  /**
   * This also throws when the value is present but cannot be coerced to a number, not only when
   * the key is missing.
   */
  public double getDouble(String name) {
    try {
      return mJs.getDouble(name);
    } catch (org.json.JSONException e) {
      throw new WrapperException("getDouble " + name, e);
    }
  }

  public String optString(String name) {
    return mJs.optString(name);
  }

  public String optString(String name, String fallback) {
    return mJs.optString(name, fallback);
  }

  public boolean optBoolean(String name, boolean fallback) {
    return mJs.optBoolean(name, fallback);
  }

  public boolean optBoolean(String name) {
    return mJs.optBoolean(name);
  }

  public JSONObject optJSONObject(String name) {
    org.json.JSONObject j = mJs.optJSONObject(name);
    return j == null ? null : new JSONObject(j);
  }

  public JSONArray optJSONArray(String name) {
    org.json.JSONArray a = mJs.optJSONArray(name);
    return a == null ? null : new JSONArray(a);
  }

  @Override public String toString() {
    return mJs.toString();
  }
}
