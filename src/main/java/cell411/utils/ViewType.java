package cell411.utils;

/** Kinds of rows in the alert audience list. */
public enum ViewType {
  vtString,
  vtPrivateCell,
  vtPublicCell
}
