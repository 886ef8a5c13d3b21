/*
 * Base for the app's services: on creation it loads the device id, its md5 value and the session
 * id from the local key-value database. It also keeps a shop-info cache under keys shop_info:<id>.
 * Cache reads can fall back to a synchronous network fetch or, when remote calls are not allowed,
 * to a background thread that fetches and stores the info for later reads. Network fetches and
 * direct saves both insert a missing key and update an existing one.
 */
package selnotia.global;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpPostJson;
import selnotia.util.MyFormat;
import selnotia.zu.pkg.R;

import org.json.JSONObject;

public class SelnotiaBaseService extends Service {

    public String tag = "SelnotiaBaseService-TAG";

    protected SelnotiaDb db_handler = null;
    /**
     * Filled in onCreate; ibg_udid and session_id go with each shop request, and all three stay
     * null when no usable id is stored.
     */
    public String ibg_udid = null;
    public String safe_md5 = null;
    public String session_id = null;

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(tag, "into onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(tag, "into onCreate");
        db_handler = new SelnotiaDb(this);
        getIbgUdid();
    }

    /**
     * An id is usable only when present, not "0", and paired with a stored safe_md5; only then is
     * session_id read.
     */
    void getIbgUdid() {
        String udid = db_handler.queryOnlyValue("ibg_udid");
        String safe_md5 = db_handler.queryOnlyValue("safe_md5");
        
        if (udid != null && !udid.equals("0") && safe_md5 != null) {
            ibg_udid = udid;
            this.safe_md5 = safe_md5;
            Log.d(tag, "get udid from sqlite,udid-value:" + udid);
            getSessionId();
        }
    }

    void getSessionId() {
        session_id = db_handler.queryOnlyValue("session_id");
    }

    /**
     * Fetches on its own thread and drops the returned object; its only effect is the cache write
     * inside getShopInfoFromNetwork.
     */
    class GetShopInfoThread extends Thread {
        String shop_id = null;
        GetShopInfoThread(String shop_id) {
            this.shop_id = shop_id;
        }

        public void run() {             
            getShopInfoFromNetwork(shop_id);
        }
    };

    //重新从网络上得到商家信息
    public JSONObject getShopInfoFromNetwork(String shop_id) {
        String shopHost = getResources().getString(R.string.shop_service_host);
        String path = getResources().getString(R.string.shop_info_url);
        
        // path is appended directly after the host, with no separator added.
        String url = "http://"+shopHost+path;
        Log.d(tag,"url:"+url);
        
        JSONObject ret = HttpPostJson.getJson(url,
                                              "shop_id",
                                              shop_id,
                                              "s_udid",
                                              ibg_udid,
                                              "s_id",
                                              session_id);
        
        if (ret != null) {
            try {
                // Only a reply with ret true is cached and returned; a null reply, ret false or a
                // JSON error all give null and leave the cache as it was.
                if (ret.getBoolean("ret")) {
                    // Whether the key already exists decides between insert and update.
                    String json_info = db_handler.queryOnlyValue("shop_info:"+shop_id);
                    if (json_info == null) {
                        //不存在，保存
                        db_handler.saveKeyValue("shop_info:"+shop_id,
                                                ret.toString(),
                                                "");
                    } else {
                        db_handler.updateKeyValue("shop_info:"+shop_id,
                                                  ret.toString(),
                                                  "");
                    }

                    return ret;
                }
            } catch (Exception ex) {
                Log.d(tag,""+ (ex != null ? ex.getLocalizedMessage() : "null"));
                return null;
            }
        }

        return null;
    }

    /**
     * Null when no info is available or it has no name field.
     */
    public String getShopNameFromCache(String shop_id,boolean bRemoteAble) {
        JSONObject json = getShopInfoFromCache(shop_id,bRemoteAble);
        String name = null; 
        if (json != null) {
            try {
                name = json.getString("name");
            } catch (Exception ei) {;}
        }         
        
        return name;
    }

    //return null if error,else return the shop info
    public JSONObject getShopInfoFromCache(String shop_id,boolean bRemoteAble) {
        // Non-numeric ids return null at once, with no database lookup or network fetch.
        if (MyFormat.isNumber(shop_id) == false)return null;

        String shop_info = db_handler.queryOnlyValue("shop_info:"+shop_id);
        JSONObject ret = null;
            
        // With remote allowed, a missing entry is replaced by a blocking network fetch on the
        // caller's thread.
        if (shop_info == null && bRemoteAble) {
            //从本地数据库没找到缓存，此时如果允许远程，那么只能从服务器端获取
            ret = getShopInfoFromNetwork(shop_id);
        } else if (shop_info != null) {
            //从本地数据库获取成功
            try {
                ret = new JSONObject(shop_info);
            } catch (Exception ex) {
                // A corrupt cached string is refetched only when remote is allowed; otherwise ret
                // stays null and the background fetch applies.
                if (bRemoteAble) {
                    //JSONObject解析异常，从远程服务器上获取
                    ret = getShopInfoFromNetwork(shop_id);
                }
            }
        }

        //缓存无效，进入网络线程获取之
        if (ret == null && bRemoteAble == false) {
            //不允许远程连接，两个办法，
            //1.直接返回
            //2.开线程去远程服务器上获取，然后保存到数据库中
            //选择使用2吧
            (new GetShopInfoThread(shop_id)).start();
        }

        // Null means no usable copy yet: when remote was not allowed a background fetch has been
        // started, so a later call may find the stored copy; a failed blocking fetch starts none.
        return ret;
    }    
        
    /**
     * Returns the database result of the insert or update; info is stored as given, with no JSON
     * check.
     */
    public boolean saveShopInfoToCache(String shop_id,String info) {
        String json_info = db_handler.queryOnlyValue("shop_info:"+shop_id);
        if (json_info == null) {
            //不存在，保存
            return  db_handler.saveKeyValue("shop_info:"+shop_id,
                                           info,
                                           "");
        } else {
            return db_handler.updateKeyValue("shop_info:"+shop_id,
                                             info,
                                             "");
        }
    }
}
