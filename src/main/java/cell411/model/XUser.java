package cell411.model;

import android.graphics.Bitmap;

import cell411.enums.EntityType;
import cell411.utils.UrlUtils;
import cell411.utils.Util;
import cell411.utils.collect.ObservableValueRW;
import cell411.utils.collect.ValueObserver;

import com.parse.Parse;
import com.parse.ParseClassName;
import com.parse.model.ParseUser;

import java.net.URL;
import java.util.Objects;

import javax.annotation.Nonnull;

/** The app's user (_User): profile fields, consent, patrol mode and avatar. */
@ParseClassName("_User")
public class XUser extends ParseUser implements IPicObject, XEntity {
  private final ObservableValueRW<Bitmap> mAvatarPic = new ObservableValueRW<>();
  private String mAvatarPicUrl;

  /** The signed-in user, or null. */
  public static XUser getCurrentUser() {
    return Parse.getCurrentUser() instanceof XUser user ? user : null;
  }

  public static XUser reqCurrentUser() {
    return Util.req(getCurrentUser());
  }

  /** First and last name joined; "I have no name" when both are empty. */
  public String getName() {
    String name = ((Util.isNoE(getString("firstName")) ? "" : getString("firstName")) + " "
      + (Util.isNoE(getString("lastName")) ? "" : getString("lastName"))).trim();
    return name.isEmpty() ? "I have no name" : name;
  }

  public String getBloodType() {
    return getString("bloodType");
  }

  /** True or false once answered, null when the user never answered. */
  public Boolean getConsented() {
    return has("consented") ? getBoolean("consented") : null;
  }

  public boolean getPatrolMode() {
    return getBoolean("patrolMode");
  }

  public boolean hasSameId(XUser other) {
    return other != null && getObjectId() != null && Objects.equals(getObjectId(), other.getObjectId());
  }

  @Override
  public URL getAvatarUrl() {
    String image = getString("image");
    if (Util.isNoE(image))
      return null;
    try {
      return UrlUtils.toURL(image);
    } catch (RuntimeException err) {
      return null;
    }
  }

  @Override
  public boolean hasProfileImage() {
    return getAvatarUrl() != null;
  }

  @Override
  public void addAvatarObserver(ValueObserver<Bitmap> obs) {
    mAvatarPic.addObserver(true, obs);
  }

  @Override
  public void removeAvatarObserver(ValueObserver<? super Bitmap> obs) {
    mAvatarPic.removeObserver(obs);
  }

  /** The loaded avatar while it still belongs to the current image URL. */
  @Override
  public Bitmap getAvatarPic() {
    return Objects.equals(mAvatarPicUrl, String.valueOf(getAvatarUrl())) ? mAvatarPic.get() : null;
  }

  @Override
  public void setAvatarPic(@Nonnull Bitmap pic) {
    mAvatarPicUrl = String.valueOf(getAvatarUrl());
    mAvatarPic.set(pic);
  }

  @Override
  public String getEntityName() {
    return getName();
  }

  @Override
  public EntityType getType() {
    return EntityType.USER;
  }
}
