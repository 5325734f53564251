/*
 * Binds to the ImageStore service and makes callers wait until the store reports ready. The
 * constructor registers this object as a ready observer of ImageStore. call() gets the store
 * through the superclass and then waits on this object via ThreadUtil until isReady holds;
 * onChange wakes that wait when the ready value turns true.
 */
package cell411.imgstore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cell411.logic.CallableConnection;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.ThreadName;
import cell411.utils.concurrent.ThreadUtil;
import cell411.utils.reflect.Reflect;
import cell411.utils.reflect.XTAG;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImageStoreConnection extends CallableConnection<ImageStore> implements ValueObserver<Boolean> {
    private final XTAG TAG=new XTAG();
    private final Context mContext;
    private final Intent mIntent;
    private ImageStore mService;

    static Context logIt(Context context) {
        Reflect.announce("Constructing");
        return context;
    }
    public ImageStoreConnection(@Nonnull Context context) {
        // logIt is an argument expression, so its announcement runs before the superclass
        // constructor; the null check below only runs after super returns.
        super(logIt(context), ImageStore.class, ImageStore::getRef);
        if (context == null) {
            throw new AssertionError();
        }
        mContext = context;
        mIntent = new Intent(context, ImageStore.class);
        ImageStore.addReadyObserver(this);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
    }

    /**
     * Synchronized on this object, the same object that the wait in call() and the notify in
     * onChange both use.
     */
    @Override
    public synchronized ImageStore call() throws Exception {
        try(ThreadName threadName=new ThreadName("ImageStoreConnection")) {
            ImageStore store = super.call();
            ThreadUtil.waitUntil(this,store::isReady,100,5000);
            return store;
        }
    }

    @Override
    public void onChange(@Nullable Boolean newValue,
                         @Nullable Boolean oldValue) {
        if(newValue){
            ThreadUtil.notify(this,true);
        }
    }
}
