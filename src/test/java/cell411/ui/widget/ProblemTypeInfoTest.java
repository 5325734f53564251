/*
 * Checks how a problem type maps to its alert drawables and how type names are parsed from text;
 * the two tests share no state and use assertions only.
 */
package cell411.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cell411.enums.ProblemType;

import com.melnedor.cell411.R;

import org.junit.Test;

public class ProblemTypeInfoTest {
  @Test
  public void typeNamesMapToTheirDrawablesWithGeneralAsFallback() {
    // Lookup works from the enum constant and from its ordinal. BrokenCar has its own background,
    // while CarAccident gets the general background but keeps its own head image.
    ProblemTypeInfo brokenCar = ProblemTypeInfo.valueOf(ProblemType.BrokenCar);
    assertEquals(R.drawable.bg_alert_broken_car_icon, brokenCar.getBGDrawable());
    assertEquals(R.drawable.alert_head_broken_car, brokenCar.getImageRes());
    ProblemTypeInfo accident = ProblemTypeInfo.valueOf(ProblemType.CarAccident.ordinal());
    assertEquals(R.drawable.bg_alert_general_icon, accident.getBGDrawable());
    assertEquals(R.drawable.alert_head_car_accident, accident.getImageRes());
    assertNull(ProblemTypeInfo.valueOf((ProblemType) null));
    // values().length is one past the last ordinal, so an out-of-range index is expected to give
    // null rather than throw.
    assertNull(ProblemTypeInfo.valueOf(ProblemType.values().length));
  }

  @Test
  public void problemTypesAreReadByNameIgnoringCase() {
    // Name parsing ignores case. "Flood" and null are both expected to give null.
    assertEquals(ProblemType.PulledOver, ProblemType.fromString("pulledover"));
    assertNull(ProblemType.fromString("Flood"));
    assertNull(ProblemType.fromString(null));
  }
}
