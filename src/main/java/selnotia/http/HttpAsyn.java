/*
 * Runs HTTP GET and POST requests on background threads, adds the stored session id and udid to
 * each one, and hands the parsed JSON reply to an HttpAsynCallback. The constructor loads the
 * session id, udid, safe_md5, host and URL paths from the SelnotiaDb handler and builds the
 * session URL. Each worker thread checks the reply with isSessionSafe. On a session error it
 * fetches a new session synchronously through HttpPostJson, stores it with saveSessionId, and
 * reports a ret=false object to the callback instead of retrying. errorFlag, the timeouts and the
 * session fields belong to the instance and are read and written by all its threads.
 */
package selnotia.http;

import android.util.Log;

import selnotia.dbop.SelnotiaDb;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////
/**
 * ibg异步http请求类
 * */
//////////////////////////////////////////////////////////////////////////////////////////////
public class HttpAsyn {

      /**
       * Log tag for every Log.d call in this class and its thread classes.
       */
      public static final String tag = "HttpAsyn-TAG";

      /**
       * Connect timeout in milliseconds (20 s). Each worker thread reads it when it builds its
       * client, so a change applies to requests that have not reached that point yet.
       */
      public int HTTP_TIMEOUT = 20000;//连接超时
      /**
       * Socket read timeout in milliseconds (30 s): the longest wait for data once connected.
       */
      public int HTTP_DATA_TIMEOUT = 30000;//数据传输超时

      protected SelnotiaDb db_handler = null;
      /**
       * Sent as s_id with every request. It is loaded from the database and replaced in memory and
       * storage by saveSessionId when a new session is issued.
       */
      protected String session_id=null;
      /**
       * ibg_udid and safe_md5 are the two form values posted to getSessionUrl to obtain a new
       * session.
       */
      protected String ibg_udid=null;
      protected String safe_md5=null;
      protected String host=null;
      protected String getSessionUrl=null;
      protected String getUdidUrl=null;

      //{请在调用之前，设置为null,用于检查异常情况}
      public String errorFlag=null;

      //初始化
      public HttpAsyn(SelnotiaDb db_handler){
             this.db_handler = db_handler;
             // With a null handler nothing is loaded, so all session fields and URLs stay null.
             if( db_handler!=null ){
                 // getSessionInfo dereferences db_handler, so it has to stay inside this null
                 // check.
                 getSessionInfo();
                 host = db_handler.queryOnlyValue("service_host");
                 String 
                   url = db_handler.queryOnlyValue("get_session_url");
                 String
                   uurl = db_handler.queryOnlyValue("new_udid_url");
                 getSessionUrl = "http://"+host + url;
                 getUdidUrl = "http://"+host + uurl;

             }

      }
      
      //通过db_handler,得到session-id,ibg-udid等信息
      protected void getSessionInfo(){
        // Also clears errorFlag, so reloading after a udid-err resets the flag together with the
        // values.
        errorFlag = null;
        session_id = db_handler.queryOnlyValue("session_id");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        safe_md5 = db_handler.queryOnlyValue("safe_md5");
      }

      //检验session是否失效
      public boolean isSessionSafe(JSONObject json){
         // Returns false only when ret is false and msg is exactly session_error. Null, ret true,
         // another msg, or a missing ret or msg all count as safe; a missing key throws and is
         // caught below. Example: {ret:false,msg:session_error} gives false, {ret:false} gives
         // true.
         if( json==null ) return true;
         try{
           if( json==null || json.getBoolean("ret") || !json.getString("msg").equals("session_error") )
                                       return true;
           else{
                   return false;
           }
         }catch( Exception ex ){
                   Log.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
         }
         return true;
      }
      
      //在url后附加s_id和s_udid
      public void getJsonByGetFunc(String url,HttpAsynCallback callback){
                // A null url or callback returns silently, and the callback is never called.
                if( url==null || callback==null ) return;
                String s_url=url;
                // A '?' after the first character means a query string already exists, so the ids
                // are joined with '&'. Otherwise a new query starts with '?'. A '?' at index 0
                // counts as none.
                if( url.lastIndexOf('?')>0 ){
                     s_url = url + "&s_id="+session_id+"&s_udid="+ibg_udid;
                }else{
                     s_url = url + "?s_id="+session_id+"&s_udid="+ibg_udid;
                }
                // Returns at once; the callback is invoked on the new thread, not the caller's.
                HttpGetJsonThread httpGetThread = new HttpGetJsonThread(s_url,callback);
                httpGetThread.start();
      }

