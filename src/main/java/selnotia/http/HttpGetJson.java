/*
 * Performs a blocking HTTP GET on the calling thread and parses the reply body as a JSON object,
 * with a 5 s connect timeout and a 10 s read timeout.
 */
package selnotia.http;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *	获取json的http-get
 */
public class HttpGetJson {
    
    public static String tag = "HttpGetJson-TAG";
    public static JSONObject getJson(String url) {
        JSONObject json = null;
        HttpGet req = new HttpGet(url);
        HttpResponse rsp = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();//设置超时
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);//数据传输超时

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            rsp = client.execute(req);

            // Returns the parsed object only for status 200. A non-200 status, a network error, a
            // timeout or a body that is not a JSON object all return null, and the failures are
            // logged.
            if (rsp.getStatusLine().getStatusCode() == 200) {
                String ret = EntityUtils.toString(rsp.getEntity());
                json = new JSONObject(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag,"failed:" + ((rsp != null) ? rsp.getStatusLine().toString() : "null"));
        }
        return json;
    }
}
