/*
 * Shows one shop's details, loading them first from a locally cached JSON entry and then from a
 * server response. From this screen the user can collect or uncollect the shop, open its map,
 * chat, order services and phone it. onCreate binds the widgets and fills them from the cache,
 * then starts an asynchronous POST; its callback stores and caches the result and posts updateUI
 * to updateUiHandler. The shop fetch and the collect/cancel flows share the bLoading flag, so a
 * new request is ignored while another is pending. Placing a call needs either a remaining free
 * call or a login, and a background thread reports each call to the server.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.util.MyFormat;

import org.json.JSONObject;

public class ShopInfoActivity extends SelnotiaBaseActivity{
	
    public static String tag = "ShopInfoActivity-TAG";

    ImageView imgView;

    TextView nameText;
    TextView noticeText;
    TextView addressText;
    TextView phoneText;
    TextView serviceText;

    TextView descText;

    protected Intent intent = null;
    /**
     * Used as the suffix of the cache key and sent as a POST parameter in every request made here.
     */
    String shop_id = null;
    String keywords = null;

    TextView titleText = null;
    View takePhoneView = null;

    ImageView ilikeImgView = null;

    String logoUrl="";
    /**
     * Read from the "distiance" extra and forwarded under the same key to ShopServiceActivity.
     */
    String distance="";

	String name = "";
 	String notice  = "" ;
 	String address  = "";
 	String phone  = "";
 	String service  = "";
 	/**
 	 * Null or "0" makes setWidgetValue use the bundled default logo instead of getBitmapFromImgid.
 	 */
 	String img_id = null;
	String desc = "";
    String shop_name = null;

    /**
     * Both stay 0.0 when neither the cache nor the server supplies coordinates, and are passed
     * unchanged to ShopMapActivity.
     */
    double shop_lng = 0.0;
    double shop_lat = 0.0;

    /**
     * Default city, replaced only when a server response carries "city".
     */
    String city = "广州";

    Bitmap shop_logo = null;

    /**
     * Written by the fetch callback and read later by updateUI once the Handler runs
     * mUpdateResults.
     */
    JSONObject retJson=null;
    /**
     * Shared by the collect and the cancel flows; each result runnable reads whatever response was
     * stored last.
     */
    JSONObject collectJson=null;

    /**
     * Chooses the like icon and its click listener; only a server response or a successful
     * collect/cancel changes it, so a cache load leaves it false.
     */
    boolean bCollected = false;

    LinearLayout loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;

    /**
     * Lock shared by getShopInfo, collectShop and cancelCollectShop; each returns early while it
     * is set.
     */
    boolean bLoading = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * where touching views is allowed.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateResults = new Runnable(){
        public void run(){
            updateUI();
        }
    };

    /**
     * Clearing bLoading here ends the lock that collectShop took before showing its dialog.
     */
    final Runnable mCollectResults = new Runnable(){
        public void run(){
            collectRet();

            bLoading = false;
        }
    };

    final Runnable mCancelCollectResults = new Runnable(){
        public void run(){
            cancelCollectRet();

            bLoading = false;
        }
    };

    View.OnClickListener collectListener = new View.OnClickListener(){
        public void onClick(View v){
            collectShop();
        }
    };

    View.OnClickListener cancelCollectListener = new View.OnClickListener(){
        public void onClick(View v){
            cancelCollectShop();
        }
    };

    /**
     * Attached to the map button, and to the address text until setWidgetValue replaces that
     * listener with a dialog.
     */
    View.OnClickListener viewMapListener = new View.OnClickListener(){
        public void onClick(View v){

            Intent intent = new Intent(ShopInfoActivity.this,ShopMapActivity.class);
            intent.putExtra("shop_id",shop_id);
            intent.putExtra("shop_name",shop_name);
            intent.putExtra("gps_lng",shop_lng);
            intent.putExtra("gps_lat",shop_lat);
            intent.putExtra("city",city);
            startActivity(intent);
 
        }
    };

	/**
	 * initWidget must run first because the later steps use loading, loadResultView, phoneText and
	 * takePhoneView, which it assigns. The cache load comes before the server fetch so the screen
	 * shows stored data while the request is pending.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_info2);
        
        intent = getIntent();
        shop_id = intent.getStringExtra("shop_id");
        keywords = intent.getStringExtra("keywords");
        shop_name = intent.getStringExtra("shop_name");
        img_id = intent.getStringExtra("img_id");
        // The extra key is "distiance", and bindButtonListener forwards it under that exact
        // spelling.
        distance = intent.getStringExtra("distiance");

        initWidget();

        initTitleArea();

        bindButtonListener();

        //优先载入缓存数据
        initShopInfo();

        //再从服务器获取最新数据
        getShopInfo();
	}

    /**
     * Copies the current field values into the views. It can run twice, once after a cache load
     * and once after a server response.
     */
    protected void setWidgetValue(){

        shop_logo = null;
        // Example: img_id "0" or null loads R.drawable.shop_g; "123" asks getBitmapFromImgid, and
        // a null result leaves the previous image in place.
        if( img_id != null && !img_id.equals("0") )
            shop_logo = getBitmapFromImgid(img_id);
        else
            shop_logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.shop_g);

        if( shop_logo != null ){
            imgView.setImageBitmap(shop_logo); 
        }

        nameText.setText(name);
        if( titleText != null )
            titleText.setText("商家主页 | " +  name);

        noticeText.setText(notice);
        // The address and phone are wrapped in u tags and passed through Html.fromHtml so they
        // render underlined.
        addressText.setText(Html.fromHtml("<u>"+ address + "</u>"));
        phoneText.setText(Html.fromHtml("<u>"+ phone + "</u>"));
        serviceText.setText(service);

        // Maps a null desc to "" so the description view never shows the text "null".
        desc = desc == null ? "":desc;
        if( descText != null )
            descText.setText(desc);

        resetILikeImgView();

        setTitle("商家页面：" + name);

        // A new listener is attached on each call, replacing the previous one, so repeated
        // refreshes do not stack dialogs.
        if( descText != null )
        descText.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v){
                new AlertDialog.Builder(ShopInfoActivity.this)
                    .setTitle("商家简介：")
                    .setMessage("" +  descText.getText().toString() )
                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){

                        }
                    }).show();
            }
        });

        // This replaces viewMapListener, set in initWidget, with a dialog that shows the full
        // address and offers the map.
        if( addressText != null )
        addressText.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v){
                new AlertDialog.Builder(ShopInfoActivity.this)
                    .setTitle("地址：")
                    .setMessage("" +  addressText.getText().toString() )
                    .setPositiveButton("查看地图", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){

                            Intent intent = new Intent(ShopInfoActivity.this,ShopMapActivity.class);
                            intent.putExtra("shop_id",shop_id);
                            intent.putExtra("shop_name",shop_name);
                            intent.putExtra("gps_lng",shop_lng);
                            intent.putExtra("gps_lat",shop_lat);
                            intent.putExtra("city",city);
                            startActivity(intent);
 

                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){

                        }
                    }).show();
            }
        });

    }

    /**
     * When collected, shows the unlike icon wired to cancel; otherwise shows the like icon wired
     * to collect, so a tap always triggers the opposite action.
     */
    void resetILikeImgView(){
        if( bCollected ){
            ilikeImgView.setImageResource( R.drawable.unlike);
            ilikeImgView.setOnClickListener(cancelCollectListener);
        }else{
            ilikeImgView.setImageResource(R.drawable.ilike);
            ilikeImgView.setOnClickListener(collectListener);

        }

    }

    /**
     * Every view here is null-checked, so a layout without the title bar or refresh button still
     * works.
     */
    void initTitleArea(){
        View titleAreaView = findViewById(R.id.title_area);  
        if(titleAreaView != null )
            titleAreaView.setVisibility(View.VISIBLE);

        Button retBtn = (Button)findViewById(R.id.ret_btn);  
        titleText = (TextView)findViewById(R.id.inner_title);  
        if(titleText != null )
            titleText.setText("商家主页");

        if( retBtn != null){
            retBtn.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    ShopInfoActivity.this.finish();         
                }
            });
        }



        // Refreshing goes through getShopInfo, so a tap while a request is pending is ignored by
        // the bLoading guard.
        View refreshListView = findViewById(R.id.refresh_list);  
        if(refreshListView != null ){
            refreshListView.setVisibility(View.VISIBLE);
            refreshListView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        getShopInfo();
                    }
                });
        }
        
    }


    /**
     * Fills the fields from the cached entry. If any required key is missing, the outer catch
     * skips setWidgetValue entirely and the screen stays empty until the server answers.
     */
    void initShopInfo(){

        // A null result means nothing is cached for this shop yet, and the method does nothing.
        String json_str = db_handler.queryOnlyValue("shop_info:" + shop_id );
        if( json_str != null){

            try{
            JSONObject json = new JSONObject(json_str);
            name = json.getString("name");
            notice = json.getString("notice");
            address = json.getString("address");
            phone = json.getString("phone");
            service = json.getString("service");
            img_id = json.getString("img_id");
            desc = json.getString("desc");

            // The coordinates are optional; a missing value leaves the earlier default without
            // discarding the other fields.
            try{
            shop_lng = json.getDouble("gps_lng");
            shop_lat = json.getDouble("gps_lat");
            }catch (Exception ex){}

            setWidgetValue();

            }catch (Exception ex){}

        }
    }

    /**
     * Runs on the Handler thread after a fetch. On success it refreshes the widgets; on failure it
     * shows the retry area with the server's msg, if one came back.
     */
    void updateUI(){
        try{

        if( retJson != null && retJson.getBoolean("ret") ){

            setWidgetValue();
        }
        else{

            // Example: a response with ret false and msg "x" displays the failure text followed by
            // the reason prefix and "x"; a null response adds no reason.
            String s = retJson != null ? "原因：" + retJson.getString("msg"):"";

            retText.setText("获取商家信息失败！" + s);
            loadResultView.setVisibility(View.VISIBLE);
        }

        // The spinner is hidden on both success and failure, though not if an exception is thrown
        // before this line.
        loading.setVisibility(View.GONE);

        }catch (Exception ex){
            Log.d(tag,"" + (ex != null ?  ex.getLocalizedMessage():"null") );
        }
    }

    /**
     * Shows the spinner, hides any previous failure panel, and POSTs shop_id with from=user to the
     * shop info URL built from string resources.
     */
    protected void getShopInfo(){

        if( bLoading )
            return;
        bLoading = true;

        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);

        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.shop_info_url);

        String url = "http://"+ shopHost + shopUrl ;
        Log.d(tag,"url:"+url);

        HttpAsyn asyn = new HttpAsyn(db_handler);
        asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
            public void dealWithData(JSONObject json){

            // The lock is released before parsing, so a refresh can start even while the response
            // is still being handled.
            bLoading = false;
            retJson = json;
            getShopInfo(json);
            }
        },"shop_id",shop_id,"from","user" );

    }

    /**
     * Parses a server response into the fields and caches it. A failed or null response is not
     * parsed, but updateUI is still posted so it can report the failure.
     */
    protected void getShopInfo(JSONObject json ){

        try{

        if( json != null && json.getBoolean("ret") ){

            logoUrl = "";
            name = json.getString("name");
            notice = json.getString("notice");
            address = json.getString("address");
            phone = json.getString("phone");
            service = json.getString("service");
            img_id = json.getString("img_id");
            desc = json.getString("desc");

            // "collect" is required here. If it is absent, the outer catch skips both the cache
            // write and the UI post.
            bCollected = json.getBoolean("collect");

            // gps_lng, gps_lat and city share one try block, so a missing coordinate also leaves
            // city unread.
            try{
            shop_lng = json.getDouble("gps_lng");
            shop_lat = json.getDouble("gps_lat");

            city = json.getString("city");
            }catch (Exception ex){}

            // The whole response is cached as raw text, which is the form initShopInfo reads back
            // on the next visit.
            boolean bSave = saveShopInfoToCache(shop_id,json.toString());
            Log.d(tag,"save shop_info to dbcache:" + bSave);
        }

        // The UI update is posted rather than run directly so the views are touched only on the
        // Handler's thread.
        updateUiHandler.post(mUpdateResults); 

        }catch (Exception ex){
            Log.d(tag,ex.getMessage());
        }

    }


	/**
	 * Binds every view and the default listeners. addressText, refreshView and ilikeImgView are
	 * dereferenced without null checks, so the layout must contain them.
	 */
	protected void initWidget() {
        imgView = (ImageView)findViewById(R.id.ShopLogo);

        ilikeImgView = (ImageView)findViewById(R.id.ilike_img);

        nameText = (TextView)findViewById(R.id.ShopName);
        noticeText = (TextView)findViewById(R.id.ShopNotice);
        addressText = (TextView)findViewById(R.id.ShopAddress);
        addressText.setOnClickListener(viewMapListener);

        phoneText = (TextView)findViewById(R.id.ShopPhone);
        serviceText= (TextView)findViewById(R.id.ShopService);
        takePhoneView = findViewById(R.id.take_phone);
        descText = (TextView)findViewById(R.id.ShopDesc);

        loading = (LinearLayout)findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view){

                getShopInfo();
            }

        });

        // Starts in the not-collected state; resetILikeImgView switches it once the server reports
        // the real state.
        ilikeImgView.setOnClickListener(collectListener);
    }

    /**
     * Takes the bLoading lock before asking for confirmation. Cancel or dismiss releases it;
     * confirm keeps it until mCollectResults runs.
     */
    void collectShop(){

        if( bLoading  )
            return;

        bLoading = true;

        new AlertDialog.Builder(this)
        .setTitle("确定收藏该商家？")
        .setMessage("收藏该商家后，它将在“常用商家”列表中出现。方便您再次找到它！")
        .setPositiveButton("确定",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.collect_shop_url );

        String url = "http://"+ shopHost + shopUrl ;
        Log.d(tag,"url:"+url);

        HttpAsyn asyn = new HttpAsyn(db_handler);
        // Sends shop_id and the inherited ibg_udid as phone_uid; the response is stored in
        // collectJson and handled on the Handler thread.
        asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
            public void dealWithData(JSONObject json){

            collectJson = json;
            updateUiHandler.post( mCollectResults ); 
            }
        },"shop_id",shop_id,"phone_uid",ibg_udid );


                    }
                }
         )
        .setNegativeButton("取消",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        bLoading = false;
                    }
                }
         )
        .setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    // Back-press or outside-tap dismissal must also release the lock, or further
                    // fetches and collects would stay blocked.
                    public void onCancel(DialogInterface dialog)
                    {
                        bLoading = false;
                    }
                }
         )
        .create()
        .show();

    }

    /**
     * On success, marks the shop collected and flips the icon and listener; otherwise it toasts
     * the failure with the server's msg if present.
     */
    void collectRet(){
        try{

        JSONObject json = collectJson;

        if( json != null && json.getBoolean("ret") ){

            Toast.makeText(this,"收藏商家成功！",Toast.LENGTH_LONG).show();
            bCollected = true;

            resetILikeImgView();
        }
        else{
            String s = json != null ? "原因：" + json.getString("msg"):"";

            Toast.makeText(this,"收藏商家失败！" + s,Toast.LENGTH_LONG).show();
        }

        }catch (Exception ex){
            Log.d(tag,""+ex.getLocalizedMessage());
        }

    }


