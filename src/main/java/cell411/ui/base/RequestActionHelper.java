/*
 * Asks the user what to do with a friend or cell-join request, sends the chosen action to the data
 * server, and reports the outcome in dialogs owned by a host fragment. The public requestAction
 * shows a yes/no dialog, and the answer, together with ownership and whether the request has a
 * cell, picks one of eight RequestType values. A non-cancelable progress dialog stays up while the
 * server works. The reply is posted to the main thread and reaches mCallback only if the
 * generation counter is unchanged and the fragment still has a view. mRequestInFlight blocks
 * further actions until the result dialog is dismissed or release runs.
 */
package cell411.ui.base;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cell411.enums.RequestType;
import cell411.json.JSONObject;
import cell411.methods.Dialogs;
import cell411.model.JSONCallback;
import cell411.model.XPublicCell;
import cell411.model.XRequest;
import cell411.model.XUser;
import cell411.utils.concurrent.ThreadUtil;

import com.melnedor.cell411.R;

public class RequestActionHelper {

private final Fragment mHost;
/**
 * Set before the server call; cleared by the result dialog's dismiss listener, by mCallback when
 * the host is detached, or by release. While it is true, new actions are ignored.
 */
private boolean mRequestInFlight = false;
/** Dialog shown while the server is working. */
private AlertDialog mDialog;
/** Follow-up dialog shown when the request finishes. */
private AlertDialog mResultDialog;
/**
 * Incremented for each dispatched action and by release; a reply is delivered only if the value it
 * captured still matches.
 */
private int mGeneration;
/** What we last answered, so wording can name the right thing. */
private XRequest mAnsweredRequest;
/**
 * Read by resultMessage to pick the wording; set together with mAnsweredRequest just before the
 * server call.
 */
private RequestType mAnsweredType;

public RequestActionHelper(Fragment host) {
    mHost = host;
}

//--------------------------------------------------------------------------
// Entry point: ask Accept/Reject (or Resend/Cancel for outgoing requests).
//--------------------------------------------------------------------------

public void requestAction(XRequest req, boolean ownedByMe) {
    String msg = ownedByMe ? "Would you like to resend(yes) or cancel(no) your request?" : "Would you like to accept(yes) or reject(no) the request?";

    // The lambda's boolean is the yes/no answer and selects the private overload; for example, yes
    // on an outgoing request means resend.
    Dialogs.showYesNoDialog("Request", msg, accept ->
            requestAction(req, ownedByMe, accept));
}

//--------------------------------------------------------------------------
// Perform the chosen action, with feedback on both sides.
//--------------------------------------------------------------------------

private void requestAction(XRequest req, boolean ownedByMe, boolean accept) {
    // A second action while one is pending, or a host fragment that is no longer attached, does
    // nothing; neither early return touches the flag.
    if (mRequestInFlight) return;
    if (!mHost.isAdded()) return;
    mRequestInFlight = true;

    // A request with a cell is a cell-join request, otherwise a friend request; for example,
    // ownedByMe=false, accept=true and a non-null cell gives CellJoinApprove.
    boolean isCell = req.getCell() != null;
    RequestType type;
    if (ownedByMe) {
        type = accept
                ? (isCell ? RequestType.CellJoinResend : RequestType.FriendResend)
                : (isCell ? RequestType.CellJoinCancel : RequestType.FriendCancel);
    } else {
        type = accept
                ? (isCell ? RequestType.CellJoinApprove : RequestType.FriendApprove)
                : (isCell ? RequestType.CellJoinReject : RequestType.FriendReject);
    }

    // The progress dialog is built once and reused; setCancelable(false) stops back presses and
    // outside taps from dismissing it while the server works.
    if (mDialog == null) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mHost.requireContext());
        builder.setCancelable(false);
        mDialog = builder.create();
    }
    // The message is set on every call, because the reused dialog may still hold an earlier
    // action's text.
    mDialog.setMessage(progressMessage(type));
    mDialog.show();

    // Remember what we answered so the result wording can name it.
    mAnsweredRequest = req;
    mAnsweredType = type;

    // The captured value lets the reply tell whether release ran after this dispatch.
    final int generation = ++mGeneration;
    // The reply is posted to the main thread before any dialog is touched; the host checks keep
    // dialogs from being built for a fragment whose view is gone.
    BaseApp.getDataServer().handleRequest(type, req, null, (boolean ok, JSONObject js) ->
            ThreadUtil.onMain(() -> {
                if (generation == mGeneration && mHost.isAdded()
                        && mHost.getView() != null) {
                    mCallback.done(ok, js);
                }
            }));
}

/** Human wording for what is happening while we wait on the server. */
private static String progressMessage(RequestType type) {
    if (type == RequestType.FriendApprove)    return "Accepting the friend request…";
    if (type == RequestType.FriendReject)     return "Declining the friend request…";
    if (type == RequestType.FriendCancel)     return "Canceling the friend request…";
    if (type == RequestType.FriendResend)     return "Sending the friend request again…";
    if (type == RequestType.CellJoinApprove)  return "Approving the cell request…";
    if (type == RequestType.CellJoinReject)   return "Declining the cell request…";
    if (type == RequestType.CellJoinCancel)   return "Canceling the cell request…";
    if (type == RequestType.CellJoinResend)   return "Sending the cell request again…";
    return "Working…";
}

/**
 * User-facing outcome. Names the person and cell from the request we answered, and
 * never shows a server message that looks like raw JSON.
 */
