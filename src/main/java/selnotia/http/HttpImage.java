/*
 * Downloads one image with a blocking HTTP GET and decodes the body into a Bitmap, giving up after
 * 5 s without a connection or 10 s without data.
 */
package selnotia.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 *	通过http-get获取图片，失败返回null
 */
public class HttpImage {

    public static String tag = "HttpImage-TAG";
    public static Bitmap getRemoteBitmap(String url) {
        Bitmap bitmap = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();//设置超时
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);//数据传输超时

            HttpResponse rsp = new DefaultHttpClient(httpParams).execute(new HttpGet(url));
            // Any status other than 200 skips decoding; decodeByteArray also yields null when the
            // bytes are not a decodable image.
            if (rsp.getStatusLine().getStatusCode() == 200) {
                byte[] data = EntityUtils.toByteArray(rsp.getEntity());
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            // Any exception, from a malformed URL to a timeout, is only logged here.
            Log.d(tag,"failed:" + url + " " + e);
        }
        return bitmap;
    }
}
