// Stand-in for the Parse server's cloud code: each function does its work on the in-process store.
package com.parse.server;

import com.parse.ParseException;
import com.parse.model.ParseGeoPoint;
import com.parse.server.ParseServerStandIn.Legacy;
import com.parse.server.ParseServerStandIn.Ptr;
import com.parse.server.ParseServerStandIn.Rec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CloudCode {
  private static final List<String> PROTECTED = List.of("username", "email", "password", "captchaToken",
      "emailVerified", "sessionToken", "objectId", "createdAt", "updatedAt");

  private CloudCode() {
  }

  static Object run(ParseServerStandIn s, String fn, Map<String, Object> p, Rec me) {
    return switch (fn) {
      case "signUp" -> signUp(s, p);
      case "resendVerification" -> resendVerification(s, p);
      case "beginHistoricalClaim" -> beginClaim(s, p);
      case "confirmHistoricalClaim" -> confirmClaim(s, p, need(me));
      case "sendAlert" -> sendAlert(s, p, need(me));
      case "ensureChatRoom" -> ensureChatRoom(s, p, need(me));
      case "registerPushDevice" -> registerPush(s, p, need(me));
      case "unregisterPushDevice" -> unregisterPush(s, p, need(me));
      case "relationships" -> relationships(s, need(me));
      case "handleRequest" -> handleRequest(s, p, need(me));
      default -> throw fail("Invalid function: \"" + fn + "\"");
    };
  }

  // ---- helpers ------------------------------------------------------------------------------

  private static Rec need(Rec me) {
    if (me == null)
      throw new ParseException(ParseException.INVALID_SESSION_TOKEN, "Please sign in first.");
    return me;
  }

  private static ParseException fail(String message) {
    return new ParseException(ParseException.SCRIPT_ERROR, message);
  }

  private static String str(Map<String, Object> p, String key) {
    Object v = p.get(key);
    return v == null ? null : String.valueOf(v).trim();
  }

  private static String lc(String s) {
    return s == null ? null : s.toLowerCase(Locale.US);
  }

  private static HashMap<String, Object> result(boolean success, Object... kv) {
    HashMap<String, Object> r = new HashMap<>();
    r.put("success", success);
    for (int i = 0; i < kv.length; i += 2)
      r.put((String) kv[i], kv[i + 1]);
    return r;
  }

  private static HashMap<String, Object> ok(Object... kv) {
    return result(true, kv);
  }

  private static HashMap<String, Object> no(String message) {
    return result(false, "message", message);
  }

  private static String idOf(Object v) {
    return v instanceof Ptr ptr ? ptr.id() : v == null ? null : String.valueOf(v);
  }

  private static List<String> ids(Object list) {
    List<String> out = new ArrayList<>();
    if (list instanceof Collection<?> c)
      for (Object e : c)
        out.add(idOf(e));
    return out;
  }

  private static List<String> idsOf(List<Rec> recs) {
    List<String> out = new ArrayList<>();
    for (Rec r : recs)
      out.add(r.id);
    return out;
  }

  private static boolean owns(Rec r, String userId) {
    return userId.equals(idOf(r.data.get("owner")));
  }

  private static boolean isMember(Rec cell, String userId) {
    return ids(cell.data.get("members")).contains(userId);
  }

  /** Owner and members of a cell, owner and audience of an alert. */
  private static List<String> people(Rec r) {
    List<String> out = new ArrayList<>();
    if (r.data.get("owner") != null)
      out.add(idOf(r.data.get("owner")));
    out.addAll(ids(r.data.get(r.cls.equals("Alert") ? "audience" : "members")));
    return out;
  }

  private static Rec first(List<Rec> recs) {
    return recs.isEmpty() ? null : recs.get(0);
  }

  // ---- accounts -----------------------------------------------------------------------------

  private static Object signUp(ParseServerStandIn s, Map<String, Object> p) {
    String captcha = str(p, "captchaToken");
    if (captcha == null || !captcha.matches("[\\x21-\\x7e]{16,4096}"))
      throw fail("The human check failed. Please try again.");
    String email = lc(str(p, "email"));
    String username = p.get("username") == null ? email : lc(str(p, "username"));
    Object password = p.get("password");
    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+"))
      throw fail("A valid email address is required.");
    if (!(password instanceof String pw) || pw.isEmpty())
      throw fail("A password is required.");
    if (s.userBy("username", username) != null)
      throw new ParseException(ParseException.USERNAME_TAKEN, "Account already exists for this username.");
    if (s.userBy("email", email) != null)
      throw new ParseException(ParseException.EMAIL_TAKEN, "Account already exists for this email address.");
    Map<String, Object> fields = new HashMap<>(p);
    fields.keySet().removeAll(PROTECTED);
    s.createUser(username, pw, email, false, fields);
    sendVerification(s, email);
    return ok("message", "Account created. Check " + email + " for the confirmation link.");
  }

  private static void sendVerification(ParseServerStandIn s, String email) {
    s.mail(email, "Please confirm your email", "Confirm your email address to activate your account: " + s.url
        + "apps/verify_email?username=" + email, null);
  }

  private static Object resendVerification(ParseServerStandIn s, Map<String, Object> p) {
    String email = lc(str(p, "email"));
    Rec u = s.userBy("email", email);
    if (u != null && !Boolean.TRUE.equals(u.data.get("emailVerified")))
      sendVerification(s, (String) u.data.get("email"));
    return ok("message", "If that address has an unconfirmed account, a new confirmation email is on its way.");
  }

  private static Object beginClaim(ParseServerStandIn s, Map<String, Object> p) {
    String email = lc(str(p, "email"));
    Legacy l = email == null ? null : s.mLegacy.get(email);
    if (l == null || !l.password().equals(p.get("password")))
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "No old account matches that email and password.");
    if (l.claimedBy()[0] != null)
      throw fail("That old account was already restored.");
    String proof = ParseServerStandIn.newToken(10);
    s.mClaimTokens.put(proof, email);
    s.mail(email, "Your account restore code", "To restore your old account, sign in to your new account and"
        + " enter this code: " + proof, proof);
    return ok();
  }

  private static Object confirmClaim(ParseServerStandIn s, Map<String, Object> p, Rec me) {
    String proof = p.containsKey("token") ? str(p, "token") : str(p, "proof");
    String email = proof == null ? null : s.mClaimTokens.get(proof);
    Legacy l = email == null ? null : s.mLegacy.get(email);
    if (l == null || l.claimedBy()[0] != null)
      throw fail("That restore code is not valid.");
    s.mClaimTokens.remove(proof);
    l.claimedBy()[0] = me.id;
    Map<String, Object> fields = new HashMap<>(l.fields());
    fields.keySet().removeAll(PROTECTED);
    fields.put("legacyEmail", email);
    s.put("_User", null, me.id, fields);
    return ok("message", "Your old account was restored.");
  }

  // ---- alerts, chat, push -------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private static Object sendAlert(ParseServerStandIn s, Map<String, Object> p, Rec me) {
    if (!(p.get("alert") instanceof Map<?, ?> m))
      throw fail("No alert given.");
    Map<String, Object> a = (Map<String, Object>) m;
    String alertId = str(a, "alertId"), type = str(a, "problemType");
    if (alertId == null || alertId.isEmpty() || type == null || type.isEmpty())
      throw fail("An alert needs an alertId and a problemType.");
    if (!(a.get("location") instanceof ParseGeoPoint location))
      throw fail("An alert needs a location.");
    // A retried send (same alertId) finds the alert saved the first time.
    Rec old = first(s.all("Alert", r -> owns(r, me.id) && alertId.equals(r.data.get("alertId"))));
    if (old != null)
      return ok("alertId", old.id, "count", ids(old.data.get("audience")).size());
    Set<String> audience = new LinkedHashSet<>();
    for (String key : ids(p.get("audience"))) {
      switch (key) {
        case "global" -> audience.addAll(idsOf(s.all("_User", r -> true)));
        case "allFriends" -> audience.addAll(ids(me.data.get("friends")));
        case "allCells" -> {
          for (Rec c : s.all("PrivateCell", r -> owns(r, me.id)))
            audience.addAll(people(c));
          for (Rec c : s.all("PublicCell", r -> owns(r, me.id) || isMember(r, me.id)))
            audience.addAll(people(c));
        }
        default -> {
          Rec c = s.mObjects.get(key);
          if (c != null && (c.cls.equals("PrivateCell") && owns(c, me.id)
              || c.cls.equals("PublicCell") && (owns(c, me.id) || isMember(c, me.id))))
            audience.addAll(people(c));
        }
      }
    }
    audience.remove(me.id);
    audience.removeIf(id -> s.mObjects.get(id) == null || !s.mObjects.get(id).cls.equals("_User"));
    List<Object> users = new ArrayList<>();
    for (String id : audience)
      users.add(new Ptr("_User", id));
    Map<String, Object> d = new HashMap<>();
    d.put("owner", me.ptr());
    d.put("problemType", type);
    d.put("alertId", alertId);
    d.put("location", location);
    d.put("audience", users);
    d.put("headline", a.get("headline"));
    d.put("note", a.get("note"));
    if (a.get("imageData") != null)
      d.put("photo", "data:image/jpeg;base64," + a.get("imageData"));
    Rec alert = s.put("Alert", null, null, d);
    return ok("alertId", alert.id, "count", audience.size());
  }

  private static String nameOf(Rec r) {
    for (String k : new String[]{"name", "headline", "problemType"})
      if (r.data.get(k) != null)
        return String.valueOf(r.data.get(k));
    return (r.data.getOrDefault("firstName", "") + " " + r.data.getOrDefault("lastName", "")).trim();
  }

  private static Object ensureChatRoom(ParseServerStandIn s, Map<String, Object> p, Rec me) {
    String cls = str(p, "entityClass"), id = str(p, "entityId");
    Rec e = id == null ? null : s.mObjects.get(id);
    if (e == null || cls != null && !cls.equals(e.cls))
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
    boolean user = e.cls.equals("_User");
    List<String> people = user ? List.of(me.id, e.id) : people(e);
    if (user && e.id.equals(me.id))
      throw fail("You cannot chat with yourself.");
    if (!people.contains(me.id))
      throw new ParseException(ParseException.OPERATION_FORBIDDEN, "You are not part of that " + e.cls + ".");
    Rec room = first(s.all("ChatRoom", r -> e.cls.equals(r.data.get("entityClass")) && (user
        ? new HashSet<>(ids(r.data.get("participantIds"))).equals(Set.of(me.id, e.id))
        : e.id.equals(r.data.get("entityId")))));
    if (room == null) {
      Map<String, Object> d = new HashMap<>();
      d.put("name", user ? nameOf(me) + " & " + nameOf(e) : nameOf(e));
      d.put("entityClass", e.cls);
      d.put("entityId", e.id);
      d.put("participantIds", new ArrayList<>(new LinkedHashSet<>(people)));
      room = s.put("ChatRoom", null, null, d);
      if (!user)
        s.put(e.cls, null, e.id, Map.of("chatRoom", room.ptr()));
    } else if (!ids(room.data.get("participantIds")).contains(me.id)) {
      List<String> ids = ids(room.data.get("participantIds"));
      ids.add(me.id);
      s.put("ChatRoom", null, room.id, Map.of("participantIds", ids));
    }
    return ok("roomId", room.id);
  }

  private static Object registerPush(ParseServerStandIn s, Map<String, Object> p, Rec me) {
    String token = str(p, "token"), device = str(p, "deviceId");
    if (token == null || token.isEmpty() || device == null || device.isEmpty())
      throw fail("A token and a deviceId are required.");
    Rec old = first(s.all("_Installation", r -> device.equals(r.data.get("installationId"))));
    s.put("_Installation", null, old == null ? null : old.id,
        Map.of("installationId", device, "deviceToken", token, "user", me.ptr()));
    return ok();
  }

  private static Object unregisterPush(ParseServerStandIn s, Map<String, Object> p, Rec me) {
    String device = str(p, "deviceId");
    List<Rec> recs = s.all("_Installation", r -> r.data.get("installationId") != null
        && r.data.get("installationId").equals(device) && me.id.equals(idOf(r.data.get("user"))));
    for (Rec r : recs)
      s.delete(r.id);
    return ok("removed", recs.size());
  }

  // ---- relationships and requests -----------------------------------------------------------

  private static Object relationships(ParseServerStandIn s, Rec me) {
    String u = me.id;
    HashMap<String, Object> r = new HashMap<>();
    r.put("_User:friends:_User:objectId:*", ids(me.data.get("friends")));
    r.put("_User:connectedTo:ChatRoom:objectId:*",
        idsOf(s.all("ChatRoom", x -> ids(x.data.get("participantIds")).contains(u))));
    r.put("_User:memberOf:PublicCell:objectId:*", idsOf(s.all("PublicCell", x -> owns(x, u) || isMember(x, u))));
    r.put("_User:ownerOf:PrivateCell:objectId:*", idsOf(s.all("PrivateCell", x -> owns(x, u))));
    r.put("_User:audienceOf:Alert:objectId:*",
        idsOf(s.all("Alert", x -> owns(x, u) || ids(x.data.get("audience")).contains(u))));
    r.put("_User:sentTo:Request:objectId:*", idsOf(s.all("Request", x -> pending(x) && to(x, u))));
    r.put("_User:owner:Request:objectId:*", idsOf(s.all("Request", x -> pending(x) && owns(x, u))));
    return r;
  }

  private static boolean pending(Rec r) {
    return "PENDING".equals(r.data.get("status"));
  }

  private static boolean to(Rec r, String userId) {
    return userId.equals(idOf(r.data.get("sentTo")));
  }

  private static Object handleRequest(ParseServerStandIn s, Map<String, Object> p, Rec me) {
    String type = String.valueOf(p.get("type"));
    Rec t = s.mObjects.get(idOf(p.get("objectId")));
    if (t == null)
      return no("That no longer exists.");
    if (type.equals("FriendRequest")) {
      if (!t.cls.equals("_User") || t.id.equals(me.id))
        return no("You cannot send yourself a friend request.");
      if (ids(me.data.get("friends")).contains(t.id))
        return no("You are already friends.");
      if (!s.all("Request", x -> pending(x) && x.data.get("cell") == null
          && (owns(x, me.id) && to(x, t.id) || owns(x, t.id) && to(x, me.id))).isEmpty())
        return no("A friend request is already pending.");
      s.put("Request", null, null, Map.of("owner", me.ptr(), "sentTo", t.ptr(), "status", "PENDING"));
      return ok("message", "Friend request sent.");
    }
    if (type.equals("CellJoinRequest")) {
      if (!t.cls.equals("PublicCell") || t.data.get("owner") == null)
        return no("That is not a cell you can join.");
      if (owns(t, me.id) || isMember(t, me.id))
        return no("You are already in that cell.");
      if (!s.all("Request", x -> pending(x) && owns(x, me.id) && t.id.equals(idOf(x.data.get("cell")))).isEmpty())
        return no("A join request is already pending.");
      s.put("Request", null, null,
          Map.of("owner", me.ptr(), "sentTo", t.data.get("owner"), "cell", t.ptr(), "status", "PENDING"));
      return ok("message", "Join request sent.");
    }
    if (!t.cls.equals("Request") || (t.data.get("cell") != null) != type.startsWith("CellJoin"))
      return no("That is not a request of this kind.");
    String requester = idOf(t.data.get("owner"));
    Object status = t.data.get("status");
    boolean allowed = switch (type) {
      case "FriendApprove", "FriendReject" -> to(t, me.id) && pending(t);
      case "CellJoinApprove", "CellJoinReject" -> {
        Rec cell = s.mObjects.get(idOf(t.data.get("cell")));
        yield cell != null && owns(cell, me.id) && pending(t);
      }
      case "FriendCancel", "CellJoinCancel" -> owns(t, me.id) && pending(t);
      case "FriendResend", "CellJoinResend" -> owns(t, me.id) && !"APPROVED".equals(status);
      default -> false;
    };
    if (!allowed)
      return no("That request can no longer be answered.");
    String next = type.endsWith("Approve") ? "APPROVED" : type.endsWith("Reject") ? "REJECTED"
        : type.endsWith("Cancel") ? "CANCELLED" : "PENDING";
    if (type.equals("FriendApprove")) {
      addFriend(s, me.id, requester);
      addFriend(s, requester, me.id);
    } else if (type.equals("CellJoinApprove")) {
      Rec cell = s.mObjects.get(idOf(t.data.get("cell")));
      if (!isMember(cell, requester)) {
        List<Object> members = new ArrayList<>(cell.data.get("members") instanceof List<?> l ? l : List.of());
        members.add(new Ptr("_User", requester));
        s.put(cell.cls, null, cell.id, Map.of("members", members));
      }
    }
    s.put("Request", null, t.id, Map.of("status", next));
    return ok("message", "Request " + next.toLowerCase(Locale.US) + ".");
  }

  private static void addFriend(ParseServerStandIn s, String userId, String friendId) {
    Rec u = s.mObjects.get(userId);
    List<String> friends = ids(u == null ? null : u.data.get("friends"));
    if (u != null && !friends.contains(friendId)) {
      friends.add(friendId);
      s.put("_User", null, userId, Map.of("friends", friends));
    }
  }
}