private String resultMessage(boolean ok, JSONObject js) {
    // Success needs ok and no explicit false "success" field; a missing field counts as success,
    // so ok with js null or {} succeeds.
    final boolean success = ok && (js == null || js.optBoolean("success", true));
    if (!success) {
        // Show the server's message only when it is plain text.
        String why = js == null ? "" : js.optString("message", "");
        // Any brace or bracket marks the text as structured data, so {"error":1} gives the generic
        // retry text while plain text such as "Request expired" is shown as is.
        if (why == null || why.isEmpty()
                || why.indexOf('{') >= 0 || why.indexOf('[') >= 0) {
            return "That did not work. Please try again.";
        }
        return why;
    }

    // Both names come from the request stored at dispatch; either may be null, and each branch
    // falls back to wording without it.
    XRequest req = mAnsweredRequest;
    String person = friendName(req);
    String cellName = cellName(req);

    if (mAnsweredType == RequestType.FriendApprove) {
        return person == null ? "You are now friends."
                : "You are now friends with " + person + ".";
    }
    if (mAnsweredType == RequestType.FriendReject) {
        return person == null ? "You declined the friend request."
                : "You declined " + person + "'s friend request.";
    }
    if (mAnsweredType == RequestType.FriendCancel) {
        return person == null ? "You canceled the friend request."
                : "You canceled your friend request to " + person + ".";
    }
    if (mAnsweredType == RequestType.FriendResend) {
        return person == null ? "You sent the friend request again."
                : "You sent the friend request to " + person + " again.";
    }
    if (mAnsweredType == RequestType.CellJoinApprove) {
        if (person != null && cellName != null) {
            return person + " can now join " + cellName + ".";
        }
        return cellName != null
                ? "You approved the request to join " + cellName + "."
                : "You approved the cell request.";
    }
    if (mAnsweredType == RequestType.CellJoinReject) {
        return person != null && cellName != null
                ? "You declined " + person + "'s request to join " + cellName + "."
                : "You declined the cell request.";
    }
    if (mAnsweredType == RequestType.CellJoinCancel) {
        return cellName != null
                ? "You canceled your request to join " + cellName + "."
                : "You canceled the cell request.";
    }
    if (mAnsweredType == RequestType.CellJoinResend) {
        return cellName != null
                ? "You sent your request to join " + cellName + " again."
                : "You sent the cell request again.";
    }
    return "Done.";
}

/** Name of the other participant in a request (owner or recipient, whichever is not us). */
private static String friendName(XRequest req) {
    XUser other = otherPerson(req);
    if (other == null) return null;
    String name = other.getName();
    if (name == null || name.isEmpty() || "I have no name".equals(name)) return null;
    return name;
}

private static XUser otherPerson(XRequest req) {
    if (req == null) return null;
    XUser me = XUser.getCurrentUser();
    XUser owner = req.getOwner();
    XUser sentTo = req.getSentTo();
    // If the current user is the owner, the other side is the recipient, and the other way round;
    // with no current user or no match, the owner is preferred, then the recipient.
    if (me != null && owner != null && owner.hasSameId(me)) return sentTo;
    if (me != null && sentTo != null && sentTo.hasSameId(me)) return owner;
    return owner != null ? owner : sentTo;
}

private static String cellName(XRequest req) {
    if (req == null || req.getCell() == null) return null;
    XPublicCell cell = req.getCell();
    // Returns null unless isDataAvailable reports the "name" field, so the wording falls back to
    // the generic cell text.
    if (!cell.isDataAvailable("name")) return null;
    String name = cell.getName();
    return name == null || name.isEmpty() ? null : name;
}

/**
 * Cancel any in-flight request UI so an async answer that arrives later is ignored.
 */
public void release() {
    // The pending reply now fails its generation check in requestAction, so no result dialog
    // appears after release.
    mGeneration++; // invalidates any in-flight answer
    if (mDialog != null) {
        mDialog.dismiss();
        mDialog = null;
    }
    if (mResultDialog != null) {
        mResultDialog.dismiss();
        mResultDialog = null;
    }
    // Reset here because the dropped reply will never reach the dismiss listener that would
    // otherwise clear the flag.
    mRequestInFlight = false;
}

private final JSONCallback mCallback = new JSONCallback() {
    @Override
    public void done(boolean ok, JSONObject js) {
        // Re-posts itself when called off the main thread, since the dialog calls below must run
        // there.
        if (!ThreadUtil.isMainThread()) {
            ThreadUtil.onMain(() -> done(ok, js));
            return;
        }
        // The progress dialog is dismissed before the host check, so it is closed even when the
        // fragment has gone.
        if (mDialog != null) mDialog.dismiss();
        if (!mHost.isAdded()) {
            mRequestInFlight = false;
            return;
        }

        // Built once and reused; its dismiss listener is the normal place the in-flight flag is
        // cleared, so the next action is allowed only after the user closes this result.
        if (mResultDialog == null) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mHost.requireContext());
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_btn_ok,
                    (d, which) -> d.dismiss());
            mResultDialog = builder.create();
            mResultDialog.setOnDismissListener(d -> mRequestInFlight = false);
        }
        String msg = resultMessage(ok, js);
        // The server can report the action saved while the lists are stale; the note is added to
        // whatever wording resultMessage produced and warns against repeating the action.
        if (ok && js != null && js.optBoolean("refreshPending", false)) {
            msg += " Saved on the server, but the latest lists could not be loaded. "
                    + "Reopen the list to refresh; do not accept again.";
        }

        mResultDialog.setMessage(msg);
        // A second attachment check just before show; if it fails, the flag is cleared and nothing
        // is shown.
        if (!mHost.isAdded()) {
            mRequestInFlight = false;
            return;
        }

        mResultDialog.show();
    }
};
}
