package cell411.enums;

/** Request actions handled by the server's handleRequest; the name is sent as "type". */
public enum RequestType {
  FriendRequest, FriendApprove, FriendReject, FriendCancel, FriendResend,
  CellJoinRequest, CellJoinApprove, CellJoinReject, CellJoinCancel, CellJoinResend
}
