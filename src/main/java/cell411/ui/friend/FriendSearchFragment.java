/*
 * Runs the user search and the pending-request list off the main thread and builds their rows on
 * it, skipping the update when the view is already gone. onViewCreated finds the views and
 * registers one observer on three relation keys, and onDestroyView removes it, so each view gets
 * exactly one registration. Search merges four field queries into one list of users; reload
 * fetches the pending requests sent to or by me that have no cell. Each row's click pushes a
 * profile page, sends a friend request through the shared DataServer, or hands the request to
 * mHelper.
 */
package cell411.ui.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import cell411.enums.RequestType;
import cell411.logic.MyObserver;
import cell411.logic.RelationWatcher;
import cell411.logic.rel.Key;
import cell411.logic.rel.Rel;
import cell411.model.XRequest;
import cell411.model.XUser;
import cell411.ui.base.BaseApp;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.Reloadable;
import cell411.ui.base.RequestActionHelper;
import cell411.ui.profile.ProfileViewFragment;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseQuery;
import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds users by name or email and sends them friend requests; below, the pending friend
 * requests, answered (or, for my own, resent/cancelled) through RequestActionHelper.
 */
public class FriendSearchFragment extends BaseFragment implements Reloadable {
    private final RequestActionHelper mHelper = new RequestActionHelper(this);
    private LinearLayout mUsers;
    private LinearLayout mRequests;
    private TextView mNoRequests;
    /** Live changes to my requests or friends (RelationWatcher) reload the list. */
    private final MyObserver mRelObserver = (o, arg) -> ThreadUtil.onMain(this::reload);
    /**
     * The same array is used to add and to remove the observer, so the two always stay paired.
     */
    private static final Key[] WATCHED = {RelationWatcher.REQUESTS_TO_ME, RelationWatcher.MY_REQUESTS, RelationWatcher.FRIENDS};

    public FriendSearchFragment() {
        super(R.layout.fragment_search_friend);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUsers = findViewById(R.id.rv_users);
        mRequests = findViewById(R.id.rv_requests);
        mNoRequests = findViewById(R.id.txt_no_requests);
        // Any change on these keys posts reload to the main thread, which reruns the
        // pending-request query.
        for (Key key : WATCHED)
            Rel.getMap().getRel(key).addObserver(mRelObserver);
        SearchView search = findViewById(R.id.searchview_user);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing; a search runs only when the query is submitted.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume catches request changes made while this page was hidden.
        reload();
    }

    @Override
    public void onDestroyView() {
        mHelper.release();
        for (Key key : WATCHED)
            Rel.getMap().getRel(key).deleteObserver(mRelObserver);
        super.onDestroyView();
    }

    /** Users whose first name, last name, email or username contains the text. */
    void search(String text) {
        // A query that was blank or only spaces is already empty after the trim, so no search is
        // run.
        if (text.isEmpty())
            return;
        XUser me = XUser.reqCurrentUser();
        ThreadUtil.onExec(() -> {
            // Keyed by objectId, so a user matched on several fields is listed once, in the place
            // of its first match. With 50 results per field the list holds at most 200 users.
            Map<String, XUser> found = new LinkedHashMap<>();
            try {
                for (String key : new String[]{"firstName", "lastName", "email", "username"}) {
                    ParseQuery<XUser> q = ParseQuery.getQuery(XUser.class);
                    // Pattern.quote makes the text match literally, so characters such as '.' or
                    // '*' are not read as regex; "i" makes the match ignore case.
                    q.whereMatches(key, Pattern.quote(text), "i");
                    q.setLimit(50);
                    for (XUser user : q.find())
                        if (!user.hasSameId(me))
                            found.put(user.getObjectId(), user);
                }
            } catch (Exception e) {
                // A failure in any of the four queries drops all results, even those already
                // found.
                ThreadUtil.onMain(() -> showAlertDialog("Search", "The search failed: " + e.getMessage()));
                return;
            }
            ThreadUtil.onMain(() -> showUsers(found.values()));
        });
    }

    private void showUsers(Iterable<XUser> users) {
        // Results can arrive after the view was destroyed, and then the rows are not touched.
        if (getView() == null)
            return;
        mUsers.removeAllViews();
        for (XUser user : users) {
            LinearLayout row = new LinearLayout(requireContext());
            TextView name = new TextView(requireContext());
            name.setText(user.getName() + "\n" + user.getEmail());
            name.setOnClickListener(v -> {
                FragmentFactory factory = FragmentFactory.fromClass(ProfileViewFragment.class);
                factory.setObjectId(user.getObjectId());
                push(factory);
            });
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button add = new Button(requireContext());
            add.setText(R.string.add_friend);
            add.setOnClickListener(v -> sendRequest(user));
            row.addView(add);
            mUsers.addView(row);
        }
    }

    private void sendRequest(XUser user) {
        // The callback runs on a worker thread, so the toast and reload are posted to the main
        // thread.
        BaseApp.getDataServer().handleRequest(RequestType.FriendRequest, user, null, (ok, js) -> ThreadUtil.onMain(() -> {
            String msg = js == null ? "" : js.optString("message");
            // The response's "success" wins; ok is used when js is null or has no such field.
            boolean success = js == null ? ok : js.optBoolean("success", ok);
            if (msg == null || msg.isEmpty())
                msg = success ? "Friend request sent to " + user.getName() : "The friend request failed";
            if (getContext() != null)
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            if (success)
                reload();
        }));
    }

    /** Reloads the pending friend requests sent to me or by me. */
    @Override
    public void reload() {
        // Both the user and the view are checked now, and showRequests checks the view again when
        // the results arrive.
        XUser me = XUser.getCurrentUser();
        if (me == null || getView() == null)
            return;
        ThreadUtil.onExec(() -> {
            List<XRequest> requests = new ArrayList<>();
            try {
                ParseQuery<XRequest> toMe = ParseQuery.getQuery(XRequest.class);
                toMe.whereEqualTo("sentTo", me).whereEqualTo("status", "PENDING");
                ParseQuery<XRequest> mine = ParseQuery.getQuery(XRequest.class);
                mine.whereEqualTo("owner", me).whereEqualTo("status", "PENDING");
                // owner and sentTo are included so both names can be shown without further
                // fetches; requests tied to a cell are skipped.
                for (XRequest req : ParseQuery.or(toMe, mine).include("owner").include("sentTo").find())
                    if (req.getCell() == null)
                        requests.add(req);
            } catch (Exception ignored) {
            }
            // If the query failed, the requests gathered before the error are shown, and that list
            // may be empty.
            ThreadUtil.onMain(() -> showRequests(me, requests));
        });
    }

    private void showRequests(XUser me, List<XRequest> requests) {
        if (getView() == null)
            return;
        mRequests.removeAllViews();
        mNoRequests.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        for (XRequest req : requests) {
            // For my own request the other party is the recipient ("To:"); otherwise it is the
            // sender ("From:"). With no owner the request counts as sent to me.
            boolean mine = req.getOwner() != null && req.getOwner().hasSameId(me);
            XUser other = mine ? req.getSentTo() : req.getOwner();
            TextView row = new TextView(requireContext());
            row.setText((mine ? "To: " : "From: ") + (other == null ? "?" : other.getName()));
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(v -> mHelper.requestAction(req, mine));
            mRequests.addView(row);
        }
    }
}
