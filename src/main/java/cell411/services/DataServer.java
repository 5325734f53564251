package cell411.services;

import cell411.enums.RequestType;
import cell411.json.JSONObject;
import cell411.logic.LiveQueryService;
import cell411.model.JSONCallback;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseCloud;
import com.parse.model.ParseObject;

import java.util.HashMap;
import java.util.Map;

/** Sends request actions (friend and cell-join requests and their answers) to the server. */
public class DataServer {
  /**
   * Off the main thread: the server's handleRequest does the action on target; an accepted
   * action is then reconciled locally (answered request removed, graph reloaded). The callback
   * gets {success, message} and refreshPending when the reload failed. unused is ignored.
   */
  public void handleRequest(RequestType type, ParseObject target, Object unused, JSONCallback callback) {
    ThreadUtil.onExec(() -> {
      boolean ok = false;
      String message = null;
      try {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.name());
        params.put("objectId", target.getObjectId());
        Map<String, ?> result = ParseCloud.run("handleRequest", params);
        ok = result != null && Boolean.TRUE.equals(result.get("success"));
        if (result != null && result.get("message") != null)
          message = String.valueOf(result.get("message"));
      } catch (Exception e) {
        message = e.getMessage();
      }
      RequestCompletion.Outcome outcome = RequestCompletion.reconcile(type, ok,
        () -> removeAnswered(target), RelationshipRefresh::refreshNow);
      JSONObject response = new JSONObject().put("success", ok).put("message", message == null ? "" : message);
      if (outcome == RequestCompletion.Outcome.COMMITTED_REFRESH_PENDING)
        response.put("refreshPending", true);
      callback.done(ok, response);
    });
  }

  /** The answered request leaves the current user's request lists at once. */
  private static void removeAnswered(ParseObject request) {
    LiveQueryService service = LiveQueryService.opt();
    if (service != null)
      service.getRelationWatcher().removeId(request.getObjectId());
  }
}
