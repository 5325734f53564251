/*
 * Tests CoverageLogic.covers, which decides whether a target point lies in a region given a type,
 * a center, a radius and optional polygon vertices. An area with three or more points is checked
 * as a polygon. A circle, or an area with fewer points, uses the radius. A missing or zero radius
 * falls back to about fifty miles around the center.
 */
package cell411.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.model.ParseGeoPoint;

import java.util.List;

import org.junit.Test;

public class CoverageLogicTest {
  static final ParseGeoPoint CENTER = new ParseGeoPoint(40.0, -74.0);
  /** An L-shaped area: the notch at its top right is outside. */
  static final List<ParseGeoPoint> L_AREA = List.of(new ParseGeoPoint(40.0, -74.0), new ParseGeoPoint(40.0, -73.0),
    new ParseGeoPoint(40.5, -73.0), new ParseGeoPoint(40.5, -73.5), new ParseGeoPoint(41.0, -73.5), new ParseGeoPoint(41.0, -74.0));

  /**
   * Moves straight north. One degree of latitude is about 111 km, so 0.005 is about 556 m and 0.01
   * about 1.1 km.
   */
  static ParseGeoPoint north(double degrees) {
    return new ParseGeoPoint(CENTER.getLatitude() + degrees, CENTER.getLongitude());
  }

  @Test
  public void areaWithThreeOrMorePointsUsesThePolygon() {
    // 40.8,-73.8 lies in the tall left arm and 40.2,-73.2 in the bottom arm. 40.8,-73.2 sits in
    // the notch and stays outside even with a huge radius, so polygons ignore the radius.
    assertTrue(CoverageLogic.covers("area", CENTER, 10.0, L_AREA, new ParseGeoPoint(40.8, -73.8)));
    assertTrue(CoverageLogic.covers("area", CENTER, 10.0, L_AREA, new ParseGeoPoint(40.2, -73.2)));
    assertFalse(CoverageLogic.covers("area", CENTER, 1e6, L_AREA, new ParseGeoPoint(40.8, -73.2)));
  }

  @Test
  public void circleOrThinAreaUsesTheRadius() {
    // With a radius of 1000, 0.005° north (about 556 m) is inside and 0.01° (about 1.1 km) is
    // outside. A two-point area gives the same results.
    assertTrue(CoverageLogic.covers("circle", CENTER, 1000.0, null, north(0.005)));
    assertFalse(CoverageLogic.covers("circle", CENTER, 1000.0, null, north(0.01)));
    List<ParseGeoPoint> line = List.of(new ParseGeoPoint(40, -74), new ParseGeoPoint(41, -74));
    assertTrue(CoverageLogic.covers("area", CENTER, 1000.0, line, north(0.005)));
    assertFalse(CoverageLogic.covers("area", CENTER, 1000.0, line, north(0.01)));
  }

  @Test
  public void withoutADeclaredRegionFiftyMilesCount() {
    // 0.70° is about 48 miles, 0.75° about 52.
    assertTrue(CoverageLogic.covers(null, CENTER, null, null, north(0.70)));
    assertFalse(CoverageLogic.covers(null, CENTER, null, null, north(0.75)));
    // A zero radius, or an area with neither points nor radius, also falls back to the fifty-mile
    // rule.
    assertTrue(CoverageLogic.covers("circle", CENTER, 0.0, null, north(0.70)));
    assertTrue(CoverageLogic.covers("area", CENTER, null, null, north(0.70)));
  }

  @Test
  public void missingPointsAreNotCovered() {
    // A null target or a null center gives false. pointInPolygon with only two vertices is false.
    assertFalse(CoverageLogic.covers("circle", CENTER, 1000.0, null, null));
    assertFalse(CoverageLogic.covers("circle", null, 1000.0, null, CENTER));
    assertFalse(CoverageLogic.pointInPolygon(CENTER, List.of(CENTER, north(1))));
  }
}
