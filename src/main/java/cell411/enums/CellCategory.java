package cell411.enums;

/** Category of a public cell; stored on the server as its toString(). */
public enum CellCategory {
  None, Community, Neighborhood, Activism, Education, Faith, Business, Government;

  /** The constant whose text is s (case ignored); IllegalArgumentException for other text. */
  public static CellCategory forString(String s) {
    for (CellCategory c : values())
      if (c.toString().equalsIgnoreCase(s))
        return c;
    throw new IllegalArgumentException("No cell category " + s);
  }
}
