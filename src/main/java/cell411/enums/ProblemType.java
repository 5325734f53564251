package cell411.enums;

/** Alert types; the server and drafts store toString(). */
public enum ProblemType {
  General, Panic, Medical, Fire, Danger, Criminal, CarAccident, BrokenCar, Hijack, Bullied,
  PhysicalAbuse, PoliceInteraction, PoliceArrest, PulledOver, Trapped, NaturalDisaster,
  UnRecognized, Photo, Video;

  /** The type named by text (case ignored), or null for null or unknown text. */
  public static ProblemType fromString(String text) {
    for (ProblemType t : values())
      if (t.toString().equalsIgnoreCase(text))
        return t;
    return null;
  }
}
