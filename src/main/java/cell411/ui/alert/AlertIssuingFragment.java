/*
 * Lets a signed-in user compose and send an alert of one problem type: a required headline, an
 * optional note and photo, and a set of audience rows (global, friends, cells). The text, photo
 * path and request id are kept across rotation in instance state and across visits in a
 * per-account draft preferences file, while audience check marks are kept in a separate "audience"
 * preferences file keyed by item object id. Sending runs sendAlert, which validates the headline
 * and may poll for a fresh location first. It then builds an AlertSender on the main thread, which
 * captures the request parameters, and runs it on the executor to call the "sendAlert" cloud
 * function. The flags mSending and mPhotoPreparing gate every button, and generation counters
 * discard stale preview and location-poll results.
 */
package cell411.ui.alert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cell411.android.DroidUtil;
import cell411.enums.ProblemType;
import cell411.logic.CellWatcher;
import cell411.logic.LiveQueryService;
import cell411.model.AlertHeadline;
import cell411.model.XBaseCell;
import cell411.model.XPrivateCell;
import cell411.model.XPublicCell;
import cell411.model.XUser;
import cell411.model.util.XItem;
import cell411.services.LocationService;
import cell411.ui.base.BaseApp;
import cell411.ui.base.ModelBaseFragment;
import cell411.ui.ip.ImagePickerContract;
import cell411.ui.ip.PicPrefs;
import cell411.ui.widget.ProblemTypeInfo;
import cell411.utils.LocationUtil;
import cell411.utils.Util;
import cell411.utils.ViewType;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.reflect.Reflect;
import cell411.utils.reflect.XTAG;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.melnedor.cell411.Cell411;
import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AlertIssuingFragment extends ModelBaseFragment {
    private static final XTAG TAG = new XTAG();

    /**
     * Parsed from the "problemType" argument; it sets the title, must match a stored draft's
     * "type" before that draft is restored, and is sent as the alert's problemType.
     */
    private ProblemType mProblemType;
    private ProblemTypeInfo mProblemTypeInfo;
    private FrameLayout mMainLayout;
    private TextView mTxtAlertTitle;
    private EditText mEtHeadline;
    private EditText mEtAdditionalNote;
    private RecyclerView mRecyclerView;

    private Button mAddPhoto;

    private Button mRemovePhoto;

    private ImageView mPhotoPreview;

    private TextView mSendButton;

    private TextView mSendStatus;

    private SwitchMaterial mStreamVideo;

    /**
     * Builds a plain-text audience row whose first constructor argument is the given name and
     * whose label is the resolved string resource.
     */
    static XItem makeItem(String name, int res) {
        return new XItem(name, Util.getString(res));
    }

    /**
     * The adapter and checkbox listener compare these three rows by identity (==), so each must
     * stay the single instance reused by every call to createAudienceList.
     */
    private final XItem mGlobal = makeItem("global", R.string.audience_global_alert);
    private final XItem mCells = makeItem("allCells", R.string.audience_cells);
    private final XItem mFriends = makeItem("allFriends", R.string.audience_friends);

    /**
     * The three lists below are snapshots refilled by loadAudience; createAudienceList wraps their
     * cells in new rows each time it runs.
     */
    private final AudienceListAdapter mListAdapter = new AudienceListAdapter();
    private final List<XPrivateCell> mPrivateCells = new ArrayList<>();
    private final List<XPublicCell> mOwnedCells = new ArrayList<>();
    private final List<XPublicCell> mJoinedCells = new ArrayList<>();
    /**
     * Holds one boolean per audience row, keyed by the row's object id, so check marks survive
     * between alerts.
     */
    SharedPreferences mAudience =
            Cell411.req().
                    getSharedPreferences("audience", Context.MODE_PRIVATE);
    /**
     * A single editor is shared: putSelected applies after every change, and onPause commits
     * whatever is pending.
     */
    SharedPreferences.Editor mAudienceState = mAudience.edit();
    private final ValueObserver<Location> mLocationObserver = this::onLocationChanged;
    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created; results arrive in photoPicked.
     */
    private final ActivityResultLauncher<PicPrefs> mPhotoPicker =
        registerForActivityResult(new ImagePickerContract(), this::photoPicked);
    /**
     * True from the moment the picker is launched until photoPicked finishes on the main thread;
     * while set, photo and send buttons are disabled.
     */
    private boolean mPhotoPreparing;
    private boolean mSending;
    /**
     * Set only by cancel; it makes saveDraft wipe the draft and makes photoPicked delete a photo
     * that finishes preparing after the cancel.
     */
    private boolean mDiscardPhoto;
    /**
     * Bumped by clearPhoto and refreshPhoto; a background preview only applies if the counter
     * still equals the value it captured.
     */
    private int mPhotoGeneration;
    /**
     * Object id of the user signed in when the view was created; it names the draft file, so each
     * account has its own draft. Null disables drafts.
     */
    private String mDraftOwner;
    private String mPhotoPath;
    /**
     * Kept through drafts and instance state so a retried send carries the same id;
     * prepareNextAlert replaces it after a confirmed send.
     */
    private String mAlertRequestId = UUID.randomUUID().toString();

    final  String[] mPerms = new String[]{
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Not static so the listener can reach the fragment's RecyclerView, adapter and selection
     * helpers.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox cbAudience;
        private final TextView txtAudience, txtTotalAudience;
        private final View viewSpacer;

        public ViewHolder(View view) {
            super(view);
            cbAudience = view.findViewById(R.id.cb_audience);
            txtAudience = view.findViewById(R.id.txt_audience);
            txtTotalAudience = view.findViewById(R.id.txt_total_audience);
            viewSpacer = view.findViewById(R.id.spacer);
        }

        /**
         * Maps the toggled checkbox back to its row, stores the new flag, and rebuilds the list
         * when a toggle changes which cell rows are shown.
         */
        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            View view = buttonView;
            // Walk up to the row view that is a direct child of the list
            for (; view.getParent() != mRecyclerView; view = (View) view.getParent())
                ;
            // The position comes from the row view, not from a bound index, so it stays correct
            // after rows are recycled or the list is rebuilt.
            int pos = mRecyclerView.getChildAdapterPosition(view);
            XItem changedItem = mListAdapter.getItem(pos);
            changedItem.setSelected(isChecked);
            putSelected(changedItem);
            // Checking Friends hides the owned private cell rows and checking Cells hides the
            // owned and joined public cell rows, so only these two rows change the list's shape.
            if (changedItem == mFriends || changedItem == mCells)
                createAudienceList();
        }
    }

    /**
     * Holds the rows currently shown; createAudienceList replaces them wholesale through setData.
     */
    private class AudienceListAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final ArrayList<XItem> mItems = new ArrayList<>();

        public AudienceListAdapter() {
        }

        /**
         * RecyclerView notifications must run on the UI thread, so the change is posted to the
         * main thread when setData is called from elsewhere.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setData(final List<XItem> items) {
            mItems.clear();
            mItems.addAll(items);
            BaseApp.req();
            if (ThreadUtil.isMainThread()) {
                notifyDataSetChanged();
            } else {
                ThreadUtil.onMain(() -> {
                    notifyDataSetChanged();
                });
            }
        }

        /**
         * Position must be a valid index into the current rows.
         */
        public XItem getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Returns the live backing list, which createParams scans for selected rows.
         */
        public ArrayList<XItem> getItems() {
            return mItems;
        }

        @Override
        @Nonnull
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.cell_audience, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            XItem item = mItems.get(position);
            viewHolder.cbAudience.setOnCheckedChangeListener(null);
            viewHolder.cbAudience.setChecked(item.isSelected());
            viewHolder.cbAudience.setOnCheckedChangeListener(
                    (buttonView, isChecked) ->
                            viewHolder.onCheckedChanged(buttonView, isChecked));
            viewHolder.txtAudience.setVisibility(View.VISIBLE);
            String audText = "";
            String itemText = null;
            // Text rows sit flush, while cell rows show the spacer so they appear indented under
            // Friends or Cells.
            if (item.getViewType() == ViewType.vtString) {
                viewHolder.viewSpacer.setVisibility(View.GONE);
                itemText = item.getText();
                if (item == mFriends) {
                    viewHolder.txtTotalAudience.setText(audText);
                } else if (item == mGlobal) {
                    viewHolder.txtTotalAudience.setVisibility(View.GONE);
                }
            } else if (item.getViewType() == ViewType.vtPrivateCell ||
                    item.getViewType() == ViewType.vtPublicCell) {
                viewHolder.viewSpacer.setVisibility(View.VISIBLE);
                XBaseCell cell = item.getCell();
                itemText = cell.getName();
            } else {
                itemText = "WTF?";
            }
            // audText stays empty on every path here, so the total-audience label always ends up
            // hidden by the final visibility check.
            viewHolder.txtTotalAudience.setVisibility(View.GONE);
            viewHolder.txtTotalAudience.setText(audText);
            viewHolder.txtAudience.setText(itemText);
            viewHolder.txtTotalAudience.setVisibility(audText.length() > 0 ? View.VISIBLE :
                    View.GONE);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    public AlertIssuingFragment() {
        // The base class inflates this layout, which is why onCreateView defers to super.
        super(R.layout.fragment_alert_issuing);
    }


    @Nullable
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reads the problem type from the arguments before the view is wired, since onViewCreated
        // colors the background and sets the title from it.
        Reflect.announce();
        View result = super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String problemType = arguments.getString("problemType");
            mProblemType = ProblemType.fromString(problemType);
            mProblemTypeInfo = ProblemTypeInfo.valueOf(mProblemType);
            // An unknown problem type yields no info object; the user is told with a dialog.
            if (mProblemTypeInfo == null) {
                showAlertDialog("alert", "Error:  no problem type set");
            }
        }
        return result;
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        // Wires buttons, restores text and photo, sets up the audience list, then loads cells; the
        // photo path must be restored before refreshPhoto runs.
        super.onViewCreated(view, savedInstanceState);
        mMainLayout = findViewById(R.id.rl_main_container);

        //Cancel button
        TextView cancelBtn = findViewById(R.id.txt_btn_cancel);
        cancelBtn.setOnClickListener(this::cancelClicked);

        //Send button
        TextView sendBtn = findViewById(R.id.txt_btn_send);
        sendBtn.setOnClickListener(this::sendClicked);
        mSendButton = sendBtn;
        mSendStatus = findViewById(R.id.txt_send_status);
        //Alert title text
        mTxtAlertTitle = findViewById(R.id.txt_alert_title);

        //Alert headline and note edit texts

        mEtHeadline = findViewById(R.id.et_alert_headline);
        mEtAdditionalNote = findViewById(R.id.et_additional_note);
        mEtAdditionalNote.setHint(R.string.enter_alert_additional_note);
        mDraftOwner = Parse.getCurrentUser() == null ? null : Parse.getCurrentUser().getObjectId();
        // The draft is used only on a fresh creation, and only if it was saved for the same
        // problem type; for example, a draft of another type leaves the fields empty. With saved
        // state, the branch below restores instead.
        if (savedInstanceState == null && mDraftOwner != null) {
            var draft = Cell411.req().getSharedPreferences("alert-draft-" + mDraftOwner,
                    Context.MODE_PRIVATE);
            if (mProblemType.toString().equals(draft.getString("type", ""))) {
                mEtHeadline.setText(draft.getString("headline", ""));
                mPhotoPath = draft.getString("photo", null);
                mAlertRequestId = draft.getString("requestId", mAlertRequestId);
                mEtAdditionalNote.setText(draft.getString("note", ""));
            }
        }
        if (savedInstanceState != null) {
            mEtHeadline.setText(savedInstanceState.getString("alertHeadline", ""));
            mAlertRequestId = savedInstanceState.getString("alertRequestId", mAlertRequestId);
            mPhotoPath = savedInstanceState.getString("alertPhotoPath");
            mEtAdditionalNote.setText(savedInstanceState.getString("alertNote", ""));
        }
        mAddPhoto = findViewById(R.id.alert_add_photo);
        mRemovePhoto = findViewById(R.id.alert_remove_photo);
        mPhotoPreview = findViewById(R.id.alert_photo_preview);
        // The preparing flag is set before launching so repeated taps and Send stay blocked until
        // photoPicked clears it.
        mAddPhoto.setOnClickListener(v -> {
            if (mSending || mPhotoPreparing) return;
            mPhotoPreparing = true;
            setPhotoControls();
            mPhotoPicker.launch(new PicPrefs("alert", "image/*"));
        });
        // Removing is ignored while a send or photo preparation is in progress, so the file is not
        // deleted under either.
        mRemovePhoto.setOnClickListener(v -> {
            if (!mSending && !mPhotoPreparing) clearPhoto();
        });
        // Shows the restored photo, or hides the preview and remove button when there is none.
        refreshPhoto();

        //Recycler view
        mRecyclerView = findViewById(R.id.rv_audience);
        mRecyclerView.setAdapter(mListAdapter);
        // Uses the current activity as the layout manager's context.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(BaseApp.req().getCurrentActivity()));

        mStreamVideo = findViewById(R.id.switch_stream_video);
        mMainLayout.setBackgroundColor(mProblemTypeInfo.getBackgroundColor());
        mTxtAlertTitle.setText(getString(R.string.alert_category_value, mProblemType.toString()));

        //Audience
        loadAudience();
    }

    @Override
    public void onSaveInstanceState(@Nonnull Bundle state) {
        super.onSaveInstanceState(state);
        if (mEtHeadline != null) {
            state.putString("alertHeadline", mEtHeadline.getText().toString());
        }
        state.putString("alertRequestId", mAlertRequestId);
        state.putString("alertPhotoPath", mPhotoPath);
        if (mEtAdditionalNote != null) {
            state.putString("alertNote", mEtAdditionalNote.getText().toString());
        }
    }

    /**
     * With no draft owner nothing is stored. After a cancel, or when there is no photo, note or
     * headline, the draft file is emptied. Otherwise all five keys are written; for example, a
     * headline of "Fire" alone still saves a draft with an empty note and null photo.
     */
    private void saveDraft() {
        if (mDraftOwner == null) return;
        var draft = Cell411.req().getSharedPreferences("alert-draft-" + mDraftOwner,
                Context.MODE_PRIVATE).edit();
        String note = mEtAdditionalNote == null ? "" : mEtAdditionalNote.getText().toString();
        String headline = mEtHeadline == null ? "" : mEtHeadline.getText().toString();
        if (mDiscardPhoto || (mPhotoPath == null && note.isEmpty() && headline.isEmpty())) draft.clear().apply();
        else draft.putString("type", mProblemType.toString())
             .putString("requestId", mAlertRequestId)
             .putString("headline", headline)
             .putString("photo", mPhotoPath)
             .putString("note", note)
             .apply();
    }

    /**
     * All three buttons are enabled only when neither a send nor a photo preparation is in
     * progress. Before the view exists this does nothing.
     */
    private void setPhotoControls() {
        if (getView() == null || mAddPhoto == null) return;
        mAddPhoto.setEnabled(!mSending && !mPhotoPreparing);
        mRemovePhoto.setEnabled(!mSending && !mPhotoPreparing);
        mSendButton.setEnabled(!mSending && !mPhotoPreparing);
    }

    /**
     * The generation bump makes any preview still decoding for the old path be dropped when it
     * returns.
     */
    private void clearPhoto() {
        mPhotoGeneration++;
        AlertPhotoDraft.remove(mPhotoPath);
        mPhotoPath = null;
        if (mPhotoPreview != null) {
            mPhotoPreview.setImageDrawable(null);
            mPhotoPreview.setVisibility(View.GONE);
        }
        if (mRemovePhoto != null) mRemovePhoto.setVisibility(View.GONE);
    }

    /**
     * Decodes the preview on the executor and applies it on the main thread only if the same view
     * is still attached and no newer refresh or clear happened. For example, a refresh captures 3,
     * clearPhoto makes it 4, and the late bitmap is ignored.
     */
    private void refreshPhoto() {
        String path = mPhotoPath;
        View photoView = getView();
        int generation = ++mPhotoGeneration;
        mRemovePhoto.setVisibility(path == null ? View.GONE : View.VISIBLE);
        if (path == null) {
            mPhotoPreview.setVisibility(View.GONE);
            return;
        }
        ThreadUtil.onExec(() -> {
            var bitmap = AlertPhotoDraft.preview(path);
            ThreadUtil.onMain(() -> {
                if (getView() == photoView && generation == mPhotoGeneration && isAdded()) {
                    mPhotoPreview.setImageBitmap(bitmap);
                    // A null bitmap, for example from a file that no longer decodes, hides the
                    // preview instead of showing an empty frame.
                    mPhotoPreview.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
                }
            });
        });
    }

    /**
     * A null result means the picker returned nothing, so the controls are simply unlocked.
     * Otherwise the picked bitmap is written to the cache directory off the main thread and
     * swapped in on the main thread.
     */
    private void photoPicked(Integer result) {
        if (result == null) {
            mPhotoPreparing = false;
            setPhotoControls();
            return;
        }
        PicPrefs prefs = ImagePickerContract.claimPicPref(result);
        ThreadUtil.onExec(() -> {
            try {
                // Throwing here sends a missing bitmap down the same failure path as a write
                // error, which unlocks the controls and shows a dialog.
                if (prefs == null || prefs.mBitmap == null) {
                    throw new IllegalStateException("No photo selected.");
                }
                String path = AlertPhotoDraft.write(Cell411.req().getCacheDir(), prefs.mBitmap);
                ThreadUtil.onMain(() -> {
                    // The user cancelled while the file was being written, so the new file is
                    // deleted instead of attached.
                    if (mDiscardPhoto) {
                        AlertPhotoDraft.remove(path);
                        mPhotoPreparing = false;
                        return;
                    }
                    // The previous photo's file is deleted before the new path replaces it, so at
                    // most one draft photo file is kept per fragment.
                    AlertPhotoDraft.remove(mPhotoPath);
                    mPhotoPath = path;
                    mPhotoPreparing = false;
                    // Saves even if the view is gone, so the new path is not lost when the
                    // fragment returns.
                    saveDraft();
                    if (getView() != null && isAdded()) {
                        refreshPhoto();
                        setPhotoControls();
                    }
                });
            } catch (Exception e) {
                ThreadUtil.onMain(() -> {
                    mPhotoPreparing = false;
                    setPhotoControls();
                    if (getView() != null && isAdded()) {
                        showAlertDialog("Photo", "Could not prepare that photo. Please try again.");
                    }
                });
            }
        });
    }

    /**
     * Called after a confirmed send. With the new id and empty fields, saveDraft finds nothing to
     * keep and clears the draft file.
     */
    private void prepareNextAlert() {
        mAlertRequestId = UUID.randomUUID().toString();
        clearPhoto();
        if (mEtHeadline != null) mEtHeadline.setText("");
        if (mEtAdditionalNote != null) mEtAdditionalNote.setText("");
        saveDraft();
    }

    /**
     * Ignored during a send. Otherwise the discard flag makes this and the later onPause save wipe
     * the draft, and makes any photo still being prepared be deleted.
     */
    private void cancelClicked(View view) {
        if (!mSending) {
            mDiscardPhoto = true;
            clearPhoto();
            saveDraft();
            finish();
        }
    }

    private void sendClicked(View view) {
        sendAlert();
    }

    /**
     * Order matters: the headline is checked first, then the location wait, which returns true
     * when it has scheduled a retry or has no view. Only after that is the sending state set.
     */
    private void sendAlert() {
        if (mSending || mPhotoPreparing) return;
        try {
            // AlertHeadline.require throws IllegalArgumentException for a rejected headline; its
            // message is shown on the field.
            AlertHeadline.require(mEtHeadline.getText().toString());
        } catch (IllegalArgumentException error) {
            mEtHeadline.setError(error.getMessage());
            mEtHeadline.requestFocus();
            return;
        }
        if (waitForLocation()) return;
        setSendState(true, "Sending alert…");
        try {
            if (mStreamVideo.isChecked() || mProblemType == ProblemType.Video || mProblemType == ProblemType.Photo) {
                throw new IllegalStateException("Photo-only and video alert types are unavailable. Choose an alert type and attach an optional photo.");
            }
            // Constructing AlertSender runs createParams here on the main thread, so its
            // exceptions reach the catch below and the payload is fixed before the background work
            // starts.
            ThreadUtil.onExec(new AlertSender());
        } catch (Exception e) {
            showSendFailure("Alert not sent: " + e.getMessage());
        }
    }

    /**
     * Fresh means a fix exists and locationAge() reports at most 300000.
     */
    private boolean hasFreshLocation() {
        var location = BaseApp.req().getLocationService();
        return location.getLocation() != null && location.locationAge() <= 300000L;
    }

    /**
     * Bumping the generation invalidates a pending poll; onPause does this to stop polling.
     */
    private int mLocationWaitGeneration;
    private boolean mWaitingForLocation;

    /**
     * Returns false when a fresh fix exists already. Otherwise it polls every 500 ms for up to 20
     * seconds and returns true at once. For example, a fix that arrives after 1.2 s is seen by the
     * third poll, which clears the sending state and calls sendAlert again to recheck everything.
     */
    private boolean waitForLocation() {
        if (hasFreshLocation()) return false;
        View root = getView();
        // Without a view nothing can be scheduled, so the send is abandoned.
        if (root == null) return true;
        long deadline = SystemClock.elapsedRealtime() + 20000L;
        int generation = ++mLocationWaitGeneration;
        mWaitingForLocation = true;
        setSendState(true, "Getting current location… Your photo and note are kept.");
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stale poll stops here when a newer wait started, the view was replaced, or the
                // fragment was detached.
                if (generation != mLocationWaitGeneration || getView() != root || !isAdded()) return;
                if (hasFreshLocation()) {
                    mWaitingForLocation = false;
                    setSendState(false, "Location ready.");
                    sendAlert();
                } else if (SystemClock.elapsedRealtime() >= deadline) {
                    mWaitingForLocation = false;
                    showSendFailure("No fresh location received yet. Your photo and note are kept. Keep Location enabled and tap Send to retry.");
                } else {
                    root.postDelayed(this, 500L);
                }
            }
        }, 500L);
        return true;
    }

    /**
     * Messages holding '{' or '[' are replaced with generic text, so a serialized map or list from
     * an error is not shown raw.
     */
    private void showSendFailure(String message) {
        if (message == null || message.indexOf('{') >= 0 || message.indexOf('[') >= 0) {
            message = "That did not work. Please try again.";
        }
        setSendState(false, message);
        Cell411.req().showToast(message);
    }

    /**
     * The single place that sets mSending; it also updates the Send label and status line, then
     * re-gates the photo buttons.
     */
    private void setSendState(boolean sending, String message) {
        mSending = sending;
        mSendButton.setEnabled(!sending);
        mSendButton.setText(sending ? "Sending…" : DroidUtil.getString(R.string.dialog_btn_send));
        mSendStatus.setText(message);
        mSendStatus.setVisibility(View.VISIBLE);
        setPhotoControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApp.req().getLocationService().addObserver(mLocationObserver);
        BaseApp.req().getLocationService().loadLocation();
    }

    @Override
    public void onPause() {
        // A wait in progress is cancelled by bumping the generation, and the sending state is
        // released so Send works on return.
        if (mWaitingForLocation) {
            mLocationWaitGeneration++;
            mWaitingForLocation = false;
            setSendState(false, "Location lookup paused. Your draft is kept; tap Send when you return.");
        }
        BaseApp.req().getLocationService().removeObserver(mLocationObserver);
        super.onPause();

        // commit writes the audience flags synchronously before the fragment may be torn down; the
        // draft is then saved with the current fields.
        mAudienceState.commit();
        saveDraft();
    }

    /**
     * Snapshots cells from the live query watchers. Only private cells the current user owns are
     * kept, and public cells are split into owned and joined.
     */
    public void loadAudience() {
        Cell411 app = Cell411.req();
        LocationService loc = app.getLocationService();
        loc.loadLocation();
        CellWatcher<XPrivateCell> privateCellWatcher = lqs().getPrivateCellWatcher();
        CellWatcher<XPublicCell> publicCellWatcher = lqs().getPublicCellWatcher();
        mPrivateCells.clear();
        mOwnedCells.clear();
        mJoinedCells.clear();
        for(XPrivateCell cell: privateCellWatcher.getValues()) {
            if(cell.ownedByCurrent())
                mPrivateCells.add(cell);
        }

        for(XPublicCell cell: publicCellWatcher.getValues()) {
            if(cell.ownedByCurrent())
                mOwnedCells.add(cell);
            else
                mJoinedCells.add(cell);
        }
        // Private cells sort by cell type, then name without case, then object id as a
        // tie-breaker; for example "alpha" comes before "Bravo" within one type.
        mPrivateCells.sort(Comparator.comparing((XPrivateCell cell) -> cell.getCellType())
                        .thenComparing((XPrivateCell cell) -> cell.getName(), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing((XPrivateCell cell) -> cell.getObjectId())
        );

        // Public cells sort by name without case, then object id, so equal names still get a
        // stable order.
        Comparator<XPublicCell> cmp = Comparator.comparing((XPublicCell cell) -> cell.getName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing((XPublicCell cell) -> cell.getObjectId());

        mOwnedCells.sort(cmp);
        mJoinedCells.sort(cmp);

        createAudienceList();
    }

    private void onLocationChanged(Location newVal, Location oldVal) {
    }

    /**
     * Live query service source for the cell watchers.
     */
    LiveQueryService lqs() {
        return LiveQueryService.opt();
    }

    /**
     * Row order is Global, Friends, owned private cells (only when Friends is unchecked), Cells,
     * then owned and joined public cells (only when Cells is unchecked). For example, with Friends
     * checked no private cell rows appear, so none of their ids can be sent.
     */
    private void createAudienceList() {
        List<XItem> list = new ArrayList<>();

        //Global
        getSelected(mGlobal);
        list.add(mGlobal);

        //Friends
        getSelected(mFriends);
        list.add(mFriends);

        //Cells
        getSelected(mCells);
        if (!mFriends.isSelected()) {
            list.addAll(Util.transform(mPrivateCells, o->new XItem(o)));
        }
        list.add(mCells);

        if (!mCells.isSelected()) {
            list.addAll(Util.transform(mOwnedCells, o->new XItem(o)));
            list.addAll(Util.transform(mJoinedCells, o->new XItem(o)));
        }

        // Every row, including freshly wrapped cell rows, takes its stored flag.
        for(XItem item: list) {
            getSelected(item);
        }
        mListAdapter.setData(list);
    }

    /**
     * Loads the stored flag, defaulting to the current one, and writes it back so every shown row
     * has an entry.
     */
    private void getSelected(XItem item) {
        item.setSelected(mAudience.getBoolean(item.getObjectId(), item.isSelected()));
        putSelected(item);
    }


    /**
     * apply writes asynchronously; each toggle is stored at once rather than waiting for onPause.
     */
    void putSelected(XItem item) {
        mAudienceState.putBoolean(item.getObjectId(), item.isSelected());
        mAudienceState.apply();

    }

    /**
     * Builds {audience: [selected object ids], alert: {headline, problemType, alertId, location,
     * optional note}}. Every failure is rethrown as IllegalStateException with the original
     * message, which sendAlert shows through showSendFailure.
     */
    private HashMap<String, Object> createParams(boolean video) {
        HashMap<String, Object> params;
        Map<String, Object> objAlert;

        objAlert = new HashMap<>();
        if (mProblemType == ProblemType.Video) {
            video = true;
        }
        try {
            objAlert.put("headline", AlertHeadline.require(mEtHeadline.getText().toString()));
            //Problem type and request id
            objAlert.put("problemType", mProblemType.toString());
            objAlert.put("alertId", mAlertRequestId);
            Cell411.req();
            LocationService locationService = BaseApp.req().getLocationService();
            Location location = locationService.getLocation();
            // Rechecks the same freshness limit as hasFreshLocation, since the fix could have been
            // cleared since the wait ended.
            if (location == null || locationService.locationAge() > 300000)
                throw new IllegalStateException("A current location is unavailable. Enable Location and allow location access, then wait for a GPS fix and try again.");
            objAlert.put("location", LocationUtil.getGeoPoint(location));
            String note = mEtAdditionalNote.getText().toString().trim();
            // The note is trimmed and left out when Util.isNoE treats it as empty.
            if (!Util.isNoE(note)) objAlert.put("note", note);

            //Sender
            XUser sender = (XUser) Parse.getCurrentUser();
            if (sender == null) throw new IllegalStateException("Please sign in before sending an alert.");
            if(video || mProblemType == ProblemType.Photo)
                throw new IllegalStateException("Choose an alert type; video is unavailable.");

            // Final object
            params = new HashMap<>();
            // Rebuilds the rows so the selection reflects the stored flags before ids are
            // collected.
            createAudienceList();
            ArrayList<String> arrAudience = new ArrayList<>();
            for (XItem item : mListAdapter.getItems()) {
                if (item.isSelected()) {
                    arrAudience.add(item.getObjectId());
                }
            }
            // An empty selection is rejected here, before any network work.
            if (arrAudience.isEmpty()) throw new IllegalStateException("Choose an audience before sending an alert.");
            params.put("audience", arrAudience);
            params.put("alert", objAlert);
            return params;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The field initializers run on the constructing thread, so the parameters and photo path are
     * captured when Send is accepted; edits made afterwards do not change this send.
     */
    public class AlertSender implements Runnable {
        final Cell411 app = Cell411.req();
        final boolean video = mStreamVideo.isChecked();
        final HashMap<String, Object> params = createParams(video);
        final String photoPath = mPhotoPath;
        public AlertSender() {
        }

        @Override
        public void run() {
            try {
                if (!Parse.isInitialized()) throw new IllegalStateException("The connection is not ready. Please try again.");
                // The photo bytes are read here on the executor and added to the inner alert map,
                // not during createParams on the main thread.
                if (photoPath != null) {
                    Map<String, Object> alert = (Map<String, Object>) params.get("alert");
                    alert.put("imageData", AlertPhotoDraft.imageData(photoPath));
                }
                HashMap<String, Object> res = ParseCloud.run("sendAlert", params);
                // Success needs no "error" key, success equal to true, and a non-empty string id
                // under "alertId" or, failing that, "alert".
                if (res == null || res.containsKey("error")) {
                    throw new IllegalStateException(res == null ? "No response from server." : String.valueOf(res.get("error")));
                }
                Object alertId = res.get("alertId");
                if (alertId == null) alertId = res.get("alert");
                if (!Boolean.TRUE.equals(res.get("success")) || !(alertId instanceof String) || ((String) alertId).isEmpty()) {
                    throw new IllegalStateException("The server did not confirm the alert was saved.");
                }
                Object count = res.get("count");
                // The count is included only when numeric; for example a count of 3 gives "Alert
                // saved for 3 account(s)." followed by the rest.
                String message = "Alert saved" + (count instanceof Number ? " for " + count + " account(s)" : "") + ". Push notifications are not enabled on this recovery server.";
                // UI updates go to the main thread. The form is reset for a new alert, then a
                // dialog is shown when pop() returns false, or a toast when it returns true.
                ThreadUtil.onMain(() -> {
                    setSendState(false, message);
                    prepareNextAlert();
                    if (!pop()) app.showAlertDialog("Alert saved", message);
                    else app.showToast(message);
                });
            } catch(Exception e) {
                // Failures during or after the call are reported with this prefix; showSendFailure
                // may still swap in its generic text.
                String message = "Alert not confirmed: " + e.getMessage();
                ThreadUtil.onMain(() -> showSendFailure(message));
            }
        }
    }
}
