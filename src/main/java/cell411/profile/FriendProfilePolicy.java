/*
 * Decides whether the current user may message another user: both ids must be non-null, non-empty
 * and different from each other, the two must be friends, and the friend must not be blocked.
 */
package cell411.profile;

import javax.annotation.Nullable;

public final class FriendProfilePolicy {
    private FriendProfilePolicy() {
    }

    public static boolean canMessage(
            @Nullable String aCurrentUserId,
            @Nullable String aFriendUserId,
            boolean aFriend,
            boolean aBlocked) {
        return aCurrentUserId != null
                && !aCurrentUserId.isEmpty()
                && aFriendUserId != null
                && !aFriendUserId.isEmpty()
                && !aCurrentUserId.equals(aFriendUserId)
                && aFriend
                && !aBlocked;
    }
}
