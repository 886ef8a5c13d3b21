/*
 * Runs a background service that pulls shop chat messages and order status replies from the shop
 * server for one numeric phone_uid, and shows them as system notifications or as an in-app
 * broadcast. onCreate starts three threads: a one-off startup fetch, a ten-minute periodic fetch,
 * and a long-poll chain. In that chain each user-status reply may trigger recvMsg or recvNewOrder,
 * then starts the next poll thread. The threads share phone_uid, the notification object, notifyId
 * and the local database, which keeps the highest message id and latest order reply time so each
 * fetch asks only for newer items.
 */
package selnotia.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.util.MyFormat;
import selnotia.util.ResultMap;
import selnotia.zu.pkg.HttpImActivity;
import selnotia.zu.pkg.MyOrderInfoActivity;
import selnotia.zu.pkg.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
   功能:本地消息中心
   a.定期从服务器端获取商家消息和订单状态
   b.通过用户状态请求得知是否有新消息或订单变化，有则接收并通知用户
 *
 */
public class MsgCenterService extends SelnotiaBaseService {
    /**
     * Static, so this class's log calls use it in place of the inherited instance field of the
     * same name.
     */
    public static String tag = "MsgCenterService - TAG";
    public static int iThreadNum = 0;

    //以下均是通知部分
    private static final String ACTION = "com.selnotia.user.shop_im_msg";    //消息广播的action
    protected NotificationManager manager = null;
    protected PendingIntent contentIntent = null;
    /**
     * One Notification object is built in initNotification and reused for every post; each post
     * overwrites its text and content intent before calling manager.notify.
     */
    protected Notification nf = null;
    protected Intent nfIntent = null;
    /**
     * Last notification id posted; it wraps through 0..9999, so after 10000 posts a new
     * notification replaces any still-shown one with the same id.
     */
    protected int notifyId = 0;

    /**
     * Separate handle from the inherited db_handler; holds max_msgid, last_order_time and the
     * ibg_udid value used as a fallback phone_uid.
     */
    SelnotiaDb selnotiaDb = null;
    /**
     * Stays null until a numeric id is found; while null, recvMsg returns early and notifyNewMsg
     * drops messages.
     */
    String phone_uid = null;
    
    /**
     * Applied to httpAsyn before each status poll: 5 s to connect and up to 300 s waiting for
     * data, which gives the server time to hold the long-poll request open.
     */
    int connectTimeout = 5 * 1000;
    int dataTimeout = 300 * 1000; 

    HttpAsyn httpAsyn = null;
    
    /**
     * Current back-off delay for the status poll; it starts at minSleepTimeout, doubles after each
     * busy or offline reply up to maxSleepTimeout, and resets on any other reply.
     */
    int nowSleepTimeout = 5 * 1000; 
    int minSleepTimeout = 5 * 1000;  //5sec
    int maxSleepTimeout = 30 * 60 * 1000; //30min 

    String user_status_url = null;

    /**
     * Kept in a field so onDestroy can interrupt its ten-minute sleep.
     */
    ShopNoticeRecvThread noticeThread = null;
    /**
     * Volatile because onDestroy writes it on the main thread while poll callbacks read it on
     * worker threads.
     */
    volatile boolean bStop = false; //服务销毁后，轮询不再继续

