/*
 * Completion callback reporting a success flag and a JSON response.
 */
package cell411.model;

import cell411.json.JSONObject;

public interface JSONCallback {
    void done(boolean success, JSONObject response);
}
