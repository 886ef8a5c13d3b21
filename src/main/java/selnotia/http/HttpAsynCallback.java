/*
 * Receives the JSON result, or null, of an HttpAsyn request.
 */
package selnotia.http;

import org.json.JSONObject;

public interface HttpAsynCallback {
            public void dealWithData(JSONObject json);
}
