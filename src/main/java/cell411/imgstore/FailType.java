/*
 * Load outcome codes: failure kinds plus success, cancel and new-request.
 */
package cell411.imgstore;

public enum FailType {
    IO_ERROR,
    DECODING_ERROR,
    NETWORK_DENIED,
    OUT_OF_MEMORY,
    NEW_REQUEST,
    SUCCESS,
    CANCELED,
    UNKNOWN,
    ;

}
