package cell411.utils;

import android.location.Location;

import com.parse.model.ParseGeoPoint;

import java.util.Locale;

public final class LocationUtil {
  private LocationUtil() {
  }

  public static ParseGeoPoint getGeoPoint(Location location) {
    return location == null ? null : new ParseGeoPoint(location.getLatitude(), location.getLongitude());
  }

  /** "800 m" below a kilometre, else kilometres with one decimal ("1.5 km"). */
  public static String formatRadius(double meters) {
    if (meters < 1000)
      return String.format(Locale.US, "%d m", Math.round(meters));
    return String.format(Locale.US, "%.1f km", meters / 1000);
  }

  public static String getFormattedDistance(ParseGeoPoint from, ParseGeoPoint to) {
    return formatRadius(from.distanceInKilometersTo(to) * 1000);
  }
}
