/*
 * Shows one page at a time from an ordered list of page factories inside the R.id.pager container
 * of the child fragment manager, with one header button per factory. mIndex is the shared
 * selection: button clicks, the selectFragment overloads and the view lifecycle all set it and
 * then call the no-argument selectFragment(). That method runs on the main thread once added. It
 * binds restored children to their factories, removes the other added pages, replaces the pager
 * with the selected page and commits at once. It then checks the shown page for a collapsed width
 * and refreshes the buttons. Subclasses supply pages through getTypes() or createFactories(),
 * which the constructor reads.
 */
package cell411.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cell411.utils.concurrent.ThreadUtil;

import com.melnedor.cell411.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class XSelectFragment extends BaseFragment
{
    /**
     * Page factories in display order; a position in this list is the page index used by mIndex
     * and by the header buttons.
     */
    private final List<FragmentFactory> mFactories = new ArrayList<>();
    /**
     * Fallback for getFactory(0) on an empty list, so getCurrentFactory() with mIndex -1 and no
     * factories gets this instead of an index error.
     */
    FragmentFactory mPanicFactory = FragmentFactory.fromClass(LayoutFragment.class);
    /**
     * Set in onViewCreated from R.id.header and cleared in onDestroyView; buttons are only built
     * when it is a LinearLayout.
     */
    private View header;
    /**
     * Buttons managed by this page, kept separately so they can be reused
     * or removed from the header they were added to.
     */
    private final ArrayList<Button> mPageButtons = new ArrayList<>();
    /**
     * Header the current buttons were added to; comparing it with header shows when the view was
     * recreated and the buttons must move.
     */
    private LinearLayout mButtonsHeader;
    /**
     * -1 means nothing selected yet; onViewCreated moves any out-of-range value to 0.
     */
    private int mIndex = -1;

    public XSelectFragment(int layout)
    {
        super(layout);
        setFactories(createFactories());
    }

    public XSelectFragment()
    {
        this(R.layout.fragment_selectx);
    }

    public List<FragmentFactory> createFactories()
    {
        // Subclass hook; the default turns the classes from getTypes() into factories.
        return FragmentFactory.fromClasses(getTypes());
    }

    /**
     * Page classes in display order; the empty default gives a page with no factories.
     */
    public List<Class<? extends BaseFragment>> getTypes()
    {
        return new ArrayList<>();
    }

    public int getHeaderVisibility()
    {
        // Example: one factory gives GONE, since a single page needs no switching row; two or more
        // give VISIBLE.
        return getFactories().size() < 2 ? View.GONE : View.VISIBLE;
    }

    /**
     * Reuses buttons when their count matches the factories, otherwise recreates them all; either
     * path ends with enabled states refreshed.
     */
    private void rebuildPageButtons()
    {
        // Keep previously created buttons. If the header has changed,
        // remove buttons from the old header and start fresh.
        if (!(header instanceof LinearLayout))
        {
            Log.i("Cell411Nav", getClass().getSimpleName() + " no header view=" + header);
            return;
        }
        if (mButtonsHeader != header)
        {
            if (mButtonsHeader != null)
                for (Button b : mPageButtons)
                    mButtonsHeader.removeView(b);
            mPageButtons.clear();
            mButtonsHeader = (LinearLayout) header;
        }
        // Same count as factories: the existing buttons are kept and only their titles and enabled
        // state are refreshed.
        if (mPageButtons.size() == getFactories().size())
        {
            for (int i = 0; i < mPageButtons.size(); i++)
                mPageButtons.get(i).setText(getFactories().get(i).getTitle());
            updatePageButtons();
            Log.i("Cell411Nav", getClass().getSimpleName() + " reuse " + mPageButtons.size() + " factories=" + getFactories().size() + " index=" + getIndex());
            return;
        }
        // Count mismatch, e.g. factories grew from 2 to 3: the 2 old buttons are removed and 3 new
        // ones created.
        LinearLayout group = (LinearLayout) header;
        for (Button b : mPageButtons)
            group.removeView(b);
        mPageButtons.clear();
        for (int i = 0; i < getFactories().size(); i++)
        {
            // Loop index copied into an effectively final local so each click lambda keeps its own
            // page number.
            final int index = i;
            final Button btn = new Button(requireContext());
            btn.setText(getFactories().get(i).getTitle());
            btn.setOnClickListener(v -> {
                setIndex(index);
                selectFragment();
            });
            // Width 0 with weight 1 gives every button an equal share of the header width.
            group.addView(btn, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));
            mPageButtons.add(btn);
        }
        updatePageButtons();
        Log.i("Cell411Nav", getClass().getSimpleName() + " built " + mPageButtons.size() + " factories=" + getFactories().size() + " index=" + getIndex() + " headerChildren=" + group.getChildCount());
    }

    /**
     * The current page's button is disabled and all others enabled; with mIndex -1 every button is
     * enabled.
     */
    private void updatePageButtons()
    {
        for (int i = 0; i < mPageButtons.size(); i++)
            enableButton(mPageButtons.get(i), i != getIndex());
    }

    /**
     * White when isOn equals isBackground, black otherwise; e.g. isOn true with isBackground false
     * gives black.
     */
    public int color(boolean isOn, boolean isBackground)
    {
        if (isOn == isBackground)
            return 0xFFFFFFFF;
        else
            return 0xFF000000;
    }

    /**
     * Clamps before selecting: with 5 factories, 9 becomes 4 and -3 becomes 0; with an empty list
     * any value ends as 0.
     */
    public void selectFragment(int i)
    {
        if (i >= mFactories.size())
            i = mFactories.size() - 1;
        mIndex = i < 0 ? 0 : i;
        selectFragment();
    }

    public void selectFragment()
    {
        // Transactions need the main thread and an attached child manager, so a call from another
        // thread is posted to the main thread. A page not added shows the index when its view is
        // created.
        if (!ThreadUtil.isMainThread())
        {
            // The retry calls this same no-argument overload, so it uses whatever mIndex holds
            // when it runs.
            ThreadUtil.onMain(this::selectFragment, 100);
            return;
        }
        if (!isAdded())
            return;

        FragmentManager fm = getChildFragmentManager();
        if (fm == null)
            throw new AssertionError();

        // The child FragmentManager restores any previously-added children.
        // Attach those restored instances to their matching factories before
        // replacing.
        for (FragmentFactory factory : mFactories) {
            // Factories that already hold an instance are skipped, so restored fragments only go
            // to unbound ones.
            BaseFragment existing = factory.get(false);
            if (existing != null) continue;
            for (Fragment restored : fm.getFragments()) {
                if (restored instanceof BaseFragment &&
                        factory.isForClass(restored.getClass().asSubclass(BaseFragment.class))) {
                    factory.bindRestored((BaseFragment) restored);
                    break;
                }
            }
        }

        FragmentTransaction ft = fm.beginTransaction();
        FragmentFactory addedFactory = null;
        // Non-selected pages that are added are removed in this same transaction; the selected
        // factory is only remembered.
        for (int i = 0; i < mFactories.size(); i++)
        {
            FragmentFactory factory = mFactories.get(i);
            if (i == getIndex())
            {
                addedFactory = factory;
            } else
            {
                BaseFragment frag = factory.get(false);
                if (frag != null && frag.isAdded())
                    ft.remove(frag);
            }
        }
        // When mIndex is out of range, e.g. 0 on an empty list, no factory matches and the
        // transaction only removes.
        if (addedFactory != null)
        {
            BaseFragment frag = addedFactory.get(true);
            // replace also removes anything else still in R.id.pager, including fragments no
            // factory tracks.
            ft.replace(R.id.pager, frag);
        }

        // Commit synchronously so the shown fragment's view is available below.
        ft.commitNowAllowingStateLoss();

        if (addedFactory != null)
        {
            // Read again after the commit to get the instance now placed in the pager.
            BaseFragment frag = addedFactory.get(false);
            View fragView = frag == null ? null : frag.getView();
            if (fragView != null) {
                // Post so it runs after the view has been laid out.
                fragView.post(() -> relayoutIfCollapsed(frag, fragView));
            }
        }

        rebuildPageButtons();
        // Repeated because rebuildPageButtons returns early, without refreshing, when there is no
        // LinearLayout header.
        updatePageButtons();
    }

    @Nonnull
    public FragmentFactory getFactory(int index)
    {
        // Only index 0 on an empty list falls back; any other index on an empty list makes
        // List.get throw IndexOutOfBoundsException.
        if (index == 0 && getFactories().size() == 0)
            return mPanicFactory;
        return mFactories.get(index);
    }

    public int indexOf(FragmentFactory factory)
    {
        return mFactories.indexOf(factory);
    }

    public void selectFragment(@Nonnull FragmentFactory factory)
    {
        // Lookup uses equals; an unknown factory is appended and so gets the last index.
        int pos = indexOf(factory);
        if (pos < 0)
        {
            mFactories.add(factory);
            pos = indexOf(factory);
        }
        selectFragment(pos);
    }

    @Override
    public void onAttach(@Nonnull Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@Nonnull Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (!isAdded())
            throw new AssertionError();
        // Runs before the header lookup, so this selection commits the page while
        // rebuildPageButtons still finds no header and returns early.
        if (mIndex < 0 || mIndex >= mFactories.size())
            selectFragment(0);
        header = view.findViewById(R.id.header);
        rebuildPageButtons();
        // Only changes anything when the list is empty, where mIndex is 0 and size 0; it stays 0.
        if (getIndex() < 0 || getIndex() >= getFactories().size())
            setIndex(0);
        if (header != null)
            header.setVisibility(getHeaderVisibility());
        Log.i("Cell411Nav", getClass().getSimpleName() + " onViewCreated headerVisibility=" + (header == null ? "null" : (header.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE")) + " factories=" + getFactories().size() + " buttons=" + mPageButtons.size());
        // Selects again now that the header exists, so buttons are built and the current page is
        // in the pager.
        selectFragment();
    }

    @Override
    public void onDestroyView()
    {
        // Buttons belonged to the destroyed view tree; clearing them makes the next header get a
        // fresh set.
        mPageButtons.clear();
        mButtonsHeader = null;
        header = null;
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuild buttons in case the header changed while this page was hidden.
        rebuildPageButtons();
        updatePageButtons();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Only becoming visible forwards the reveal; hiding does nothing extra.
        if (!hidden)
            forwardReveal();
    }

    /**
     * Forward a "user has selected this tab" signal to the active inner
     * factory page. Called when this fragment becomes visible again, or
     * propagated by a parent XSelectFragment.
     *
     * Inner XSelectFragment → recurse into its current page.
     * Any other BaseFragment that implements Reloadable → reload().
     */
    void forwardReveal() {
        if (mFactories.isEmpty()) return;
        // Clamps into range: with 3 factories, index -1 gives 0 and index 7 gives 2.
        int idx = Math.max(0, Math.min(getIndex(), mFactories.size() - 1));
        FragmentFactory factory = mFactories.get(idx);
        // A page not yet created has no instance to reveal, and then nothing happens.
        BaseFragment page = factory.get(false);
        if (page instanceof XSelectFragment) {
            ((XSelectFragment) page).forwardReveal();
        } else if (page instanceof Reloadable) {
            ((Reloadable) page).reload();
        }
    }

    // If the shown page's view has no width while its parent has one, force
    // the page's root to fill the parent and relayout up the parent chain.
    private void relayoutIfCollapsed(BaseFragment shownFrag, View fragView)
    {
        Object parentObj = fragView.getParent();
        View parent = parentObj instanceof View ? (View) parentObj : null;
        // A page that already has width, or a parent with zero width, is left alone, since filling
        // a zero-width parent would not help.
        if (parent == null || fragView.getWidth() > 0) return;
        if (parent.getWidth() <= 0) return;
        ViewGroup.LayoutParams lp = fragView.getLayoutParams();
        Log.i("Cell411Layout", "collapsed "
                + shownFrag.getClass().getSimpleName()
                + " lp=" + (lp == null ? "null" : lp.width + "x" + lp.height + " " + lp.getClass().getSimpleName())
                + " parent=" + parent.getWidth() + "x" + parent.getHeight());
        if (lp == null)
        {
            // No params yet, so new ones filling the parent in both directions are set.
            fragView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else
        {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Margins zeroed so the page fills the parent exactly.
            if (lp instanceof ViewGroup.MarginLayoutParams)
            {
                ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
            }
        }
        // Mark every view up the parent chain for layout, then request layout from the root.
        View chainCursor = fragView;
        while (chainCursor != null)
        {
            chainCursor.forceLayout();
            final Object cursorParent = chainCursor.getParent();
            if (!(cursorParent instanceof View))
            {
                // At the topmost View, requestLayout starts a new pass that covers every view
                // marked above.
                chainCursor.requestLayout();
                break;
            }
            chainCursor = (View) cursorParent;
        }
        // Logs the size after the next pass, to show whether the forced layout took effect.
        fragView.post(() -> Log.i("Cell411Layout", "relayout "
                + shownFrag.getClass().getSimpleName()
                + " " + fragView.getWidth() + "x" + fragView.getHeight()));
    }

    public void enableButton(Button b, boolean enable)
    {
        // A null button is ignored.
        if (b == null)
            return;
        b.setEnabled(enable);
    }

    /**
     * Empty body; this class keeps no reload time.
     */
    public void setLastReloadTime(int millis)
    {

    }

    public int getIndex()
    {
        return mIndex;
    }

    public List<FragmentFactory> getFactories()
    {
        return mFactories;
    }

    public <X extends FragmentFactory, C extends Collection<X>> void setFactories(@Nonnull C factories)
    {
        // The list is changed in place, so holders of getFactories() see the new contents; during
        // the constructor isAdded() is false and nothing is selected.
        List<FragmentFactory> list = getFactories();
        list.clear();
        list.addAll(factories);
        // keep current index if still within ranges.
        if(isAdded() && (mIndex < 0 || mIndex >= list.size()))
            selectFragment(0);
    }

    public void setIndex(int index)
    {
        // No range check and no UI update; callers follow with selectFragment(), as the button
        // listener does.
        mIndex = index;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public String getTitle()
    {
        return getCurrentFactory() == null ? "(null)" : getCurrentFactory().getTitle();
    }

    public FragmentFactory getCurrentFactory()
    {
        // max maps -1 to the first page; an index past the end still makes getFactory throw.
        return getFactory(Math.max(mIndex, 0));
    }

    public FragmentFactory getFactory(Class<? extends BaseFragment> type)
    {
        // Returns the first factory whose isForClass matches, or null when none does.
        for(FragmentFactory factory: mFactories)
        {
            if(factory.isForClass(type))
                return factory;
        }
        return null;
    }

    public void selectFragment(Class<? extends BaseFragment> type)
    {
        FragmentFactory factory = getFactory(type);
        if(factory == null)
        {
            // An unknown class gets a new factory appended, which then becomes the selected, last
            // page.
            factory = FragmentFactory.fromClass(type);
            mFactories.add(factory);
        }
        selectFragment(mFactories.indexOf(factory));
    }
}
