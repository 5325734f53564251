package cell411.services;

import android.content.SharedPreferences;
import android.location.Location;

import cell411.utils.collect.ValueObserver;

import com.parse.model.ParseGeoPoint;

import java.util.Set;

/** The device's location as the app sees it: the newest fix, its age and observers of new fixes. */
public interface LocationService extends SharedPreferences.OnSharedPreferenceChangeListener {
  /** Starts (or refreshes) location updates. */
  void loadLocation();

  /** Saves the current location where the app keeps it. */
  void storeLocation();

  /** Age of the newest fix in ms; Long.MAX_VALUE without one. */
  long locationAge();

  /** The newest fix, or null. */
  Location getLocation();

  /** The newest fix as a ParseGeoPoint, or null. */
  ParseGeoPoint getParseGeoPoint();

  void addObserver(ValueObserver<Location> observer);

  void removeObserver(ValueObserver<Location> observer);

  /** The permissions location needs. */
  Set<String> getPermRequests();
}
