/*
 * Builds a short label for a public cell. Area coverage prefers the area name, then the radius.
 * Other coverage uses the radius, then the distance from the given location. An empty string means
 * nothing applies.
 */
package cell411.ui.cell;

import cell411.model.XPublicCell;
import cell411.utils.LocationUtil;
import cell411.utils.Util;

import com.parse.model.ParseGeoPoint;

/** Short pin label: area name, radius or distance to the cell. */
public final class CellLabels {
  private CellLabels() {}

  public static String coverageLabel(XPublicCell c, ParseGeoPoint myLoc) {
    if (c == null) return "";
    String cov = c.getCoverage();
    // Example: an area cell with an empty name and radius 0 gives "", without falling back to
    // distance.
    if ("area".equals(cov)) {
      String area = c.getAreaName();
      if (!Util.isNoE(area)) return area;
      Double r = c.getRadiusMeters();
      if (r != null && r > 0) return LocationUtil.formatRadius(r);
      return "";
    }
    Double r = c.getRadiusMeters();
    if (r != null && r > 0) return LocationUtil.formatRadius(r);
    ParseGeoPoint loc = c.getLocation();
    if (myLoc != null && loc != null) return LocationUtil.getFormattedDistance(myLoc, loc);
    return "";
  }
}
