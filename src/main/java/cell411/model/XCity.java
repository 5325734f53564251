package cell411.model;

import android.location.Location;

import cell411.utils.Util;

import java.util.ArrayList;
import java.util.List;

/** A place down to the city: country, state, city and the location it was found for (all nullable). */
public class XCity {
  public final String mCountry;
  public final String mState;
  public final String mCity;
  public final Location mLocation;

  public XCity(String country, String state, String city, Location location) {
    mCountry = country;
    mState = state;
    mCity = city;
    mLocation = location;
  }

  /** City and state joined with ", " (the parts that are set); "" when neither is. */
  public String cityPlus() {
    List<String> parts = new ArrayList<>();
    if (!Util.isNoE(mCity))
      parts.add(mCity);
    if (!Util.isNoE(mState))
      parts.add(mState);
    return Util.join(", ", parts);
  }

  @Override
  public String toString() {
    String res = cityPlus();
    return Util.isNoE(mCountry) ? res : res.isEmpty() ? mCountry : res + ", " + mCountry;
  }
}
