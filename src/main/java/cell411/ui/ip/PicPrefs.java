package cell411.ui.ip;

import android.graphics.Bitmap;

/**
 * What an image request is for, the MIME type asked for and, once picked, the decoded image.
 */
public class PicPrefs {
  public final String mPurpose;
  public final String mMimeType;
  public Bitmap mBitmap;

  public PicPrefs(String purpose, String mimeType) {
    mPurpose = purpose;
    mMimeType = mimeType;
  }
}
