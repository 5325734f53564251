/*
 * Object with an avatar URL and a cached avatar bitmap that observers can watch for changes.
 */
package cell411.model;

import android.graphics.Bitmap;

import cell411.utils.collect.ValueObserver;

import java.net.URL;

import javax.annotation.Nonnull;

public interface IPicObject extends IObject
{
    URL getAvatarUrl();
    boolean hasProfileImage();
    void addAvatarObserver(ValueObserver<Bitmap> obs);
    void removeAvatarObserver(ValueObserver<? super Bitmap> obs);
    Bitmap getAvatarPic();
    void setAvatarPic(@Nonnull Bitmap pic);

}
