package cell411.services;

import cell411.enums.RequestType;

/** Owns the rule for how an accepted request mutation affects local request state.
 * The server save is authoritative; the local removal is only an immediate projection
 * of that acknowledged change. A later graph refresh failure must not resurrect or
 * imply failure for a change that the server has already accepted.
 */
public final class RequestCompletion {
    private RequestCompletion() {}

    public enum Outcome { FAILED, COMMITTED, COMMITTED_REFRESH_PENDING }

    /**
     * A null type throws NullPointerException from the switch. Only friend and cell-join approve,
     * reject and cancel close a request.
     */
    public static boolean closesRequest(RequestType type) {
        switch (type) {
            case FriendApprove:
            case FriendReject:
            case FriendCancel:
            case CellJoinApprove:
            case CellJoinReject:
            case CellJoinCancel:
                return true;
            default:
                return false;
        }
    }

    public static Outcome reconcile(
            RequestType type,
            boolean serverAccepted,
            Runnable removeResolvedRequest,
            Runnable reloadAuthoritativeGraph) {
        // A save the server rejected changes nothing locally.
        if (!serverAccepted) return Outcome.FAILED;
        try {
            // If the removal throws, the reload is skipped, and the result is still
            // COMMITTED_REFRESH_PENDING.
            if (closesRequest(type)) removeResolvedRequest.run();
            reloadAuthoritativeGraph.run();
            return Outcome.COMMITTED;
        } catch (RuntimeException ignored) {
            // The server has already committed; only the local update failed.
            return Outcome.COMMITTED_REFRESH_PENDING;
        }
    }
}