    /**
     * Must be set before the worker threads start, since notifyNewMsg reads the chat-screen flag
     * through it.
     */
    SelnotiaApplication selnotiaApp = null; 

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(tag,"into onBind");
        return null;
    }

    /*
      必须有一个phone_uid，因为与服务器端的链接以及
      相关的信息通知只能是phone_uid中的
      因此一定要检查phone_uid是否存在
      *
     */
    void regetPhoneUid() {
        //如果不存在那么尝试从配置数据库中获取
        if (phone_uid == null) {
            // Falls back to the id stored under ibg_udid and accepts it only if numeric; a
            // phone_uid already set is never replaced here.
            String udid = selnotiaDb.queryOnlyValue("ibg_udid");
            if (udid != null && MyFormat.isNumber(udid)) {
                phone_uid = udid;
            }
        }                 
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag,"into onCreate");

        // The notification object has to exist before any worker thread can post.
        initNotification();

        selnotiaDb = selnotiaDb== null ? new SelnotiaDb(this) : selnotiaDb;
        
        httpAsyn = new HttpAsyn(selnotiaDb);

        //取的phone_uid
        phone_uid = (String)(((SelnotiaApplication)getApplication()).get("phone_uid"));
        // Non-numeric ids from the application map are discarded, so regetPhoneUid can fill the
        // field from the database later.
        phone_uid = (phone_uid == null) ?  null : 
            (MyFormat.isNumber(phone_uid) ? phone_uid : null);

        selnotiaApp = (SelnotiaApplication)getApplication();
        
        // The periodic thread is kept in a field for onDestroy; the startup fetch and the first
        // status poll run as unnamed threads.
        noticeThread = new ShopNoticeRecvThread();
        noticeThread.start();  //定时接收消息和订单的线程开启
        // Fetches immediately, because the periodic thread first sleeps ten minutes.
        new InitThread().start();
        new ShopStatusThread().start();  //用户状态长轮询，有变化时接收消息和订单
    }

    /**
     * Rebuilt on every poll from string resources; it also retries loading phone_uid, so a poll
     * started before the id was known can pick it up.
     */
    public void getStatusUrl() {
        String shopHost = getResources().getString(R.string.shop_service_host);
        String path = getResources().getString(R.string.get_user_status_url);
        
        user_status_url  = "http://"+shopHost+"/"+path;

        regetPhoneUid();
    }

    @Override
    public void onDestroy() {
        Log.d(tag,"into onDestroy!");
        // bStop keeps the poll callback from starting another thread, and the interrupt wakes the
        // periodic thread so it returns; the startup thread and a poll already in progress are not
        // stopped.
        bStop = true;
        noticeThread.interrupt();

        super.onDestroy();
    }

    /**
     * Only intents without an op extra are handled. With a phone_uid extra, a numeric value
     * replaces the current id and a non-numeric one keeps it. session_id is then read from the
     * same intent and becomes null if that extra is absent.
     */
    @Override
    public void onStart(Intent intent,int startId) {
        Log.d(tag,"into onStart");
        if (intent != null) {
            String op = intent.getStringExtra("op");
            if (op == null) {
                //读取phone_uid
                String tmp_id = intent.getStringExtra("phone_uid");
                if (tmp_id != null) {
                    tmp_id = MyFormat.isNumber(tmp_id) ? tmp_id : phone_uid;
                    phone_uid = tmp_id;
                    Log.d(tag,"onStart-intent-shopid:"+phone_uid);
                    session_id = intent.getStringExtra("session_id");
                } 
            }
        }
    }

    /**
     * Green LED blinking 300 ms on and 1000 ms off, plus default sound and vibration;
     * FLAG_AUTO_CANCEL dismisses it on tap and FLAG_ONLY_ALERT_ONCE keeps an update from alerting
     * again.
     */
    protected void initNotification() {
        manager = (NotificationManager)this.getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        nf = new Notification(R.drawable.ic_launcher,"新订单提醒",System.currentTimeMillis()); 
        nf.ledARGB = Color.GREEN;    
        nf.ledOffMS = 1000;    
        nf.ledOnMS = 300;
        nf.defaults |= android.app.Notification.DEFAULT_LIGHTS;
        nf.flags |= android.app.Notification.FLAG_SHOW_LIGHTS
            | android.app.Notification.FLAG_ONLY_ALERT_ONCE
            | android.app.Notification.FLAG_AUTO_CANCEL;
        nf.defaults |= android.app.Notification.DEFAULT_SOUND;
        nf.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        // Alternating off/on durations in milliseconds: 0 ms wait, 100 ms on, 200 ms off, 300 ms
        // on.
        nf.vibrate = new long[] {0,100,200,300};
    }    
    
    //根据消息重新拼装通知的跳转内容
    public void regetImMsgContent(String shop_id,String phone_uid,String msg) {
        // Tapping opens the chat screen for this shop, carrying the message and a notify flag.
        Intent nfIntent = new Intent(this,HttpImActivity.class);
        nfIntent.putExtra("shop_id",shop_id);
        nfIntent.putExtra("phone_uid",phone_uid);
        nfIntent.putExtra("msg",msg);
        nfIntent.putExtra("notify",true);

        // The request code equals the id the caller posts with next, so each notification gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT then only refreshes extras when a code is reused;
        // for example notifyId 9999 gives code 0, matching the next notify id 0.
        contentIntent = PendingIntent.getActivity(getApplicationContext(),
                                                  (notifyId+1) % 10000,
                                                  nfIntent,
                                                  PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //重新拼接订单信息实时推送通知内容
    public void regetOrderInfoContent(String shop_id,String order_id) {
        // Same request-code pairing as regetImMsgContent; tapping opens the order detail screen.
        nfIntent = new Intent(this,MyOrderInfoActivity.class);
        nfIntent.putExtra("shop_id",shop_id);
        nfIntent.putExtra("order_id",order_id);
        nfIntent.putExtra("notify",true);

        contentIntent = PendingIntent.getActivity(getApplicationContext(),
                                                  (notifyId+1) % 10000,
                                                  nfIntent,
                                                  PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //处理商家过来的消息，转成用户可见的通知内容
    public void notifyNewMsg(String msg,String shop_id) {
        // With no message or no known phone_uid, nothing is shown.
        if (msg == null || phone_uid == null) return;
        try { 
            // A value under shop_im:<phone_uid> in the application map selects the broadcast path
            // instead of a system notification.
            String uiExists = (String) selnotiaApp.get("shop_im:"+phone_uid); //取对应phone_uid的界面标识
            if (uiExists != null) {
                //动态广播界面更新，直接告诉接收界面更新掉
                //如果此时通知掉界面(由于界面是Activity类，
                //还没创建出来或者没在最前台的时候)。就无法得到。
                Log.d(tag,"into HandleShopImMsg-uiExist");

                Intent msgIntent = new Intent(ACTION);     
                msgIntent.putExtra("shop_id",shop_id);
                msgIntent.putExtra("phone_uid",phone_uid);
                msgIntent.putExtra("msg",msg);    
                msgIntent.setPackage(getPackageName()); //只发给本应用自己的界面
                this.sendBroadcast(msgIntent);
                    
            } else {
                Log.d(tag,"into notification");
                //用notificatuion通知
                regetImMsgContent(shop_id,phone_uid,msg);
                //从缓存中获取，获取不到则显示商家ID
                String shop_name = getShopNameFromCache(shop_id,false); //该函数只从本地数据库读取
                shop_name = shop_name == null ? "商家(ID:"+shop_id+")":shop_name;
                String content = "来自" + shop_name + "的消息：" + msg; 
                nf.setLatestEventInfo(getApplicationContext(),"商家信息",content,contentIntent);
                nf.tickerText = "商家信息";
                // Incremented after the content intent was built with this same value, keeping the
                // notification id and request code paired.
                notifyId = (notifyId + 1) % 10000;
                manager.notify(notifyId, nf); 
            }
        } catch (Exception ex) {
            // Failures are only logged; the message is not retried.
            Log.d(tag,""+ (ex != null ? ex.getLocalizedMessage() : "null"));
        }
    }

    /**
     * Runs one message fetch, then one order fetch, right after creation.
     */
    class InitThread extends Thread {
        public void run() {
            //初始化执行
            recvMsg();
            recvNewOrder();
        }
    }

    //接收商家发来的新消息并通知用户
    public void recvMsg() {
        // Retried here because phone_uid may only arrive later, through onStart or the database.
        regetPhoneUid();

        if (phone_uid == null) {
            Log.d(tag,"recv-msg,but phone_uid="+phone_uid);
            return;
        }

        //得到最大的MSG_ID
        String strMsgId = selnotiaDb.queryOnlyValue("max_msgid");
        // A missing or non-numeric stored value leaves the local maximum at 0, while the raw
        // stored string is still what is sent as min_msgid.
        int iMaxMsgId = 0;
        if (MyFormat.isNumber(strMsgId)) {
            iMaxMsgId = Integer.parseInt(strMsgId);
        }

        String get_user_msg_host = getResources().getString(R.string.shop_service_host);
        String get_user_msg_url = getResources().getString(R.string.get_user_msg_url);

        String url  = "http://"+get_user_msg_host+"/"+get_user_msg_url;
        JSONObject json = HttpPostJson.getJson(url,
                                               "phone_uid",
                                               phone_uid,
                                               "min_msgid",
                                               strMsgId, 
                                               "s_id",
                                               session_id,
                                               "s_udid",
                                               ibg_udid);

        Log.d(tag,"rev-msg-json-ret:"+json);

        // Records shops already notified in this fetch, so each shop yields at most one
        // notification however many messages it sent.
        ResultMap notifiedShops = null;

        if (json != null) {
            try {
                if (json.getBoolean("ret")) {
                    notifiedShops = new ResultMap();
                    JSONArray list = json.getJSONArray("list");                     
                    Log.d(tag,"list-size:"+(list != null ? list.length() : 0));
                    if (list != null && list.length() > 0) {
                        // Walks from the last entry back to the first, so for each shop the
                        // message shown is the one with the highest list index.
                        for (int i = list.length() - 1;i >= 0;--i) {                            
                            JSONObject tmp = list.getJSONObject(i);
                            if (tmp != null) {
                                String msg_id = tmp.getString("msg_id");
                                int iMsgId = 0;
                                if (MyFormat.isNumber(msg_id)) {
                                    iMsgId = Integer.parseInt(msg_id);
                                }
                                // A non-numeric msg_id counts as 0; e.g. a stored 40 with ids 41
                                // and 43 in the list ends at 43.
                                iMaxMsgId = (iMaxMsgId < iMsgId) ? iMsgId : iMaxMsgId;

                                String msg = tmp.getString("msg");
                                String from = tmp.getString("from");
                                tmp.getString("save_time");
                                String shop_id = tmp.getString("shop_id");
                                    
                                selnotiaDb.isMsgIdExists(msg_id);
                                //每个商家只通知一次
                                if (from.equals("shop") && notifiedShops.get(shop_id) == null) {
                                    notifiedShops.put(shop_id,"");
                                    Log.d(tag,"shop_id:"+shop_id);
                                    notifyNewMsg(msg,shop_id);
                                }
                            }
                        }
                    }
                        
                    //在数据库中保存最新的消息ID值
                    selnotiaDb.forceSaveKeyValue("max_msgid",
                                              iMaxMsgId+"",
                                              "");
                }
            } catch (Exception ex) {
                Log.d(tag,""+ (ex != null ? ex.getLocalizedMessage(): "null"));
            }
        }
    }

    void recvNewOrder() {
        // last_order_time works as a watermark: the raw stored string is sent as last_time, and
        // its parsed value, 0 when missing or non-numeric, seeds the new maximum.
        String last_time = selnotiaDb.queryOnlyValue("last_order_time");
        int iDbLastTime = 0;

        //必然要取一下最后的时间的……
        if (MyFormat.isNumber(last_time)) {
            iDbLastTime = Integer.parseInt(last_time);
        }

        String get_last_order_host = getResources().getString(R.string.shop_service_host);
        String get_last_order_url  = getResources().getString(R.string.get_last_order_url);

        String url  = "http://"+get_last_order_host+"/"+get_last_order_url;

        regetPhoneUid();
        JSONObject json = HttpPostJson.getJson(url,
                                               "phone_uid",
                                               phone_uid,
                                               "last_time",
                                               last_time,
                                               "s_id",
                                               session_id,
                                               "s_udid",
                                               ibg_udid);

        Log.d(tag,"rev-"+phone_uid+"-order-ret-json:"+json);
        
        try {         
            if (json != null) {
                if (json.getBoolean("ret")) {
                    JSONArray list = json.getJSONArray("list");                     
                    Log.d(tag,"list-size:"+(list != null ? list.length() : 0));
                    if (list != null && list.length() > 0) {
                        // Each order entry gets its own notification; there is no per-shop
                        // grouping as in recvMsg.
                        for (int i = list.length() - 1;i >= 0;--i) {                            
                            JSONObject tmp = list.getJSONObject(i);
                            if (tmp != null) {
                                String order_id = tmp.getString("order_id");
                                tmp.getString("reply_time");
                                String shop_id = tmp.getString("shop_id");

                                int iLastTime = tmp.getInt("reply_time");

                                // Keeps the latest reply time seen; e.g. stored 1000 with replies
                                // 1200 and 1100 ends at 1200.
                                iDbLastTime = iDbLastTime < iLastTime ? iLastTime : iDbLastTime;
                                
                                // A true refuse flag selects the rejected wording; otherwise the
                                // accepted wording is used.
                                String order_status = tmp.getBoolean("refuse")? "拒绝了" : "接受了";
                                    
                                //拼接各自的内容，如果是拒绝单，那么显示不同
                                //这种通知内容显示后，点击可实现跳转作用，直接调手机中已经存在的订单界面
                                regetOrderInfoContent(shop_id,order_id);

                                //内容:用户昵称：商家xxx 拒绝了/接受了您的￥???订单
                                String content = tmp.getString("user") + "："+
                                    "商家“"+tmp.getString("shop_name")+"”"+
                                    order_status +"您的￥"+tmp.getString("money")+"订单" ;

                                // Overwrites the shared Notification's text for this order; the
                                // incremented id then matches the content intent's request code.
                                nf.setLatestEventInfo(getApplicationContext(),"订单状态提醒",content,contentIntent);
                                nf.tickerText = "订单状态提醒";
                                notifyId = (notifyId + 1) % 10000;
                                manager.notify(notifyId, nf); 
                                
                            }
                        }
                    }
                    // Reached only when every entry parsed; an exception leaves last_order_time
                    // unchanged, so orders already notified can be notified again on the next
                    // fetch.
                    selnotiaDb.forceSaveKeyValue("last_order_time",
                                               iDbLastTime+"",
                                               "");
                }
            }
        } catch (Exception ex) {
            Log.d(tag,""+( ex != null ? ex.getLocalizedMessage() : "null"));
        }
    }

    /*
      处理用户状态，如果有新消息或订单变化，那么接收一次
     */
    public void dealChangedStatus(JSONObject json) {
        if (json != null) {
            try {
                // A false ret is only logged. With ret true, recv_msg and order_notice each
                // trigger a fetch on the polling thread before the next poll starts; a missing
                // recv_msg key throws and skips the order check as well.
                if (!json.getBoolean("ret")) {                    
                    Log.d(tag,"dealChangedStatus json,get msg:"+json.getString("msg"));
                } else {
                    if (json.getBoolean("recv_msg")) {
                        recvMsg();
                    }

                    if (json.getBoolean("order_notice")) {
                        recvNewOrder();
                    }
                }
            } catch (Exception ex) {
                Log.d(tag,"" + (ex != null ? ex.getLocalizedMessage() : "null"));
            }
        } 

        return;
    }
    
    /**
     * Each instance issues one status request; the next instance is started from that request's
     * callback, not by a loop, and this thread then sleeps 3 s before ending.
     */
    class ShopStatusThread extends Thread {
        public void run() {
            getShopStatus();
            try {
                sleep(3*1000); //休眠3秒
            } catch(Exception ex) {;}
        }
    };

    //每10分钟接收一次消息和订单
    class ShopNoticeRecvThread extends Thread {
        /**
         * Sleeps before fetching, so the first periodic fetch comes ten minutes after onCreate. An
         * interrupt during a fetch makes the next sleep throw at once, which ends the thread.
         */
        public void run() {
            while (true) {                
                try {
                    sleep(10*60*1000);  //10分钟 
                } catch (Exception ex) { return; } //被中断：服务已销毁

                recvMsg();
                recvNewOrder();
            }
        }
    };

    /*
      获取用户状态，如果有变化，那么执行相应的处理动作。如果无法连接网络，那么需要
      睡眠掉，先从5秒钟开始成倍增长，最长到30分钟，直到连接上网络以后，
      重新设定为5秒钟
     */
    public void getShopStatus() {
        httpAsyn.HTTP_DATA_TIMEOUT = dataTimeout;
        httpAsyn.HTTP_TIMEOUT = connectTimeout;
        getStatusUrl();
        // phone_uid is posted as it stands after getStatusUrl and may still be null.
        httpAsyn.getJsonByPostFunc(user_status_url, new HttpAsynCallback() {
                @Override
                    public void dealWithData(JSONObject json) {
                    Log.d(tag,"recv-json:"+json);
                    // Runs any triggered fetches first, so they finish before the back-off and the
                    // next poll.
                    dealChangedStatus(json);
                    
                    try {
                        boolean bSleep = false;
                        // A busy or offline reply sleeps the current delay, then doubles it: 5,
                        // 10, 20 … 1280 s, then 1800 s for every later failure. A reply without a
                        // msg key throws here, skipping both the sleep and the reset, and the next
                        // poll starts at once.
                        if (json != null && (json.get("msg").equals("网络繁忙") || 
                                             json.get("msg").equals("无法联网"))) {
                            Log.d(tag,"connect timeout , sleep "+ nowSleepTimeout+" sec");
                            Thread.sleep(nowSleepTimeout);
                            nowSleepTimeout *= 2;
                            nowSleepTimeout = nowSleepTimeout >= maxSleepTimeout ?
                                maxSleepTimeout : nowSleepTimeout;
                            bSleep = true;
                        } else {
                            // Any other reply restores the 5 s base delay.
                            nowSleepTimeout = minSleepTimeout;
                            Log.d(tag,"can connect to network.reset the nowSleepTime:"+
                                           nowSleepTimeout);
                        }

                        // A null reply, or a ret-false reply that did not already back off, waits
                        // a fixed 5 s so the next poll does not restart without delay.
                        if (json == null || (!json.getBoolean("ret") && !bSleep)) {
                            Log.d(tag,"data timeout or req param error, sleep "+ minSleepTimeout + " sec");
                            Thread.sleep(minSleepTimeout);
                        }
                    } catch (Exception ex) {
                        Log.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null"));
                    }
                    
                    //再次开线程获取
                    if (!bStop) (new ShopStatusThread()).start(); //服务销毁后不再继续
                }
            }, "phone_uid",phone_uid);                
    }       
}
