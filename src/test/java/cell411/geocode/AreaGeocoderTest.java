/*
 * Feeds hand-built Nominatim jsonv2 arrays to AreaGeocoder.parseResults. It checks labels,
 * centres, rings, radii and summaries, that malformed entries and non-array JSON yield nothing,
 * and that a long polygon ring is thinned.
 */
package cell411.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.model.ParseGeoPoint;

import java.util.List;

import org.junit.Test;

/** Nominatim jsonv2 answers parsed into search areas. */
public class AreaGeocoderTest {
  /**
   * Nominatim order: south and north latitude, then west and east longitude, as strings; here a
   * box around 28.0, -82.5.
   */
  static final String BBOX = "\"boundingbox\":[\"27.9\",\"28.1\",\"-82.6\",\"-82.4\"]";

  @Test
  public void parsesBoundaryMultiPolygonAndBoundingBoxResults() {
    // Three entries: a city with a Polygon, a boundary whose MultiPolygon holds a three-point and
    // a four-point ring, and a street with only a Point and a box.
    String json = "[{\"lat\":\"28.0\",\"lon\":\"-82.5\",\"display_name\":\"Tampa, Hillsborough County, Florida\",\"type\":\"city\","
      + BBOX + ",\"geojson\":{\"type\":\"Polygon\",\"coordinates\":[[[-82.6,27.9],[-82.4,27.9],[-82.4,28.1],[-82.6,28.1]]]}},"
      + "{\"lat\":\"24.5\",\"lon\":\"-81.8\",\"display_name\":\"Keys, Florida\",\"class\":\"boundary\",\"geojson\":{\"type\":\"MultiPolygon\","
      + "\"coordinates\":[[[[0,0],[0,1],[1,1]]],[[[0,0],[0,3],[3,3],[3,0]]]]}},"
      + "{\"lat\":\"28.0\",\"lon\":\"-82.5\",\"display_name\":\"Main Street\"," + BBOX + ",\"geojson\":{\"type\":\"Point\",\"coordinates\":[-82.5,28.0]}}]";
    List<AreaGeocoder.Result> results = AreaGeocoder.parseResults(json);
    assertEquals(3, results.size());

    AreaGeocoder.Result tampa = results.get(0);
    assertEquals("Tampa", tampa.label);
    assertEquals("Tampa, Hillsborough County, Florida", tampa.fullName);
    assertEquals(new ParseGeoPoint(28.0, -82.5), tampa.center);
    // GeoJSON pairs are longitude first, so [-82.6,27.9] becomes the point 27.9, -82.6.
    assertEquals(List.of(new ParseGeoPoint(27.9, -82.6), new ParseGeoPoint(27.9, -82.4), new ParseGeoPoint(28.1, -82.4),
      new ParseGeoPoint(28.1, -82.6)), tampa.ring);
    assertEquals("Tampa (city, boundary)", tampa.summary());
    // The farthest corner of the box, in metres.
    assertEquals(14_837, tampa.radiusMeters, 1);

    AreaGeocoder.Result keys = results.get(1);
    assertEquals("boundary", keys.kind);
    // Four points means the four-point polygon was taken over the three-point one.
    assertEquals(4, keys.ring.size());
    // This entry has no boundingbox, and its radius comes out as 0.
    assertEquals(0, keys.radiusMeters, 0);

    AreaGeocoder.Result street = results.get(2);
    assertEquals("area", street.kind);
    // A Point geometry yields no ring, so there is no boundary.
    assertFalse(street.hasBoundary());
    assertNull(street.ring);
    // The same box as Tampa: a farthest corner about 14.8 km away, shown rounded as ~15 km.
    assertEquals("Main Street (area, ~15 km)", street.summary());
  }

  @Test
  public void dropsBadEntriesAndBadJson() {
    // Missing lat, unreadable lat, missing display_name, a bare number, then one good entry whose
    // box values are not numbers.
    String json = "[{\"lon\":\"1\",\"display_name\":\"No lat\"},{\"lat\":\"x\",\"lon\":\"1\",\"display_name\":\"Bad lat\"},"
      + "{\"lat\":\"1\",\"lon\":\"1\"},7,{\"lat\":\"1\",\"lon\":\"2\",\"display_name\":\"Ok\",\"boundingbox\":[\"a\",\"b\",\"c\",\"d\"]}]";
    List<AreaGeocoder.Result> results = AreaGeocoder.parseResults(json);
    assertEquals(1, results.size());
    // The unreadable box does not drop the entry; its summary shows ~1 km.
    assertEquals("Ok (area, ~1 km)", results.get(0).summary());
    assertTrue(AreaGeocoder.parseResults("not json").isEmpty());
    // A JSON object where an array is expected gives an empty list, not an exception.
    assertTrue(AreaGeocoder.parseResults("{\"lat\":\"1\"}").isEmpty());
  }

  @Test
  public void longRingsAreThinnedToTheLimit() {
    StringBuilder ring = new StringBuilder();
    // 4000 points evenly spaced around the unit circle.
    for (int i = 0; i < 4000; i++)
      ring.append(i == 0 ? "" : ",").append("[").append(Math.cos(i * 2 * Math.PI / 4000)).append(",").append(Math.sin(i * 2 * Math.PI / 4000)).append("]");
    String json = "[{\"lat\":\"0\",\"lon\":\"0\",\"display_name\":\"Round\",\"geojson\":{\"type\":\"Polygon\",\"coordinates\":[[" + ring + "]]}}]";
    // 1334 is ceil(4000 / 3), the count left when every third point is kept.
    assertEquals(1334, AreaGeocoder.parseResults(json).get(0).ring.size());
  }
}
