/*
 * Checks CellLabels.coverageLabel against a fixed viewer position. Area cells show their area
 * name, then their radius, and never the distance. Other cells show a positive radius, then the
 * distance from ME. A missing cell or a missing position gives an empty string.
 */
package cell411.ui.cell;

import static org.junit.Assert.assertEquals;

import cell411.model.XPublicCell;

import com.parse.model.ParseGeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CellLabelsTest {
  /**
   * Each test cell sits 0.1 degree of latitude north of ME, which is about 11.1 km. That is the
   * distance shown when a cell has no usable radius.
   */
  static final ParseGeoPoint ME = new ParseGeoPoint(40.0, -74.0);

  static XPublicCell cell(String coverage, String areaName, Double radius) {
    XPublicCell c = new XPublicCell();
    c.setCoverage(coverage);
    c.setAreaName(areaName);
    c.setRadiusMeters(radius);
    c.setLocation(new ParseGeoPoint(40.1, -74.0));
    return c;
  }

  @Test
  public void areaCellsShowTheirNameThenRadiusNeverDistance() {
    assertEquals("Harbor District", CellLabels.coverageLabel(cell("area", "Harbor District", 1500.0), ME));
    // An empty area name falls back to the radius: 1500 meters shows as "1.5 km".
    assertEquals("1.5 km", CellLabels.coverageLabel(cell("area", "", 1500.0), ME));
    assertEquals("", CellLabels.coverageLabel(cell("area", null, null), ME));
  }

  @Test
  public void otherCellsShowRadiusThenDistance() {
    // A non-area cell ignores its area name and shows its radius. Under a kilometer it is shown in
    // meters.
    assertEquals("800 m", CellLabels.coverageLabel(cell("circle", "Ignored", 800.0), ME));
    assertEquals("11.1 km", CellLabels.coverageLabel(cell(null, null, null), ME));
    // A radius of 0.0 counts as no radius, so the distance is shown.
    assertEquals("11.1 km", CellLabels.coverageLabel(cell("circle", null, 0.0), ME));
    assertEquals("", CellLabels.coverageLabel(cell(null, null, null), null));
    assertEquals("", CellLabels.coverageLabel(null, ME));
  }
}
