/*
 * Membership states of a cell; each state's action string is discarded by the constructor.
 */
package cell411.enums;

public enum CellStatus {

    INITIALIZING(""), OWNER("delete"),
    PENDING("resend"), JOINED("leave"),
    NOT_JOINED("join");

    CellStatus(String action) {

    }
}
