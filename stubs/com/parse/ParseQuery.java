// Stand-in for the Parse SDK's ParseQuery: constraints evaluated for real on the in-process server stand-in.
package com.parse;

import com.parse.model.ParseObject;
import com.parse.server.ParseServerStandIn;
import com.parse.server.ParseServerStandIn.Ptr;
import com.parse.server.ParseServerStandIn.Rec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class ParseQuery<T extends ParseObject> {
  private final String mClassName;
  private final List<Predicate<Rec>> mWhere = new ArrayList<>();
  private final Set<String> mInclude = new LinkedHashSet<>();
  private String mOrderDesc;
  private int mLimit = 100; // Parse's default

  public ParseQuery(String className) {
    mClassName = className;
  }

  public static <T extends ParseObject> ParseQuery<T> getQuery(Class<T> type) {
    return new ParseQuery<>(ParseObject.classNameOf(type));
  }

  /** Matches what any of the queries matches. */
  @SafeVarargs
  public static <T extends ParseObject> ParseQuery<T> or(ParseQuery<T>... queries) {
    // The Parse SDK's or takes a List and throws IllegalArgumentException for an empty one or for
    // queries on different classes; this varargs stub fails on none with
    // ArrayIndexOutOfBoundsException and never compares class names.
    List<ParseQuery<T>> all = List.of(queries);
    ParseQuery<T> q = new ParseQuery<>(queries[0].mClassName);
    q.mWhere.add(r -> all.stream().anyMatch(x -> x.matches(r)));
    return q;
  }

  private static Object ref(Object v) {
    return v instanceof ParseObject o ? new Ptr(o.getClassName(), o.getObjectId()) : v;
  }

  /** On an array field: arrays holding the value. */
  public ParseQuery<T> whereEqualTo(String key, Object value) {
    Object v = ref(value);
    mWhere.add(r -> ParseServerStandIn.matchesValue(r.get(key), v));
    return this;
  }

  public ParseQuery<T> whereContainedIn(String key, Collection<?> values) {
    List<Object> vs = new ArrayList<>();
    for (Object v : values)
      vs.add(ref(v));
    mWhere.add(r -> vs.stream().anyMatch(v -> ParseServerStandIn.matchesValue(r.get(key), v)));
    return this;
  }

  /** Regex search of a string field; modifiers "i" = ignore case. */
  public ParseQuery<T> whereMatches(String key, String regex, String modifiers) {
    Pattern p = Pattern.compile(regex, modifiers != null && modifiers.contains("i")
        ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    mWhere.add(r -> r.get(key) instanceof String s && p.matcher(s).find());
    return this;
  }

  public ParseQuery<T> include(String key) {
    mInclude.add(key);
    return this;
  }

  public ParseQuery<T> orderByDescending(String key) {
    mOrderDesc = key;
    return this;
  }

  public ParseQuery<T> setLimit(int limit) {
    mLimit = limit;
    return this;
  }

  public String getClassName() {
    return mClassName;
  }

  /** Stand-in plumbing: whether a stored object satisfies this query. */
  public boolean matches(Rec r) {
    return r.cls.equals(mClassName) && mWhere.stream().allMatch(w -> w.test(r));
  }

  /** Blocking. */
  public List<T> find() {
    ParseServerStandIn server = ParseServerStandIn.current();
    return toObjects(server, server.find(mClassName, this::matches, mOrderDesc, mLimit));
  }

  /** Blocking; 101 when no object with that id matches. */
  public T get(String objectId) {
    ParseServerStandIn server = ParseServerStandIn.current();
    Rec r = server.get(objectId);
    if (r == null || !matches(r))
      throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
    return toObjects(server, List.of(r)).get(0);
  }

  @SuppressWarnings("unchecked")
  private List<T> toObjects(ParseServerStandIn server, List<Rec> recs) {
    List<T> out = new ArrayList<>();
    for (Rec r : recs) {
      out.add((T) ParseObject.fromServer(r));
      // Only top-level keys are followed here; a dotted path such as "a.b", which the Parse SDK
      // resolves, finds no field and includes nothing.
      for (String key : mInclude) {
        Object v = r.get(key);
        for (Object e : v instanceof Collection<?> c ? c : java.util.Collections.singletonList(v)) {
          Rec included = e instanceof Ptr p ? server.get(p.id()) : null;
          if (included != null)
            ParseObject.fromServer(included);
        }
      }
    }
    return out;
  }
}