      public void getJsonByPostFunc(String url,HttpAsynCallback callback,Object... value){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // value holds alternating names and values, each turned into a string by ""+. An odd count
        // reads past the end and throws on the caller's thread before any thread starts. Example:
        // (url, cb, "page", 2) posts page=2 plus testcode, s_id and s_udid.
        for (int i = 0; i < value.length; i += 2) {
            params
                .add(new BasicNameValuePair(""+value[i], ""+value[i + 1]));
        }
        //附加testcode参数
        params.add(new BasicNameValuePair("testcode", "测试内容编码"));
        //加入session-id和ibg-udid
        params.add(new BasicNameValuePair("s_id", session_id));
        params.add(new BasicNameValuePair("s_udid", ibg_udid));

        HttpPostJsonThread httpPostThread = new HttpPostJsonThread(url,params,callback);
        httpPostThread.start();
      }

      // 保存session-id,并且处理new-udid
      void saveSessionId(JSONObject json){
        // Called by both worker threads after a session error. json is the session URL's reply, or
        // null when that request failed.
        if( json==null ) return;
        try{
        Log.d(tag,"session-id-json ret:"+json.optBoolean("ret"));
        // ret true: keep the new id in memory and store it, inserting when the key is absent and
        // updating otherwise.
        if( json!=null && json.getBoolean("ret")  ){
              session_id = json.getString("session_id");
              if( db_handler.queryOnlyValue("session_id")==null ){
                 db_handler.saveKeyValue("session_id",session_id,"");
              }else{
                 db_handler.updateKeyValue("session_id",session_id,"");
              }
        }
        else if( json!=null && !json.getBoolean("ret")  ){
              // ret false: the stored udid is treated as rejected. login_phone, ibg_udid and
              // session_id are deleted together, and errorFlag is set to udid-err for callers to
              // check.
              if( db_handler.queryOnlyValue("login_phone")!=null )
              db_handler.deleteRecord("login_phone");//删掉登陆列表
              db_handler.deleteRecord("ibg_udid");//删掉错误的udid
              db_handler.deleteRecord("session_id");//同时删除session_id;确保一致
              errorFlag = "udid-err";
          }
        }catch(Exception ex){
              // A reply without ret, or with ret true but no session_id, throws here and is only
              // logged; session_id is then left unchanged.
              Log.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
        }
      }
      
///////////////////////////////////////////////////////////////////
//--------------  内部类 HttpGetJsonThread----------------//
///////////////////////////////////////////////////////////////////      
class HttpGetJsonThread extends Thread  {
    /**
     * Each instance carries one URL and one callback and serves a single request.
     */
    HttpAsynCallback callback = null; 
    String url = null;
    public HttpGetJsonThread(String url,HttpAsynCallback callback) {
            this.callback = callback;
            this.url = url;
    }
    public void run() {
        // Clears the instance-wide errorFlag at the start of each request.
        errorFlag = null;
        Log.d(tag,"into HttpGetJsonThread run");
        HttpGet req = new HttpGet(url);
        HttpResponse rsp = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();//设置超时
            HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);//连接超时，表示前期准备
            HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT);//数据传输超时

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            // Blocks this thread until the reply arrives, a timeout fires or the connection fails.
            rsp = client.execute(req);

