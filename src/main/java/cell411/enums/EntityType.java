package cell411.enums;

/** What a chat room belongs to. */
public enum EntityType {
  PUBLIC_CELL, PRIVATE_CELL, ALERT, USER
}
