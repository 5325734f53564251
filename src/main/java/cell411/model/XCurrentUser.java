/*
 * Lazily created process-wide holder that caches the Parse current user as an XUser on first
 * request.
 */
package cell411.model;

import com.parse.Parse;

public class XCurrentUser {
    private static XCurrentUser smInstance;

    public static XCurrentUser get()
    {
        if (smInstance == null) {
            smInstance = new XCurrentUser();
        }
        return smInstance;
    }

    /**
     * Drops the holder so the next get() builds a new one and reads the Parse current user again.
     */
    public static void clear()
    {
        smInstance=null;
    }
    XUser mUser;
    public XUser getUser()
    {
        if (mUser == null) {
            mUser = (XUser) Parse.getCurrentUser();
        }
        return mUser;
    }
}