            // Only status 200 is parsed. A body that is not a JSON object throws and reaches the
            // generic catch, so the callback gets null.
            if (rsp.getStatusLine().getStatusCode() == 200) {
                String ret = EntityUtils.toString(rsp.getEntity());
                JSONObject json = new JSONObject(ret);
                if( isSessionSafe(json) ){
                   callback.dealWithData(json);
                }else{
                   // Renews the session synchronously on this thread by posting udid and safe_md5.
                   // The original request is not repeated, so the callback gets ret=false with a
                   // message and the caller has to send it again.
                   JSONObject sj = HttpPostJson.getJson(getSessionUrl,"udid",ibg_udid,"safe_md5",safe_md5);
                   saveSessionId(sj);
                   JSONObject sjj = new JSONObject();
                   try{
                          sjj.put("ret",false);
                          //返回异常时：
                          sjj.put("msg","会话超时，请刷新或者重启应用");
                   }catch(Exception ex){}
                   callback.dealWithData(sjj);
                }
            }else{
                    Log.d(tag,"HttpGetJsonThread-http-status:"+rsp.getStatusLine().getStatusCode());
                    // Any non-200 status gives the callback null.
                    callback.dealWithData(null);
            }
            client.getConnectionManager().shutdown();//关闭本次请求的连接

        } catch (HttpHostConnectException hex) {
                      // Host refused or unreachable: the callback gets ret=false with a no-network
                      // message.
                      hex.printStackTrace();
                      JSONObject sjj = new JSONObject();
                      try{
                          sjj.put("ret",false);
                          //返回异常时：
                          sjj.put("msg","无法联网");
                      }catch(Exception ex){}
                      callback.dealWithData(sjj);
        } catch (ConnectTimeoutException tex) {
                      // Connect timeout (HTTP_TIMEOUT elapsed): ret=false with a network-busy
                      // message. A read timeout is a different exception and falls to the generic
                      // catch.
                      tex.printStackTrace();
                      JSONObject sjj = new JSONObject();
                      try{
                          sjj.put("ret",false);
                          //返回异常时：
                          sjj.put("msg","网络繁忙");
                      }catch(Exception ex){}
                      callback.dealWithData(sjj);
        } catch (Exception e) {
            // Any other failure gives the callback null. This includes read timeouts, JSON parse
            // errors and an exception thrown from the callback itself. rsp is non-null only if
            // execute returned.
            e.printStackTrace();
            Log.d(tag,"failed:" + ((rsp != null) ? rsp.getStatusLine().toString() : "null"));
            callback.dealWithData(null);
        }
    }
}


///////////////////////////////////////////////////////////////////
//-------------  内部类 HttpPostJsonThread----------------
///////////////////////////////////////////////////////////////////
class HttpPostJsonThread extends Thread {

    /**
     * Same flow as HttpGetJsonThread, except the request is a POST with a form body.
     */
    HttpAsynCallback callback = null;
    String url = null;
    List<NameValuePair> params= null;

    public HttpPostJsonThread(String url,List<NameValuePair> params,HttpAsynCallback callback) {
            this.url = url;
            this.params = params;
            this.callback = callback;
    }
    public void run() {
        errorFlag = null;
        Log.d(tag,"into HttpPostJsonThread run");
        HttpPost req = new HttpPost(url);
        HttpResponse rsp = null;
        try {
            // The pairs are sent as a UTF-8 URL-encoded form. An encoding failure is caught by the
            // generic handler.
            req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            BasicHttpParams httpParams = new BasicHttpParams();//设置超时
            HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT);//数据传输超时

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            rsp = client.execute(req);
            if (rsp.getStatusLine().getStatusCode() == 200) {
                String ret = EntityUtils.toString(rsp.getEntity());
                // Logs the full reply body, which the GET thread does not.
                Log.d(tag,ret);
                JSONObject json = new JSONObject(ret);
                if( isSessionSafe(json) ){
                    callback.dealWithData(json);
                }else{
                   // Same renewal as the GET thread: the new session is stored, the callback gets
                   // ret=false and the request is not resent.
                   JSONObject sj = HttpPostJson.getJson(getSessionUrl,"udid",ibg_udid,"safe_md5",safe_md5);
                   saveSessionId(sj);
                   JSONObject sjj = new JSONObject();
                   try{
                          sjj.put("ret",false);
                          //返回异常时：
                          sjj.put("msg","会话超时，请刷新或者重启应用");
                   }catch(Exception ex){}
                   callback.dealWithData(sjj);
                }

            }else{
                    Log.d(tag,"HttpPostJsonThread-http-status:"+rsp.getStatusLine().getStatusCode());
                    callback.dealWithData(null);
            }
            client.getConnectionManager().shutdown();//关闭本次请求的连接

        } catch (HttpHostConnectException hex) {
                      hex.printStackTrace();
                      JSONObject sjj = new JSONObject();
                      try{
                          sjj.put("ret",false);
                          //返回异常时：
                          sjj.put("msg","无法联网");
                      }catch(Exception ex){}
                      callback.dealWithData(sjj);
        } catch (ConnectTimeoutException tex) {
                      tex.printStackTrace();
                      JSONObject sjj = new JSONObject();
                      try{
                          sjj.put("ret",false);
                          //返回异常时：
                          sjj.put("msg","网络繁忙");
                      }catch(Exception ex){}
                      callback.dealWithData(sjj);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag,"failed:" + ((rsp != null) ? rsp.getStatusLine().toString() : "null"));
            // Read timeouts, parse errors and callback exceptions end here with a null result.
            callback.dealWithData(null);
        }
    }
}//HttpPostJsonThread---
///////////////////////////////////////////////////////////////////
}
