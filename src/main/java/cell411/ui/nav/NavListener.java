/*
 * Sends drawer menu selections to the matching actions. Each action is an inner class that
 * registers itself in an id-to-runnable map when it is constructed, and the instance initializer
 * builds one of each at creation time. A selection looks up the runnable by menu item id, posts it
 * to the main thread, and closes the drawer. Actions either push a fragment onto the main
 * activity's frame, reset it to the home tab, start an external intent, or log the user out.
 */
package cell411.ui.nav;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import cell411.android.DroidUtil;
import cell411.config.ConfigDepot;
import cell411.logic.LiveQueryService;
import cell411.push.PushManager;
import cell411.services.LocationShareControl;
import cell411.ui.MainFragment;
import cell411.ui.base.BaseApp;
import cell411.ui.base.BaseContext;
import cell411.ui.base.BaseFragment;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.FragmentFrame;
import cell411.ui.base.MainActivity;
import cell411.ui.media.MediaFragment;
import cell411.ui.profile.ProfileViewFragment;
import cell411.ui.settings.SettingsFragment;
import cell411.utils.Util;
import cell411.utils.concurrent.ThreadUtil;

import com.google.android.material.navigation.NavigationView;
import com.parse.model.ParseUser;
import com.melnedor.cell411.Cell411;
import com.melnedor.cell411.R;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class NavListener implements NavigationView.OnNavigationItemSelectedListener, BaseContext {

    /**
     * Must be initialized before the initializer block below. Java runs field initializers and
     * initializer blocks in textual order, and each ActionBase constructor writes into this map.
     */
    IdRunMap mIdRunMap = new IdRunMap();
    /**
     * Builds a fragment straight from a layout resource, with the given title.
     */
    FragmentFactory mKnowYourRightsFactory = FragmentFactory.fromLayout("Know Your Rights", R.layout.activity_know_your_rights);
    FragmentFactory mAboutFactory = FragmentFactory.fromClass(AboutFragment.class);
    final MainActivity mMainActivity;
    {
        // Constructing each action is enough to register it, because ActionBase's constructor adds
        // it to mIdRunMap. The created objects are not kept anywhere else.
        new Home();
        new LogOut();
        new KnowYourRights();
        new FaqAndTutorials();
        new Notifications();
        new GenerateQR();
        new MyProfile();
        new Settings();
        new Media();
        new ShareThisApp();
        new ChangePassword();
        new AboutCell411();
    }

    public NavListener(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }


    String className(Object object) {
        if(object==null)
            return Void.class.getSimpleName();
        return (object.getClass()).getSimpleName();
    }

    @Override
    public boolean onNavigationItemSelected(@Nonnull MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The lookup is by menu item id, so an item whose id no action registered gets null here.
        IdRunnable runnable = mIdRunMap.get(id);
        ThreadUtil.onMain(runnable);
        mMainActivity.closeDrawer();
        // Returning false tells NavigationView not to show the item as selected.
        return false;
    }

    private void startActivity(Intent intent) {
        mMainActivity.startActivity(intent);
    }

    private void push(FragmentFactory factory) {
        getMainActivity().push(factory);
    }

    private MainActivity getMainActivity() {
        return mMainActivity;
    }


    interface IdRunnable extends Runnable {
        int id();
    }

    static class IdRunMap extends HashMap<Integer, IdRunnable> {
        /**
         * A later action with the same id replaces the earlier one. The warning is printed only
         * when a different object is displaced, so re-registering the same instance stays silent.
         */
        public void put(IdRunnable idRunnable) {
            Object res = put(idRunnable.id(), idRunnable);
            if(res!=null&&res!=idRunnable)
                System.out.println("Warning:  duplicate tag!");
        }
    }

    abstract class ActionBase implements IdRunnable{

        ActionBase() {
            // Registration happens before the subclass's own field initializers run, which is fine
            // because only id() is called here and it returns a constant.
            mIdRunMap.put(this);
        }
    }

    class ReloadCache extends ActionBase {
        ReloadCache() {
            super();
        }
        @Override
        public int id() {
            return R.id.reloadCache;
        }

        @Override
        public void run() {
            LiveQueryService.req().clear();
        }
    }

    class Home extends ActionBase {
        Home() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_home;
        }

        @Override
        public void run() {
            FragmentFrame frame = mMainActivity.getFragmentFrame();
            // Pops back to the root fragment. A frame already at depth 1 or less is left as is.
            while(frame.getDepth()>1)
                frame.pop();
            BaseFragment top = frame.peek();
            // Tab 0 is selected only when the root is a MainFragment.
            if(top instanceof MainFragment) {
                ((MainFragment)top)
                        .selectFragment(0);
            }
        }
    }

    class LogOut extends ActionBase {
        LogOut() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_logout;
        }

        @Override
        public void run() {
            LiveQueryService liveQueryService = LiveQueryService.opt();
            // The live query service may not exist, for example before it was ever started, so
            // opt() is used and a null is skipped.
            if(liveQueryService!=null)
                liveQueryService.clear();
            // The remaining logout steps run on a background executor rather than the main thread
            // this action runs on.
            ThreadUtil.onExec(()->{
                try {
                    PushManager.deregisterBestEffort();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                ParseUser.logOut();
                // Runs after logOut, so location sharing is synced against the logged-out state.
                LocationShareControl.sync(BaseApp.req());
            });
        }
    }

    class KnowYourRights extends ActionBase {
        KnowYourRights() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_know_your_rights;
        }

        @Override
        public void run() {
            push(mKnowYourRightsFactory);
        }
    }

    class FaqAndTutorials extends ActionBase {
        FaqAndTutorials() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_faq_and_tutorials;
        }

        @Override
        public void run() {
            Intent intentWeb = new Intent(Intent.ACTION_VIEW);
            String url = DroidUtil.getString(R.string.faq_url);
            // Util.req wraps the string resource before it becomes the web URL that is opened.
            intentWeb.setData(Uri.parse(Util.req(url)));
            startActivity(intentWeb);
        }
    }

    class Notifications extends ActionBase {
        Notifications() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_notifications;
        }

        @Override
        public void run() {
        }
    }

    class GenerateQR extends ActionBase {
        GenerateQR() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_generate_qr;
        }

        @Override
        public void run() {
            NavListener.this.showAlertDialog("alert", "FIXME:  still need to do qr codes!");
        }
    }

    class MyProfile extends ActionBase {
        FragmentFactory mProfileViewFactory = FragmentFactory.fromClass(ProfileViewFragment.class);
        MyProfile() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_my_profile;
        }

        @Override
        public void run() {
            push(mProfileViewFactory);
        }
    }

    class Settings extends ActionBase {
        FragmentFactory mSettingsFactory = FragmentFactory.fromClass(SettingsFragment.class);
        Settings() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_settings;
        }

        @Override
        public void run() {
            push(mSettingsFactory);
        }
    }

    class Media extends ActionBase {
        FragmentFactory mMediaFactory = FragmentFactory.fromClass(MediaFragment.class);
        Media() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_media;
        }

        @Override
        public void run() {
            push(mMediaFactory);
        }
    }

    class ShareThisApp extends ActionBase {
        ShareThisApp() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_share_this_app;
        }

        @Override
        public void run() {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            Cell411.req();
            String version = ConfigDepot.getAppVersion();
            String subjectTemplate = DroidUtil.getString(R.string.share_app_subject);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    Util.req(subjectTemplate).replace("num", version));
            String urlTemplate = DroidUtil.getString(R.string.app_url);
            String textTemplate = Util.getString(R.string.share_app_text);
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    Util.req(textTemplate).replace("link", Util.req(urlTemplate)));
            String titleTemplate = DroidUtil.getString(R.string.share_app_title);
            String title = Util.req(titleTemplate);
            // A chooser is always shown, so the user picks the target app every time.
            startActivity(Intent.createChooser(sharingIntent, title));
        }
    }

    class ChangePassword extends ActionBase {
        ChangePassword() {
            super();
        }
        @Override
        public int id() {
            return R.id.nav_change_password;
        }

        @Override
        public void run() {
        }
    }

    class AboutCell411 extends ActionBase {
        AboutCell411() {
            super();
        }

        @Override
        public int id() {
            return R.id.nav_about;
        }

        @Override
        public void run() {
            // This calls the activity directly; the push helper forwards to the same method.
            mMainActivity.push(mAboutFactory);
        }
    }
}
