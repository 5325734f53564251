/*
 * Loads the public cell named by the "objectId" argument and resolves its members list into users;
 * for the cell's owner it also loads the pending join requests. All loading happens in one
 * background task, after which both lists are rebuilt on the main thread. The task runs on every
 * resume and whenever the REQUESTS_TO_ME relation notifies the observer. That observer is
 * registered in onViewCreated and removed in onDestroyView. Tapping a request row hands that
 * request to RequestActionHelper.
 */
package cell411.ui.cell;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cell411.logic.MyObserver;
import cell411.logic.RelationWatcher;
import cell411.logic.rel.Rel;
import cell411.model.XPublicCell;
import cell411.model.XRequest;
import cell411.model.XUser;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.Reloadable;
import cell411.ui.base.RequestActionHelper;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseQuery;
import com.parse.model.ParseObject;
import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The public cell in the "objectId" argument and its members. Its owner also sees the pending
 * join requests, answered through RequestActionHelper.
 */
public class PublicCellMembersFragment extends BaseFragment implements Reloadable {
    /**
     * Bound to this fragment and released together with the view in onDestroyView.
     */
    private final RequestActionHelper mHelper = new RequestActionHelper(this);
    private String mCellId;
    /** An answered join request leaves the requests sent to me: the lists are loaded again. */
    private final MyObserver mRelObserver = (o, arg) -> ThreadUtil.onMain(this::reload);

    public PublicCellMembersFragment() {
        super(R.layout.fragment_public_cell_members);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCellId = getArguments() == null ? null : getArguments().getString("objectId");
        // Paired with deleteObserver in onDestroyView, so relation changes trigger reloads only
        // while the view exists.
        Rel.getMap().getRel(RelationWatcher.REQUESTS_TO_ME).addObserver(mRelObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroyView() {
        mHelper.release();
        Rel.getMap().getRel(RelationWatcher.REQUESTS_TO_ME).deleteObserver(mRelObserver);
        super.onDestroyView();
    }

    @Override
    public void reload() {
        // Read once into a local, so the background task uses the id as it was when the reload
        // started.
        String cellId = mCellId;
        XUser me = XUser.getCurrentUser();
        // Without an id or a signed-in user nothing is loaded, since the owner check needs the
        // user's objectId.
        if (cellId == null || me == null)
            return;
        ThreadUtil.onExec(() -> {
            try {
                XPublicCell cell = XPublicCell.q().include("owner").get(cellId);
                List<String> ids = new ArrayList<>();
                // The members list may hold pointers or plain ids: a pointer gives its objectId,
                // anything else its string form, so [pointer to "abc", "def"] becomes ["abc",
                // "def"].
                List<Object> members = cell.getList("members");
                if (members != null)
                    for (Object m : members)
                        ids.add(m instanceof ParseObject p ? p.getObjectId() : String.valueOf(m));
                // The member count shown later is the number of users this query finds, which can
                // be fewer than the entries in the members list.
                List<XUser> users = ParseQuery.getQuery(XUser.class).whereContainedIn("objectId", ids).find();
                ParseObject owner = cell.getParseObject("owner");
                boolean mine = owner != null && me.getObjectId().equals(owner.getObjectId());
                List<XRequest> requests = new ArrayList<>();
                // Non-owners skip the request query; the list stays empty and its heading is
                // hidden in show().
                if (mine)
                    requests.addAll(ParseQuery.getQuery(XRequest.class).whereEqualTo("cell", cell)
                            .whereEqualTo("status", "PENDING").include("owner").find());
                ThreadUtil.onMain(() -> show(cell, users, mine, requests));
            } catch (Exception e) {
                ThreadUtil.onMain(() -> showAlertDialog("Cell", "The cell could not be loaded: " + e.getMessage()));
            }
        });
    }

    private void show(XPublicCell cell, List<XUser> users, boolean mine, List<XRequest> requests) {
        // The load is asynchronous; once the view is gone, the views are gone too.
        if (getView() == null)
            return;
        this.<TextView>findViewById(R.id.txt_cell_name).setText(cell.getName());
        this.<TextView>findViewById(R.id.txt_description).setText(cell.getDescription());
        this.<TextView>findViewById(R.id.txt_total_members).setText(getString(R.string.members) + ": " + users.size());
        LinearLayout list = findViewById(R.id.list_members);
        // Each reload rebuilds the rows; clearing first keeps repeated reloads from listing
        // members twice.
        list.removeAllViews();
        for (XUser user : users)
            list.addView(row(user.getName()));
        findViewById(R.id.txt_join_requests).setVisibility(mine ? View.VISIBLE : View.GONE);
        LinearLayout joins = findViewById(R.id.join_requests);
        // Cleared for the same reason as the member list; a request answered elsewhere disappears
        // on the next reload.
        joins.removeAllViews();
        for (XRequest req : requests) {
            XUser from = req.getOwner();
            TextView row = row(from == null ? "?" : from.getName());
            // Each row's listener captures its own request, so the helper acts on the one that was
            // tapped.
            row.setOnClickListener(v -> mHelper.requestAction(req, false));
            joins.addView(row);
        }
    }

    private TextView row(String text) {
        TextView row = new TextView(requireContext());
        row.setText(text);
        // Padding values are raw pixels, not density-independent units.
        row.setPadding(0, 12, 0, 12);
        return row;
    }
}
