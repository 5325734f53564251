package cell411.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import javax.annotation.Nonnull;

/**
 * A page built from its layout id. push/pop/finish act on the activity's page stack.
 */
public class BaseFragment extends Fragment implements BaseContext {
  /** The factory that made this page; told when the page is attached or detached. */
  FragmentFactory mFactory;

  public BaseFragment(int layoutId) {
    super(layoutId);
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findViewById(int id) {
    View view = getView();
    return view == null ? null : (T) view.findViewById(id);
  }

  public String getTitle() {
    Bundle args = getArguments();
    String title = args == null ? null : args.getString("title");
    return title != null ? title : FragmentFactory.titleFor(getClass());
  }

  private MainActivity mainActivity() {
    Activity activity = getActivity();
    return activity instanceof MainActivity main ? main : BaseApp.req().getMainActivity();
  }

  public void push(FragmentFactory factory) {
    MainActivity main = mainActivity();
    if (main != null)
      main.push(factory);
  }

  /** Takes this page off the activity's stack; false when it is not on it. */
  public boolean pop() {
    MainActivity main = mainActivity();
    return main != null && main.getFragmentFrame() != null && main.getFragmentFrame().remove(this);
  }

  /** Closes this screen. */
  public void finish() {
    pop();
  }

  @Override
  public void onAttach(@Nonnull Context context) {
    super.onAttach(context);
    FragmentFactory factory = mFactory;
    if (factory != null)
      factory.changed();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getActivity() instanceof MainActivity main)
      main.showTitle();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    FragmentFactory factory = mFactory;
    if (factory != null)
      factory.changed();
  }
}