/**
 * Mirrors collectShop against the cancel URL, with the same lock handling and results delivered
 * through mCancelCollectResults.
 */
void cancelCollectShop(){

    if( bLoading  )
        return;

    bLoading = true;


        new AlertDialog.Builder(this)
        .setTitle("确定取消收藏？")
        .setMessage("取消收藏该商家后，它将可能在“常用商家”列表中消失。！")
        .setPositiveButton("确定",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.cancel_collect_shop_url );

        String url = "http://"+ shopHost + shopUrl ;
        Log.d(tag,"url:"+url);

        HttpAsyn asyn = new HttpAsyn(db_handler);
        asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
            public void dealWithData(JSONObject json){

            collectJson = json;
            updateUiHandler.post( mCancelCollectResults ); 
            }
        },"shop_id",shop_id,"phone_uid",ibg_udid );


                    }
                }
         )
        .setNegativeButton("取消",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        bLoading = false;
                    }
                }
         )
        .setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        bLoading = false;
                    }
                }
         )
        .create()
        .show();

    }

    /**
     * On success clears bCollected so the icon returns to the like state; exceptions from a
     * malformed response are only logged.
     */
    void cancelCollectRet(){
        try{

        JSONObject json = collectJson;

        if( json != null && json.getBoolean("ret") ){

            Toast.makeText(this,"取消收藏商家成功！",Toast.LENGTH_LONG).show();
            bCollected = false;

            resetILikeImgView();
        }
        else{
            String s = json != null ? "原因：" + json.getString("msg"):"";

            Toast.makeText(this,"取消收藏商家失败！" + s,Toast.LENGTH_LONG).show();
        }

        }catch (Exception ex){
            Log.d(tag,""+ex.getLocalizedMessage());
        }

    }



	/**
	 * Wires the chat, order and map buttons, and one shared call listener for both the phone text
	 * and the call view.
	 */
	protected void bindButtonListener(){

        Button imBtn = (Button)findViewById(R.id.im);
        Button buyBtn = (Button)findViewById(R.id.buy);

        Button mapBtn = (Button)findViewById(R.id.map_view);

        imBtn.setOnClickListener(
              new View.OnClickListener() {   
                public void onClick(View arg0) {  
                    Intent intent = new Intent(ShopInfoActivity.this,HttpImActivity.class);
                    intent.putExtra("shop_id",shop_id);
                    intent.putExtra("phone_uid",ibg_udid);
                    startActivity(intent);
                 }
                }
        );

        buyBtn.setOnClickListener(
                new View.OnClickListener() {   
                    // Forwards the shop fields as they are at tap time, so a tap before any data
                    // arrives sends the empty initial strings.
                    public void onClick(View arg0) {
                        Intent intent = new Intent(ShopInfoActivity.this,ShopServiceActivity.class);
                        intent.putExtra("shop_id",shop_id);
                        intent.putExtra("keywords",keywords);

                        intent.putExtra("shop_name",shop_name);
                        intent.putExtra("distiance",distance);
                        intent.putExtra("img_id",img_id);

                        intent.putExtra("shop_notice",notice);
                        intent.putExtra("shop_address",address);
                        intent.putExtra("shop_phone",phone);
                        startActivity(intent);
                    }
                }
        );

        mapBtn.setOnClickListener(viewMapListener);


        View.OnClickListener clkListener = new View.OnClickListener(){
                public void onClick(View arg0){
                    try{
                        // Short-circuit order matters: checkLogined runs only after freeCall
                        // returns false, and freeCall increments its counter on every tap, even
                        // when the call then needs a login.
                        if( freeCall() || checkLogined() ){
                            // The call log is uploaded on its own thread because saveInPhone does
                            // a blocking HTTP request.
                            new SaveInPhoneLogThread().start();

                            // ACTION_CALL dials directly; any exception from starting it, such as
                            // a missing permission, is silently ignored.
                            Uri uri = Uri.parse("tel:" + phone);
                            Intent intent = new Intent(Intent.ACTION_CALL, uri);
                            startActivity(intent);
                        }
                    }catch(Exception ex){}
                }
            };

        if( takePhoneView != null)
            takePhoneView.setOnClickListener(clkListener);

        if( phoneText != null)
            phoneText.setOnClickListener(clkListener);

    }//end-bindbuttonlistener     


    /**
     * Reads the stored count, writes count + 1, and compares the old value. Example: with
     * free_call_times 3, stored counts 0, 1 and 2 return true, and from 3 on it returns false.
     */
    boolean freeCall(){

        final int freeTimes  = getResources().getInteger(R.integer.free_call_times);
        final String PREFS_NAME = "selnotia.shuiji.namespace";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        int called_times = settings.getInt("called_times",0); 
        Log.d(tag,"called_times:" + called_times); 

        editor.putInt("called_times",called_times +1);
        // commit writes synchronously, so the next tap sees the incremented count.
        editor.commit();

        return called_times < freeTimes;
    }

    /**
     * Treats the user as logged in only when the stored login_phone equals the stored ibg_udid; a
     * null login_phone always fails.
     */
    boolean checkLogined(){

		String udid = db_handler.queryOnlyValue("login_phone");
        // Side effect: refreshes the inherited ibg_udid field, which later requests send as
        // phone_uid.
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
	Log.d(tag,"udid:"+udid + " ibg_udid:"+ibg_udid);

	if( udid == null || !udid.equals(ibg_udid) ){
	    Toast.makeText(ShopInfoActivity.this,getResources().getString(R.string.not_login_info2),Toast.LENGTH_LONG).show();
	    Intent intent = new Intent(ShopInfoActivity.this,UserLoginActivity.class);
	    // Opens the login screen with request code 1 and returns false, so no call is placed on
	    // this tap.
	    startActivityForResult(intent,1);

	    return false;
	}

        return true;
    }

    double gps_lng = 0.0;
    double gps_lat = 0.0;
    String loc_addr = null;

    String userName = null;
    String userPhone = null;
    String user_addr = null;

    /**
     * Collects the current position and address from the application object, falling back to the
     * last values saved in the local database.
     */
    void getLocInfo(){

        SelnotiaApplication app = (SelnotiaApplication)getApplication();
        // Each read has its own try, so a missing or wrongly typed entry leaves only that value at
        // its previous state.
        try{
        gps_lng = (Double)app.get("gps_lng");
        }catch(Exception ex){
            Log.d(tag,"" + (ex != null ? ex.getLocalizedMessage():"null") );
        }

        try{
        gps_lat = (Double)app.get("gps_lat");
        }catch(Exception ex){
            Log.d(tag,"" + (ex != null ? ex.getLocalizedMessage():"null") );
        }

        try{
        loc_addr = (String)app.get("loc_addr");
        }catch(Exception ex){
            Log.d(tag,"" + (ex != null ? ex.getLocalizedMessage():"null") );
        }

        // A near-zero position counts as no fix. Example: lng 0.03 and lat 0.05 sum to 0.08, which
        // is below 0.1, so the stored values are used.
        if( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
            Log.d(tag,"from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");
            loc_addr = db_handler.queryOnlyValue("loc_addr");

            // Only a parseable stored pair replaces the coordinates; otherwise they stay as read
            // from the application.
            if( MyFormat.isDouble(str_lng) && MyFormat.isDouble(str_lat) ){
                gps_lng = Double.parseDouble(str_lng);
                gps_lat = Double.parseDouble(str_lat);
                loc_addr = loc_addr != null &&  !loc_addr.equals("null") && loc_addr.length() >=3 ? 
                    loc_addr : "未知地点";
            }
        }

        // An address that is null, the text "null", or shorter than 3 characters becomes the
        // unknown-place label; for example, "ab" is replaced.
        loc_addr = loc_addr != null &&  !loc_addr.equals("null") && loc_addr.length() >=3 ? 
            loc_addr : "未知地点";

    }

    /**
     * Loads the last entered user name, phone and address, turning missing entries into "" so the
     * POST never sends null for them.
     */
    void getUserInfoOldValue(){
        userName = db_handler.queryOnlyValue("user-name");
        userPhone = db_handler.queryOnlyValue("user-phone");
        user_addr = db_handler.queryOnlyValue("p-user-address");

        userName = userName == null ? "" : userName;
        userPhone = userPhone == null ? "" : userPhone;
        user_addr = user_addr == null ? "" : user_addr;

    }

    /**
     * Performs a blocking POST, so it must not run on the UI thread. It returns true only when the
     * response parses and its ret is true.
     */
    boolean saveInPhone(){

        String shopHost = getResources().getString( R.string.shop_service_host );
        String shopUrl = getResources().getString( R.string.in_phone_log_url);

        String url = "http://"+ shopHost + shopUrl ;
        Log.d(tag,"url:"+url);

        getLocInfo();
        getUserInfoOldValue();

        boolean bRet = false;

        JSONObject json = HttpPostJson.getJson(
                                url
                                ,"gps_lng",gps_lng
                                ,"gps_lat",gps_lat
                                ,"gps_addr",loc_addr
                                ,"phone_uid",ibg_udid
                                ,"name",userName
                                ,"phone",userPhone
                                ,"user_addr",user_addr
                                ,"shop_id",shop_id
                                ,"shop_phone",phone
                                ,"s_id",session_id
                                ,"s_udid",ibg_udid
                             );
        try{
            Log.d(tag,"save-in-phone-json:"+json );            
            // A null response throws here; the catch keeps bRet false, which lets the caller
            // retry.
            bRet = json.getBoolean("ret");
        }catch(Exception ex){}

        return bRet;
    }



    class SaveInPhoneLogThread extends Thread{
        public void run(){

            // retry the log upload a few times
            int iCnt = 0;
            // Example: with every attempt failing, iCnt is checked at 0, 1 and 2, then 3 stops the
            // loop, giving four calls with no delay between them.
            while(!saveInPhone() && iCnt++ < 3 ) {}
        }
    }


}
