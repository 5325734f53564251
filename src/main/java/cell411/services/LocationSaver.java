package cell411.services;

import android.content.Context;
import android.location.Location;

import cell411.utils.LocationUtil;
import cell411.utils.collect.ValueObserver;

import com.parse.Parse;
import com.parse.model.ParseUser;

/**
 * Observer of a LocationService: while LocationShareControl.shouldShare holds, each new fix is
 * saved to the current user's "location" through LocationSaveDispatcher.
 */
public class LocationSaver implements ValueObserver<Location> {
  private final Context mContext;

  public LocationSaver(Context context) {
    mContext = context;
  }

  @Override
  public void onChange(Location newValue, Location oldValue) {
    if (newValue == null || !LocationShareControl.shouldShare(mContext))
      return;
    var point = LocationUtil.getGeoPoint(newValue);
    LocationSaveDispatcher.dispatch(() -> {
      ParseUser user = Parse.getCurrentUser();
      if (user == null)
        return;
      user.put("location", point);
      user.save();
    });
  }
}
