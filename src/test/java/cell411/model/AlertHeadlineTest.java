package cell411.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AlertHeadlineTest {
  @Test
  public void trimsAndKeepsOneToEightyCharacters() {
    assertEquals("Hi", AlertHeadline.require(" ".repeat(80) + "Hi  "));
    String eighty = "x".repeat(80);
    assertEquals(eighty, AlertHeadline.require(eighty));
  }

  @Test
  public void rejectsEmptyAndTooLong() {
    for (String bad : new String[]{null, "", "   ", "x".repeat(81)})
      assertEquals("Enter a headline of 1–80 characters.",
        assertThrows(IllegalArgumentException.class, () -> AlertHeadline.require(bad)).getMessage());
  }

  @Test
  public void rejectsLineBreaksAndControlCharacters() {
    for (String bad : new String[]{"Fire\nhere", "Fire\there", "Fire\u2028here", "Fire\u2029here", "Fire\u0007here"})
      assertEquals("Headline must be one line without control characters.",
        assertThrows(IllegalArgumentException.class, () -> AlertHeadline.require(bad)).getMessage());
  }
}
