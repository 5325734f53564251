package cell411.ui.ip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

import cell411.ui.base.BaseApp;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Asks the system for an image and decodes the answer into the request's PicPrefs.mBitmap. The
 * result is a key for claimPicPref, or null when nothing was picked.
 */
public class ImagePickerContract extends ActivityResultContract<PicPrefs, Integer> {
  private static final Map<Integer, PicPrefs> smPicked = new HashMap<>();
  private static int smNextKey;
  private PicPrefs mPending;

  @Nonnull
  @Override
  public Intent createIntent(@Nonnull Context context, PicPrefs prefs) {
    mPending = prefs;
    return new Intent(Intent.ACTION_GET_CONTENT).setType(prefs.mMimeType).addCategory(Intent.CATEGORY_OPENABLE);
  }

  @Override
  public Integer parseResult(int resultCode, Intent intent) {
    PicPrefs prefs = mPending;
    mPending = null;
    if (resultCode != Activity.RESULT_OK || intent == null || prefs == null)
      return null;
    prefs.mBitmap = decode(intent);
    if (prefs.mBitmap == null)
      return null;
    synchronized (smPicked) {
      smPicked.put(++smNextKey, prefs);
      return smNextKey;
    }
  }

  /** The image in the answer: its content Uri, or a "data" bitmap extra (camera apps). */
  private static Bitmap decode(Intent intent) {
    Uri uri = intent.getData();
    if (uri == null)
      return intent.getParcelableExtra("data");
    try (InputStream in = BaseApp.req().getContentResolver().openInputStream(uri)) {
      return in == null ? null : BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      return null;
    }
  }

  /** The picked request for key (once), or null. */
  public static PicPrefs claimPicPref(Integer key) {
    synchronized (smPicked) {
      return key == null ? null : smPicked.remove(key);
    }
  }
}
