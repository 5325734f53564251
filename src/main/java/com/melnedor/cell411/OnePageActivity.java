/*
 * Runs a single-screen activity that shows a FriendSearchFragment after background setup. onCreate
 * starts the image store on the executor and queues addFrag, which must run off the main thread.
 * addFrag initializes Parse and, when nobody is signed in, logs in with a built-in account. It
 * then waits for the image store to be ready and shows a yes/no dialog. closeDrawer and openChat
 * do nothing here.
 */
package com.melnedor.cell411;

import android.os.Bundle;

import cell411.imgstore.ImageStore;
import cell411.model.XEntity;
import cell411.model.XUser;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.MainActivity;
import cell411.ui.friend.FriendSearchFragment;
import cell411.utils.OnCompletionListener;
import cell411.utils.Util;
import cell411.utils.concurrent.Task;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.model.ParseUser;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

public class OnePageActivity extends MainActivity {
    private final Task<Void> mAddFragTask;
    FragmentFactory mFactory;

    public OnePageActivity() {
        super(R.layout.one_activity);
        // Invokes addFrag reflectively by its name, so renaming that method breaks this task.
        mAddFragTask = Task.forVirtual(Void.class,this,
                "addFrag");
        mFactory = FragmentFactory.fromClass(FriendSearchFragment.class);
    }

    public void addFrag() {
        if(ThreadUtil.isMainThread())
            throw new AssertionError();
        Cell411.req().initParse();
        if(XUser.getCurrentUser()==null)
            ParseUser.logIn("dev1@test.example","PASSWORD_PLACEHOLDER");
        ThreadUtil.onExec(()->{
            synchronized(AutoCloseable.class) {
                ThreadUtil.waitUntil(AutoCloseable.class, ()->false, 1000, 1000);
            }
        });
        // Passes 1000 as the poll duration with no timeout; the assertion below fails if the store
        // is still not ready afterwards.
        ThreadUtil.waitUntil(this, ()->{
            ImageStore lStore = ImageStore.opt();
            if(lStore==null)
                return false;
            return ImageStore.opt().isReady();
        }, 1000);
        if(!ImageStore.opt().isReady())
            throw new AssertionError();
        showYesNoDialog("Question","Are you happy?", new Pusher());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The image store start is queued before super.onCreate, on the executor.
        ThreadUtil.onExec(()->{
            Future<ImageStore> future =
            Cell411.req().startImageStore();
            System.out.println("Got future: " + future);
            try {
                future.get();
            } catch (ExecutionException | InterruptedException aE) {
                throw Util.rethrow("Waiting for ImageStore", aE);
            }

        });
        super.onCreate(savedInstanceState);
        ThreadUtil.onExec(mAddFragTask);
    }

    @Override
    public void closeDrawer() {

    }

    @Override
    public void openChat(XEntity aEntity) {

    }

    class Pusher implements OnCompletionListener {
        @Override
        public void done(boolean aSuccess) {
            // Pushes the fragment whatever the dialog answer, because aSuccess is ignored.
            push(mFactory);
        }
    }
}
