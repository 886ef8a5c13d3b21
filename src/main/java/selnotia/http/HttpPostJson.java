/*
 * Performs a blocking HTTP POST of a UTF-8 form built from alternating name/value arguments and
 * parses the reply as a JSON object. HttpAsyn's worker threads use it to request a new session.
 */
package selnotia.http;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *	获取json的http-post
 */
public class HttpPostJson {
    
    public static String tag = "HttpPostJson-TAG";
    public static JSONObject getJson(String url,Object... value) {
        JSONObject json = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Pairs are read two at a time: getJson(url, "udid", u, "safe_md5", m) sends udid=u and
        // safe_md5=m, then testcode. Each element is converted with ""+, so null becomes the text
        // null. An odd count throws outside the try and reaches the caller.
        for (int i = 0; i < value.length; i += 2) {
            params
                .add(new BasicNameValuePair(""+value[i], ""+value[i + 1]));
        }
        //附加testcode参数
        params.add(new BasicNameValuePair("testcode", "测试内容编码"));
        HttpPost req = new HttpPost(url);
        HttpResponse rsp = null;
        try {
            req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            BasicHttpParams httpParams = new BasicHttpParams();//设置超时
            // Shorter than HttpAsyn's timeouts: 5 s to connect and 10 s waiting for data.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);//数据传输超时

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            rsp = client.execute(req);
                
            // Status 200 with a JSON-object body returns that object. Any other status, or any
            // exception inside the try, returns null.
            if (rsp.getStatusLine().getStatusCode() == 200) {
                String ret = EntityUtils.toString(rsp.getEntity());
                Log.d(tag,"response length:"+ret.length());
                json = new JSONObject(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag,"failed:" + ((rsp != null) ? rsp.getStatusLine().toString() : "null"));
        }
        return json;
    }
}
