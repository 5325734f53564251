/*
 * Checks the user's own profile page, whose avatar is loaded from a file URI and opens a full-size
 * view. It then opens another user's profile through friend search, where messaging is off and the
 * avatar does not enlarge.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertFalse;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** the profile page (name, email, blood type, avatar from its URL), the full-size avatar, another user's profile. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class ProfileTest {
  /**
   * True only when the view holds a bitmap of exactly 7 by 5 pixels, the size of the test image;
   * any other drawable, or none, gives false.
   */
  static boolean shows7x5(int id) {
    ImageView v = Host.view(id);
    return v.getDrawable() instanceof BitmapDrawable b && b.getBitmap().getWidth() == 7 && b.getBitmap().getHeight() == 5;
  }

  @Test
  public void profileAndFullSizeAvatar() throws Exception {
    File png = new File(Host.app().getFilesDir(), "ann.png");
    // A blank 7 by 5 RGB PNG written with ImageIO; only its size is checked later.
    ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
    // The user is created directly with an image field holding the PNG's file URI, so the avatar
    // is read from local storage.
    Host.server().createUser("ann@example.com", "secret1", "ann@example.com", true,
      Map.of("firstName", "Ann", "lastName", "Lee", "bloodType", "A+", "image", png.toURI().toString()));
    Host.person("bob@example.com", "secret2", "Bob", "Stone");
    Host.signIn("ann@example.com", "secret1");

    Host.drawer("My Profile");
    Host.untilShown("Profile View | Ann Lee | ann@example.com | A+");
    Host.until("the avatar", () -> shows7x5(R.id.avatar));
    Host.click(R.id.avatar);
    // The full-size page must show its title and the same 7 by 5 bitmap in its own image view.
    Host.until("the full-size avatar", () -> Host.screen().contains("Profile Image") && shows7x5(R.id.image));
    Host.click(R.id.image);
    Host.untilShown("Profile View | Ann Lee");

    // Another user's profile, from friend search: no avatar to enlarge, no messaging before friendship.
    Host.drawer("Home");
    Host.clickText("Friend Search");
    SearchView search = Host.view(R.id.searchview_user);
    Host.run(() -> search.setQuery("stone", true));
    Host.untilShown("Bob Stone");
    Host.clickText("Bob Stone\nbob@example.com");
    Host.untilShown("Profile View | Bob Stone | bob@example.com");
    Button message = Host.view(R.id.btn_message_friend);
    // Messaging stays disabled because the two users are not friends.
    assertFalse(message.isEnabled());
    // The second user has no image, so tapping the avatar must leave the profile in place.
    Host.click(R.id.avatar);
    Host.untilShown("Profile View | Bob Stone");
    assertFalse(Host.screen().contains("Profile Image"));
  }
}
