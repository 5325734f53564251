/*
 * Tests RequestCompletion.reconcile, which takes a server verdict and runs local steps. For
 * request types that close a request it runs a remove step, then a reload step. It reports FAILED,
 * COMMITTED or COMMITTED_REFRESH_PENDING. The helper records each step in mRan and can make either
 * step throw.
 */
package cell411.services;

import static cell411.services.RequestCompletion.Outcome.COMMITTED;
import static cell411.services.RequestCompletion.Outcome.COMMITTED_REFRESH_PENDING;
import static cell411.services.RequestCompletion.Outcome.FAILED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cell411.enums.RequestType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RequestCompletionTest {
  /**
   * JUnit makes a new instance for each test, so the step log starts empty every time.
   */
  private final List<String> mRan = new ArrayList<>();

  private RequestCompletion.Outcome reconcile(RequestType type, boolean accepted, boolean removeFails, boolean reloadFails) {
    return RequestCompletion.reconcile(type, accepted, () -> {
      mRan.add("remove");
      if (removeFails)
        throw new IllegalStateException();
    }, () -> {
      mRan.add("reload");
      if (reloadFails)
        throw new IllegalStateException();
    });
  }

  @Test
  public void answersCloseARequestSendsAndResendsDoNot() {
    // The closing types are exactly those whose names end in Approve, Reject or Cancel. Every enum
    // constant is checked, so a new type must follow this rule.
    for (RequestType t : RequestType.values())
      assertEquals(t.name(), t.name().matches(".*(Approve|Reject|Cancel)"), RequestCompletion.closesRequest(t));
    assertThrows(NullPointerException.class, () -> RequestCompletion.closesRequest(null));
  }

  @Test
  public void aRefusedActionChangesNothing() {
    // A refused action returns FAILED without running either local step.
    assertEquals(FAILED, reconcile(RequestType.FriendApprove, false, false, false));
    assertTrue(mRan.isEmpty());
  }

  @Test
  public void anAcceptedAnswerRemovesTheRequestThenReloads() {
    assertEquals(COMMITTED, reconcile(RequestType.CellJoinReject, true, false, false));
    assertEquals(List.of("remove", "reload"), mRan);
    mRan.clear();
    // A resend closes nothing, so only the reload runs.
    assertEquals(COMMITTED, reconcile(RequestType.FriendResend, true, false, false));
    assertEquals(List.of("reload"), mRan);
  }

  @Test
  public void aLocalFailureAfterTheServerAcceptedLeavesARefreshPending() {
    // When remove throws, reload is skipped, and the result still counts as committed with a
    // refresh pending.
    assertEquals(COMMITTED_REFRESH_PENDING, reconcile(RequestType.FriendCancel, true, true, false));
    assertEquals(List.of("remove"), mRan);
    // mRan is not cleared, so it holds FriendCancel's remove plus this call's reload.
    // FriendRequest closes nothing, so only the reload ran, and it threw.
    assertEquals(COMMITTED_REFRESH_PENDING, reconcile(RequestType.FriendRequest, true, false, true));
    assertEquals(List.of("remove", "reload"), mRan);
  }
}
