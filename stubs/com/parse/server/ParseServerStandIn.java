// Stand-in for the Parse server (in-process, one store per server URL). The com.parse SDK stand-in talks to it;
// runs and tests use its public calls to act as the people outside the app (mail, legacy accounts, verification).
package com.parse.server;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.model.ObjectEvent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public final class ParseServerStandIn {
  private static final Map<String, ParseServerStandIn> SERVERS = new ConcurrentHashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  public static ParseServerStandIn forUrl(String url) {
    return SERVERS.computeIfAbsent(url, ParseServerStandIn::new);
  }

  /** The server of the URL Parse was initialised with. */
  public static ParseServerStandIn current() {
    if (!Parse.isInitialized())
      throw new IllegalStateException("You must call Parse.initialize before using the Parse library.");
    return forUrl(Parse.getServer());
  }

  /** A pointer as stored on the server. */
  public record Ptr(String cls, String id) {}

  public record Mail(String to, String subject, String body, String token) {}

  public record Login(String sessionToken, Rec user) {}

  /** One stored object. */
  public static final class Rec {
    public final String cls, id;
    public final Date createdAt;
    public Date updatedAt;
    public final Map<String, Object> data;

    Rec(String cls, String id, Date createdAt, Date updatedAt, Map<String, Object> data) {
      this.cls = cls;
      this.id = id;
      this.createdAt = createdAt;
      this.updatedAt = updatedAt;
      this.data = data;
    }

    public Object get(String key) {
      return switch (key) {
        case "objectId" -> id;
        case "createdAt" -> createdAt;
        case "updatedAt" -> updatedAt;
        default -> data.get(key);
      };
    }

    public Ptr ptr() {
      return new Ptr(cls, id);
    }

    @SuppressWarnings("unchecked")
    Rec copy() {
      return new Rec(cls, id, createdAt, updatedAt, (Map<String, Object>) deepCopy(data));
    }
  }

  record Legacy(String password, Map<String, Object> fields, String[] claimedBy) {}

  private record Sub(String cls, Predicate<Rec> where, BiConsumer<ObjectEvent.Type, Rec> listener) {}

  public final String url;
  final Map<String, Rec> mObjects = new LinkedHashMap<>();
  private final Map<String, String> mPasswords = new HashMap<>(); // user id -> password
  private final Map<String, String> mSessions = new HashMap<>(); // session token -> user id
  final Map<String, String> mResetTokens = new HashMap<>(); // token -> user id
  final Map<String, String> mClaimTokens = new HashMap<>(); // proof -> legacy email
  final Map<String, Legacy> mLegacy = new HashMap<>(); // email -> legacy account
  private final List<Mail> mMail = new CopyOnWriteArrayList<>();
  private final List<Sub> mSubs = new CopyOnWriteArrayList<>();
  private final ExecutorService mEvents = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "parse-livequery");
    t.setDaemon(true);
    return t;
  });

  private ParseServerStandIn(String url) {
    this.url = url;
  }

  // ---- values -------------------------------------------------------------------------------

  static Object deepCopy(Object v) {
    if (v instanceof List<?> l) {
      List<Object> out = new ArrayList<>();
      for (Object e : l)
        out.add(deepCopy(e));
      return out;
    }
    if (v instanceof Map<?, ?> m) {
      Map<String, Object> out = new LinkedHashMap<>();
      m.forEach((k, e) -> out.put(String.valueOf(k), deepCopy(e)));
      return out;
    }
    return v instanceof Date d ? new Date(d.getTime()) : v;
  }

  private static boolean same(Object a, Object b) {
    if (a instanceof Number x && b instanceof Number y)
      return x.doubleValue() == y.doubleValue();
    return Objects.equals(a, b);
  }

  /** Parse's equality: a field holding an array matches when one of its elements equals the value. */
  public static boolean matchesValue(Object field, Object value) {
    if (field instanceof Collection<?> c && !(value instanceof Collection))
      return c.stream().anyMatch(e -> same(e, value));
    return same(field, value);
  }

  static String newToken(int len) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < len; i++)
      b.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return b.toString();
  }

  /** A fresh object id for this store. */
  public synchronized String newId() {
    String id;
    do
      id = newToken(10);
    while (mObjects.containsKey(id));
    return id;
  }

  // ---- objects ------------------------------------------------------------------------------

  public synchronized Rec get(String id) {
    Rec r = id == null ? null : mObjects.get(id);
    return r == null ? null : r.copy();
  }

  /** Objects of a class matching where, newest first by orderDesc when given, at most limit. */
  public synchronized List<Rec> find(String cls, Predicate<Rec> where, String orderDesc, int limit) {
    List<Rec> out = all(cls, where);
    if (orderDesc != null)
      out.sort((a, b) -> compare(b.get(orderDesc), a.get(orderDesc)));
    List<Rec> res = new ArrayList<>();
    for (Rec r : out.subList(0, Math.min(limit < 0 ? out.size() : limit, out.size())))
      res.add(r.copy());
    return res;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    if (a == null || b == null)
      return a == null ? (b == null ? 0 : -1) : 1;
    if (a instanceof Number x && b instanceof Number y)
      return Double.compare(x.doubleValue(), y.doubleValue());
    return a instanceof Comparable c && a.getClass() == b.getClass() ? c.compareTo(b) : 0;
  }

  List<Rec> all(String cls, Predicate<Rec> where) {
    List<Rec> out = new ArrayList<>();
    for (Rec r : mObjects.values())
      if (r.cls.equals(cls) && where.test(r))
        out.add(r);
    return out;
  }

  /**
   * A client save: changes (null value = remove) applied to the object id, created when create is set. Users may
   * only change themselves, and never their emailVerified flag.
   */
  public synchronized Rec save(String cls, String id, boolean create, Map<String, Object> changes, String session) {
    if ("_User".equals(cls)) {
      String me = mSessions.get(session);
      if (create || !id.equals(me))
        throw new ParseException(ParseException.OPERATION_FORBIDDEN, "Cannot modify user " + id + ".");
      changes = new HashMap<>(changes);
      changes.keySet().removeAll(List.of("emailVerified", "password", "sessionToken"));
    }
    return put(cls, create ? id : null, id, changes).copy();
  }

  /** Creates (id == null or unknown) or updates an object, then feeds the live queries. */
  Rec put(String cls, String newId, String id, Map<String, Object> changes) {
    Date now = new Date();
    Rec r = id == null ? null : mObjects.get(id);
    Rec before = r == null ? null : r.copy();
    if (r == null) {
      if (newId == null && id != null)
        throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
      String nid = newId == null ? newId() : newId;
      if (mObjects.containsKey(nid))
        throw new ParseException(ParseException.OTHER_CAUSE, "Duplicate object id " + nid);
      r = new Rec(cls, nid, now, now, new LinkedHashMap<>());
      mObjects.put(nid, r);
    } else if (!r.cls.equals(cls))
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
    for (Map.Entry<String, Object> e : changes.entrySet()) {
      if (e.getValue() == null)
        r.data.remove(e.getKey());
      else
        r.data.put(e.getKey(), deepCopy(e.getValue()));
    }
    r.updatedAt = now;
    publish(before, r.copy(), false);
    return r;
  }

  public synchronized void delete(String id) {
    Rec r = mObjects.remove(id);
    if (r == null)
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
    publish(r.copy(), null, true);
  }

  /** Runs' and tests' direct write (no user checks): returns the object id. */
  public synchronized String saveAsMaster(String cls, String id, Map<String, ?> fields) {
    return put(cls, null, id, new HashMap<>(fields)).id;
  }

  // ---- live queries -------------------------------------------------------------------------

  private void publish(Rec before, Rec after, boolean deleted) {
    String cls = deleted ? before.cls : after.cls;
    for (Sub s : mSubs) {
      if (!s.cls.equals(cls))
        continue;
      boolean was = before != null && s.where.test(before);
      boolean is = !deleted && s.where.test(after);
      ObjectEvent.Type t = deleted ? (was ? ObjectEvent.Type.DELETE : null)
          : before == null ? (is ? ObjectEvent.Type.CREATE : null)
          : was && is ? ObjectEvent.Type.UPDATE : is ? ObjectEvent.Type.ENTER : was ? ObjectEvent.Type.LEAVE : null;
      if (t != null) {
        Rec r = deleted ? before : after;
        mEvents.execute(() -> s.listener.accept(t, r.copy()));
      }
    }
  }

  /** Every later save/delete of a matching object reaches listener on the live-query thread. */
  public Object subscribe(String cls, Predicate<Rec> where, BiConsumer<ObjectEvent.Type, Rec> listener) {
    Sub s = new Sub(cls, where, listener);
    mSubs.add(s);
    return s;
  }

  public void unsubscribe(Object handle) {
    mSubs.remove(handle);
  }

  /** Runs r on the live-query thread. */
  public void post(Runnable r) {
    mEvents.execute(r);
  }

  // ---- users --------------------------------------------------------------------------------

  Rec userBy(String key, String value) {
    if (value == null)
      return null;
    for (Rec r : mObjects.values())
      if (r.cls.equals("_User") && value.equalsIgnoreCase(String.valueOf(r.data.get(key))))
        return r;
    return null;
  }

  public synchronized Login logIn(String username, String password) {
    Rec u = userBy("username", username);
    if (u == null)
      u = userBy("email", username);
    if (u == null || password == null || !password.equals(mPasswords.get(u.id)))
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Invalid username/password.");
    if (u.data.get("email") != null && !Boolean.TRUE.equals(u.data.get("emailVerified")))
      throw new ParseException(ParseException.EMAIL_NOT_FOUND, "User email is not verified.");
    String token = "r:" + newToken(32);
    mSessions.put(token, u.id);
    return new Login(token, u.copy());
  }

  public synchronized Rec userForSession(String token) {
    return get(token == null ? null : mSessions.get(token));
  }

  public synchronized void logOut(String token) {
    mSessions.remove(token);
  }

  public synchronized void requestPasswordReset(String email) {
    Rec u = userBy("email", email == null ? null : email.trim());
    if (u == null)
      throw new ParseException(ParseException.EMAIL_NOT_FOUND, "No user found with email " + email + ".");
    String token = newToken(24);
    mResetTokens.put(token, u.id);
    mail((String) u.data.get("email"), "Password reset",
        "Someone asked to reset your password. To choose a new one, open " + url
            + "apps/request_password_reset?token=" + token, token);
  }

  /** The person following the reset link: sets the new password (a token works once). */
  public synchronized void resetPassword(String token, String newPassword) {
    String id = mResetTokens.remove(token);
    if (id == null)
      throw new ParseException(ParseException.OTHER_CAUSE, "Invalid or used reset link.");
    mPasswords.put(id, newPassword);
  }

  /** Runs and tests: a user with a password; returns its id. */
  public synchronized String createUser(String username, String password, String email, boolean verified,
                                        Map<String, ?> fields) {
    Map<String, Object> data = new HashMap<>(fields == null ? Map.of() : fields);
    data.put("username", username);
    if (email != null)
      data.put("email", email.toLowerCase(Locale.US));
    data.put("emailVerified", verified);
    String id = put("_User", null, null, data).id;
    mPasswords.put(id, password);
    return id;
  }

  /** The person clicking the verification link of email. */
  public synchronized void verifyEmail(String email) {
    Rec u = userBy("email", email);
    if (u == null)
      throw new ParseException(ParseException.EMAIL_NOT_FOUND, "No user found with email " + email + ".");
    put("_User", null, u.id, Map.of("emailVerified", true));
  }

  /** An account of the old system that a signed-in user can claim (beginHistoricalClaim). */
  public synchronized void addLegacyAccount(String email, String password, Map<String, ?> fields) {
    mLegacy.put(email.toLowerCase(Locale.US),
        new Legacy(password, new HashMap<>(fields == null ? Map.of() : fields), new String[1]));
  }

  // ---- mail and cloud code ------------------------------------------------------------------

  void mail(String to, String subject, String body, String token) {
    mMail.add(new Mail(to, subject, body, token));
  }

  /** Every mail the server sent, oldest first. */
  public List<Mail> mail() {
    return List.copyOf(mMail);
  }

  /** A cloud function run as the user of session (null: nobody signed in). */
  public synchronized Object run(String function, Map<String, Object> params, String session) {
    Rec me = session == null ? null : mObjects.get(mSessions.get(session));
    if (session != null && me == null)
      throw new ParseException(ParseException.INVALID_SESSION_TOKEN, "Invalid session token");
    return CloudCode.run(this, function, params, me);
  }
}
