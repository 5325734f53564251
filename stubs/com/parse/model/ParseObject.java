// Stand-in for the Parse SDK's ParseObject (maker's modified SDK): fields, pointers, save/fetch against the
// in-process server stand-in, the client's identity map and subclass registration by @ParseClassName.
package com.parse.model;

import cell411.json.JSONArray;
import cell411.json.JSONObject;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.Parse;
import com.parse.server.ParseServerStandIn;
import com.parse.server.ParseServerStandIn.Ptr;
import com.parse.server.ParseServerStandIn.Rec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ParseObject {
  private static final Map<String, Class<? extends ParseObject>> SUBCLASSES = new ConcurrentHashMap<>();
  private static final Map<String, ParseObject> OBJECTS = new ConcurrentHashMap<>(); // identity map by id

  private final String mClassName;
  private volatile String mObjectId;
  private Date mCreatedAt;
  private final Map<String, Object> mData = new ConcurrentHashMap<>();
  private final Set<String> mDirty = ConcurrentHashMap.newKeySet();
  private boolean mFetched = true; // all data known (new local objects and fetched ones)

  public ParseObject() {
    mClassName = classNameOf(getClass());
  }

  public ParseObject(String className) {
    mClassName = className;
  }

  // ---- classes and the identity map ---------------------------------------------------------

  public static void registerSubclass(Class<? extends ParseObject> type) {
    SUBCLASSES.put(classNameOf(type), type);
  }

  /** The registered subclass for a server class name, or null (used by ParseSyncUtils). */
  public static Class<? extends ParseObject> getSubclass(String className) {
    return SUBCLASSES.get(className);
  }

  /** The @ParseClassName of type or its closest annotated superclass; ParseUser is "_User". */
  public static String classNameOf(Class<?> type) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      ParseClassName a = c.getAnnotation(ParseClassName.class);
      if (a != null)
        return a.value();
      if (c == ParseUser.class)
        return "_User";
    }
    throw new IllegalArgumentException("No @ParseClassName on " + type.getName());
  }

  /** The local object with that id (possibly without data), or null. */
  public static ParseObject getIfExists(String objectId) {
    return objectId == null ? null : OBJECTS.get(objectId);
  }

  /** The one local object for a server object, made (without data) when missing. */
  static ParseObject objectFor(String className, String objectId) {
    return OBJECTS.computeIfAbsent(objectId, id -> {
      Class<? extends ParseObject> type = SUBCLASSES.get(className);
      ParseObject o;
      try {
        o = type != null ? type.getDeclaredConstructor().newInstance()
            : className.equals("_User") ? new ParseUser() : new ParseObject(className);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + type, e);
      }
      o.mObjectId = id;
      o.mFetched = false;
      return o;
    });
  }

  public static <T extends ParseObject> T createWithoutData(Class<T> type, String objectId) {
    return type.cast(objectFor(classNameOf(type), objectId));
  }

  /** Stand-in plumbing: the local object for a server record, its data replaced by the record's (unsaved
   * local changes are kept). */
  public static ParseObject fromServer(Rec r) {
    ParseObject o = objectFor(r.cls, r.id);
    o.merge(r);
    return o;
  }

  private synchronized void merge(Rec r) {
    mCreatedAt = r.createdAt;
    mData.keySet().removeIf(k -> !mDirty.contains(k) && !r.data.containsKey(k));
    r.data.forEach((k, v) -> {
      if (!mDirty.contains(k))
        mData.put(k, decode(v));
    });
    mFetched = true;
  }

  // ---- value conversion ---------------------------------------------------------------------

  /** Stand-in plumbing: a client value in the server's form (objects become pointers; unsaved ones are saved). */
  public static Object encode(Object v) {
    if (v instanceof ParseObject o) {
      if (o.getObjectId() == null)
        o.save();
      return new Ptr(o.getClassName(), o.getObjectId());
    }
    if (v instanceof JSONArray || v instanceof JSONObject)
      return encode(local(v));
    if (v instanceof Collection<?> || v instanceof Map<?, ?>)
      return convert(v, true);
    return v instanceof Date d ? new Date(d.getTime()) : v;
  }

  private static Object decode(Object v) {
    if (v instanceof Ptr p)
      return objectFor(p.cls(), p.id());
    return v instanceof Collection<?> || v instanceof Map<?, ?> ? convert(v, false) : v;
  }

  /** Copies a list or map, encoding or decoding its elements. */
  private static Object convert(Object v, boolean toServer) {
    if (v instanceof Collection<?> c) {
      List<Object> out = new ArrayList<>();
      for (Object e : c)
        out.add(toServer ? encode(e) : decode(e));
      return out;
    }
    Map<String, Object> out = new LinkedHashMap<>();
    ((Map<?, ?>) v).forEach((k, e) -> out.put(String.valueOf(k), toServer ? encode(e) : decode(e)));
    return out;
  }

  /** Field values are kept as lists and maps (JSON arrays and objects included). */
  private static Object local(Object v) {
    if (v instanceof JSONArray a) {
      List<Object> l = new ArrayList<>();
      for (int i = 0; i < a.length(); i++)
        l.add(local(a.opt(i)));
      return l;
    }
    if (v instanceof JSONObject j) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (Iterator<String> it = j.keys(); it.hasNext(); ) {
        String k = it.next();
        m.put(k, local(j.opt(k)));
      }
      return m;
    }
    if (v instanceof Collection<?> c) {
      List<Object> l = new ArrayList<>();
      for (Object e : c)
        l.add(local(e));
      return l;
    }
    if (v instanceof Map<?, ?> m) {
      Map<String, Object> out = new LinkedHashMap<>();
      m.forEach((k, e) -> out.put(String.valueOf(k), local(e)));
      return out;
    }
    return v;
  }

  private static Object toJson(Object v) {
    if (v instanceof List<?> l) {
      JSONArray a = new JSONArray();
      for (Object e : l)
        a.put(toJson(e));
      return a;
    }
    if (v instanceof Map<?, ?> m) {
      JSONObject j = new JSONObject();
      m.forEach((k, e) -> j.put(String.valueOf(k), toJson(e)));
      return j;
    }
    return v;
  }

  // ---- identity and state -------------------------------------------------------------------

  public String getObjectId() {
    return mObjectId;
  }

  public void setObjectId(String objectId) {
    if (mObjectId != null)
      OBJECTS.remove(mObjectId, this);
    mObjectId = objectId;
    if (objectId != null)
      OBJECTS.putIfAbsent(objectId, this);
  }

  public String getClassName() {
    return mClassName;
  }

  public Date getCreatedAt() {
    return mCreatedAt;
  }

  public boolean isDirty() {
    return mObjectId == null || !mDirty.isEmpty();
  }

  public boolean isDataAvailable(String key) {
    return mFetched || mData.containsKey(key);
  }

  // ---- fields -------------------------------------------------------------------------------

  public void put(String key, Object value) {
    // A null value removes the key and marks it changed here, whereas the Parse SDK's put throws
    // IllegalArgumentException for a null value.
    if (value == null) {
      remove(key);
      return;
    }
    mData.put(key, local(value));
    mDirty.add(key);
  }

  public void remove(String key) {
    mData.remove(key);
    mDirty.add(key);
  }

  public boolean has(String key) {
    return mData.containsKey(key);
  }

  public Object get(String key) {
    return mData.get(key);
  }

  public String getString(String key) {
    return mData.get(key) instanceof String s ? s : null;
  }

  public int getInt(String key) {
    return mData.get(key) instanceof Number n ? n.intValue() : 0;
  }

  public double getDouble(String key) {
    return mData.get(key) instanceof Number n ? n.doubleValue() : 0;
  }

  public boolean getBoolean(String key) {
    return mData.get(key) instanceof Boolean b && b;
  }

  public ParseGeoPoint getParseGeoPoint(String key) {
    return mData.get(key) instanceof ParseGeoPoint p ? p : null;
  }

  public ParseObject getParseObject(String key) {
    return mData.get(key) instanceof ParseObject o ? o : null;
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> getList(String key) {
    return mData.get(key) instanceof List<?> l ? (List<T>) l : null;
  }

  public JSONArray getJSONArray(String key) {
    return mData.get(key) instanceof List<?> l ? (JSONArray) toJson(l) : null;
  }

  // ---- server calls (blocking) --------------------------------------------------------------

  private static String session() {
    ParseUser u = Parse.getCurrentUser();
    return u == null ? null : u.getSessionToken();
  }

  public synchronized void save() {
    ParseServerStandIn server = ParseServerStandIn.current();
    Map<String, Object> changes = new HashMap<>();
    Set<String> sent = Set.copyOf(mDirty);
    for (String k : sent)
      changes.put(k, encode(mData.get(k)));
    boolean create = mObjectId == null;
    String id = create ? server.newId() : mObjectId;
    if (create)
      OBJECTS.put(id, this); // live events for the new object find this instance
    try {
      Rec r = server.save(mClassName, id, create, changes, session());
      mObjectId = id;
      mDirty.removeAll(sent);
      merge(r);
    } catch (RuntimeException e) {
      if (create)
        OBJECTS.remove(id, this);
      throw e;
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized <T extends ParseObject> T fetch() {
    Rec r = mObjectId == null ? null : ParseServerStandIn.current().get(mObjectId);
    if (r == null)
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
    mDirty.clear();
    merge(r);
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public <T extends ParseObject> T fetchIfNeeded() {
    return mFetched ? (T) this : fetch();
  }

  @Override
  public String toString() {
    return mClassName + "(" + mObjectId + ")";
  }
}
