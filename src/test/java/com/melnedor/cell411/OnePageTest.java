/*
 * Starts the one-page developer activity straight from the application and checks three things. It
 * must sign in the developer account and ask a yes-or-no question, and after No it must show a
 * friend search that finds a second user.
 */
package com.melnedor.cell411;

import static org.junit.Assert.assertEquals;
import static org.robolectric.annotation.LooperMode.Mode.INSTRUMENTATION_TEST;

import android.content.Intent;
import android.widget.SearchView;

import com.parse.Parse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** the one-page developer activity logs in its developer account and shows friend search. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(INSTRUMENTATION_TEST)
public class OnePageTest {
  @Test
  public void logsInTheDeveloperAndShowsFriendSearch() {
    // The developer account is created first, since the activity signs in with it.
    Host.person("dev1@test.example", "PASSWORD_PLACEHOLDER", "Dev", "One");
    Host.person("bob@example.com", "secret2", "Bob", "Stone");
    Host.boot();
    // Starting an activity from the application context rather than from an activity requires
    // FLAG_ACTIVITY_NEW_TASK.
    Host.run(() -> Host.app().startActivity(new Intent(Host.app(), OnePageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    Host.untilShown("Are you happy?");
    assertEquals("dev1@test.example", Parse.getCurrentUser().getEmail());
    Host.clickText("No");
    Host.untilShown("[OnePageActivity] Search by name or email");
    SearchView search = Host.view(R.id.searchview_user);
    // Passing true submits the query, as pressing search would.
    Host.run(() -> search.setQuery("stone", true));
    Host.untilShown("Bob Stone");
    // Polls until no live thread still has a frame in a method whose name starts with
    // lambda$addFrag, so the test ends only after that work has left every stack.
    Host.until("the start's pause to end", () -> Thread.getAllStackTraces().values().stream()
      .noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().startsWith("lambda$addFrag"))));
  }
}
