// Stand-in for the Parse SDK's ParseGeoPoint: a latitude/longitude pair with great-circle distances.
package com.parse.model;

/**
 * Final and immutable here, unlike the Parse SDK's ParseGeoPoint, which also has a no-argument
 * constructor and latitude and longitude setters.
 */
public final class ParseGeoPoint {
  private final double mLatitude, mLongitude;

  public ParseGeoPoint(double latitude, double longitude) {
    if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
      throw new IllegalArgumentException("Latitude must be within [-90, 90], longitude within [-180, 180].");
    mLatitude = latitude;
    mLongitude = longitude;
  }

  public double getLatitude() {
    return mLatitude;
  }

  public double getLongitude() {
    return mLongitude;
  }

  /** Haversine distance in radians. */
  public double distanceInRadiansTo(ParseGeoPoint p) {
    double la1 = Math.toRadians(mLatitude), la2 = Math.toRadians(p.mLatitude);
    double dLa = la2 - la1, dLo = Math.toRadians(p.mLongitude - mLongitude);
    double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
    return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  public double distanceInKilometersTo(ParseGeoPoint p) {
    return distanceInRadiansTo(p) * 6371.0;
  }

  public double distanceInMilesTo(ParseGeoPoint p) {
    return distanceInRadiansTo(p) * 3958.8;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ParseGeoPoint p && p.mLatitude == mLatitude && p.mLongitude == mLongitude;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(mLatitude) * 31 + Double.hashCode(mLongitude);
  }

  @Override
  public String toString() {
    return "ParseGeoPoint[" + mLatitude + "," + mLongitude + "]";
  }
}
