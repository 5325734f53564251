/*
 * Decides whether an activity may be used as a push target: present, not finishing, not destroyed.
 */
package com.melnedor.cell411;

public final class LiveActivityPolicy {
    private LiveActivityPolicy() {
    }

    public static boolean isUsableTarget(boolean hasActivity, boolean finishing, boolean destroyed) {
        return hasActivity && !finishing && !destroyed;
    }
}
