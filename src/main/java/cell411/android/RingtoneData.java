package cell411.android;

import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Sound data built at start-up: the device's default notification sound.
 */
public class RingtoneData {
  public final Uri mNotificationUri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
}
