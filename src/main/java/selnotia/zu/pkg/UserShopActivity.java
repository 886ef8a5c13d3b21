/*
 * Shows the shops linked to the logged-in user, fetched with one POST request that carries the
 * user's id and the current GPS position. onCreate wires the widgets and title bar and calls
 * loadData. loadData checks login and reads the position, then sends the request. Its callback,
 * getShopList, parses the JSON into ShopItemInfo items and posts updateUI to the main-thread
 * handler, which shows either the list or a failure message. Shop logos arrive later through
 * LoadImageCallback, and onResume clears or reloads the list when the login state has changed.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserShopActivity extends SelnotiaBaseListActivity 
    implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public static String tag = "UserShopActivity-TAG";

    private ListView listView;

    /**
     * Replaced by a new list on each successful response; the adapter and onItemClick both index
     * this same list.
     */
    private List<ShopItemInfo> shopItemInfoList = null;
    private List<ShopItemInfo> shopItemInfoListTemp = null;
    private ShopItemAdapter shopItemAdapter = null;

    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    protected Intent intent = null;
    String udid = null;

    LinearLayout loading = null;
    TextView loadText = null;

    View gpsInfoView = null;
    TextView gpsText = null;

    String loc_addr = null;
    /**
     * Last response received, kept so updateUI can choose between the failure view and the list.
     */
    JSONObject retJson = null;

    /**
     * Both start at 0; getGpsInfo treats a sum of absolute values below 0.1 as having no fix.
     */
    double gps_lng=0;
    double gps_lat=0;

    /**
     * bLoading is set by loadData and cleared only in the response callback, and it blocks
     * overlapping requests. bLogined records the login state seen by the last loadData or
     * onResume.
     */
    boolean bLoading = false;
    boolean bUserStart = false;
    boolean bLogined = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * HTTP callback run on that thread.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which Android enforces by
        // throwing.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.shoplist);
        intent = getIntent();
        this.udid = intent.getStringExtra("udid");
        // Read before initTitleArea because it decides whether the return button is visible.
        bUserStart = intent.getBooleanExtra("user_start",false);

        initWidget();

        initTitleArea();

        loadData();
    }

    public void initWidget(){

        //progress
        loading = (LinearLayout)this.findViewById(R.id.loading);
        loadText = (TextView)this.findViewById(R.id.loadText);
        //failed
        loadResultView = this.findViewById(R.id.load_result);
        retText  = (TextView)this.findViewById(R.id.ret_info);

        refreshView = this.findViewById(R.id.refresh);
        // Retries loading; the retry does nothing while a request is pending or the user is logged
        // out.
        refreshView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                loadData();
            }
        });

        //gps
        gpsInfoView = this.findViewById(R.id.gps_area);
        gpsText = (TextView)this.findViewById(R.id.gps_info_text);
        gpsInfoView.setVisibility(View.VISIBLE);
        View refreshGPS = this.findViewById(R.id.refresh_gps);
        refreshGPS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                getGpsInfo();
            }
        });
    }

    void initTitleArea(){
        View v = this.findViewById(R.id.title_area);
        if(v!=null)
            v.setVisibility(View.VISIBLE);

        Button b = (Button)this.findViewById(R.id.ret_btn);
        TextView t = (TextView)this.findViewById(R.id.inner_title);
        if(t!=null){
            t.setText("常用商家 | 最近光顾的商家");
        }

        if(b!=null){
            b.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            if(this.bUserStart){
                b.setVisibility(View.VISIBLE);
            }else{
                b.setVisibility(View.GONE);
            }
        }

        v = this.findViewById(R.id.refresh_list);
        if(v!=null){
            v.setVisibility(View.VISIBLE);
            // Refreshes the location text at once; loadData reads the position again before it
            // sends the request.
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    getGpsInfo();
                    loadData();
                }
            });
        }

    }

    /**
     * Counts the user as logged in only when the stored login_phone equals ibg_udid, which is
     * re-read here and later posted as udid. A null login_phone counts as logged out. When logged
     * out, it shows the login_status panel and makes login_btn open UserLoginActivity.
     */
    boolean checkLoginStatus(){
        boolean bTmpLogined = false;
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        String login_phone = db_handler.queryOnlyValue("login_phone");
        View loginStatus = this.findViewById(R.id.login_status);
        if(login_phone!=null && login_phone.equals(ibg_udid)){
            if( loginStatus!=null)
                loginStatus.setVisibility(View.GONE);
            bTmpLogined = true;
        }else{
            if(loginStatus!=null)
                loginStatus.setVisibility(View.VISIBLE);
            View login_btn = this.findViewById(R.id.login_btn);
            if(login_btn!=null){
                login_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(UserShopActivity.this, UserLoginActivity.class);
                        UserShopActivity.this.startActivity(intent);
                    }
                });
            }
        }
        return bTmpLogined;
    }
    
    public void onResume(){
        Log.d(tag, "into onResume");
        super.onResume();

        getGpsInfo();

        boolean bTmpLogined = checkLoginStatus();

        // Logged out with a list on screen: the list is emptied and the state is recorded.
        // Otherwise a change of state reloads. For example, bLogined false and now logged in leads
        // to loadData. bLogined true, now logged out and no list also calls loadData, which
        // returns early but sets bLogined to false.
        if(this.shopItemInfoList!=null && this.shopItemAdapter!=null && !bTmpLogined ){
            this.shopItemInfoList.clear();
            this.shopItemAdapter.notifyDataSetChanged();
            this.bLogined = bTmpLogined;
        }
        else if(this.bLogined != bTmpLogined){
            loadData();
        }

    }
    
    /**
     * Each application value is read in its own try. A missing value unboxes null and throws, a
     * wrong type fails the cast, and in both cases the field keeps its earlier value.
     */
    void getGpsInfo(){
        SelnotiaApplication gApp = (SelnotiaApplication)this.getApplication();
        try{
            gps_lng = (Double)gApp.get("gps_lng");
        }catch(Exception e){
            Log.d(tag, ""+(e!=null?e.getLocalizedMessage():"null"));
        }
        try{
            gps_lat = (Double)gApp.get("gps_lat");
        }catch(Exception e){
            Log.d(tag, ""+(e!=null?e.getLocalizedMessage():"null"));
        }
        try{
            loc_addr = (String)gApp.get("loc_addr");
        }catch(Exception e){
            Log.d(tag, ""+(e!=null?e.getLocalizedMessage():"null"));
        }

        String locInfo;
        // For example, lng 0.03 and lat 0.05 sum to 0.08, so the last position stored through
        // db_handler is used instead.
        if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
            Log.d(tag, "from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");
            double d_lng = 0;
            if( MyFormat.isDouble(str_lng) )
                d_lng = Double.parseDouble(str_lng);
            double d_lat = 0;
            if( MyFormat.isDouble(str_lat) )
                d_lat = Double.parseDouble(str_lat);
            loc_addr = db_handler.queryOnlyValue("loc_addr");
            // The isDouble-checked copies are used, so a stored value that is non-null but not a
            // number gives 0.
            if(str_lng != null && str_lat != null){
                gps_lng = d_lng;
                gps_lat = d_lat;

                // The toast shows two decimals, while the gpsText line below shows three.
                loc_addr = loc_addr==null || loc_addr.equals("null") || loc_addr.length() < 3?"未知地点":loc_addr;
                locInfo = loc_addr + "("+ MyFormat.getDoubleScaleVal(d_lng,2) +","+ MyFormat.getDoubleScaleVal(d_lat,2) +")";
                Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
            }
        }

        // An address that is null, the text "null" or shorter than 3 characters is shown as the
        // unknown-place label.
        locInfo = loc_addr==null || loc_addr.equals("null") || loc_addr.length() < 3?"未知地点":loc_addr;
        locInfo += "("+ MyFormat.getDoubleScaleVal(gps_lng,3) +","+ MyFormat.getDoubleScaleVal(gps_lat,3) +")";
        gpsText.setText( locInfo);

    }

    private void loadData(){
        // The assignment inside the condition updates bLogined on every call, even when the method
        // returns early.
        if( !(bLogined = checkLoginStatus()) || bLoading )
            return;

        bLoading = true;

        // Coordinates are read right before posting so the request carries the latest position.
        getGpsInfo();

        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);

        //获得商家信息
        String host = this.getResources().getString(R.string.shop_service_host);
        String phone_user_shop_url = this.getResources().getString(R.string.phone_user_shop_url);
        String url = "http://"+ host + phone_user_shop_url;

        Log.d(tag, "url:"+url);
        HttpAsyn phone_client_asyn = new HttpAsyn(this.db_handler);
        // The trailing arguments alternate a parameter name and its value.
        phone_client_asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
            public void dealWithData(JSONObject result) {
                // Cleared before parsing, so a refresh pressed during parsing can start another
                // request.
                bLoading = false;
                getShopList(result);
            }
        }, "udid",this.ibg_udid,"gps_lng",this.gps_lng,"gps_lat",this.gps_lat,"max_len",1000);

    }

    /**
     * A null response or ret false shows the failure view, with the server's msg when there is
     * one. Otherwise a new adapter wraps shopItemInfoList and the list's listeners are attached.
     */
    void updateUI(){
        try{
            if(this.retJson == null || !this.retJson.getBoolean("ret")){

                String msg = this.retJson!=null? "原因：" + this.retJson.getString("msg"):"";
                
                loadResultView.setVisibility(View.VISIBLE);
                retText.setText(this.getResources().getString(R.string.loading_failed)+msg);

            }else{
                shopItemAdapter = new ShopItemAdapter(this,shopItemInfoList);
                listView.setAdapter(shopItemAdapter);
                listView.setOnItemClickListener(this);
                listView.setOnScrollListener(this);
            }
            loading.setVisibility(View.GONE);
        }
        catch(Exception e){
            Log.d(tag, ""+e.getLocalizedMessage());
        }
    }

    /**
     * Called from the request callback with each response. A null or failed response still posts
     * updateUI, so the failure view appears. A JSON error while parsing the list skips the post.
     */
    void getShopList(JSONObject obj ){

        retJson = obj;

        Log.d(tag, "into getShopList");
        listView = this.getListView();
        
        try{

            if(obj!=null && obj.getBoolean("ret"))
            {
                JSONArray jarr = obj.getJSONArray("list");
                shopItemInfoList = new ArrayList<ShopItemInfo>();
                for(int i=0; i < jarr.length(); ++i){
                    JSONObject tmp = jarr.getJSONObject(i);
                    ShopItemInfo info = new ShopItemInfo();

                    // distance, shop_id, img_id, name, shop_notice and phone are read with
                    // throwing getters, so a missing one aborts the whole list.
                    info.setDistance( MyFormat.getFriendlyDistance(tmp.getInt("distance")));
                    info.setShopId(""+tmp.get("shop_id"));
                    info.setInfo("");
                    String img_id = tmp.getString("img_id");
                    // Set before each getBitmapFromImgid call.
                    bNotLoadFromNetWork = true;
                    Drawable bmp = null;
                    // An img_id of "0" means no logo and uses the bundled shop_g drawable. Any
                    // other id wraps whatever getBitmapFromImgid returns and registers a callback
                    // that swaps in the loaded bitmap later.
                    // Held until the placeholder is set: LoadImageCallback's logo comes after it.
                    synchronized(info){
                        if(img_id!=null && !img_id.equals("0")){
                            bmp = new BitmapDrawable(
                                getBitmapFromImgid(img_id, new LoadImageCallback(info)));
                        }
                        else{
                            bmp = this.getResources().getDrawable(R.drawable.shop_g);

                        }
                        info.setLogo(bmp);
                    }

                    info.setName(tmp.getString("name"));
                    info.setNotice(tmp.getString("shop_notice"));
                    info.setImgId(img_id);
                    info.setPhone(tmp.getString("phone"));
                    try{
                        // Optional fields share one try: when address is missing, collect is left
                        // unset as well.
                        info.setAddress(tmp.getString("address"));
                        info.setBCollect(tmp.getBoolean("collect"));
                    }catch(Exception e){
                    }

                    shopItemInfoList.add(info);
                }
            }
            updateUiHandler.post(mUpdateResults);

        }catch(Exception e){
            Log.d(tag, e.getMessage());
        }

    }

    /**
     * Holds one item and replaces its logo when the image arrives; a null bitmap is ignored.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback{
        ShopItemInfo info = null;
        public LoadImageCallback(ShopItemInfo info){
            this.info = info;
        }
        
        @Override
        public void loadedImage(Bitmap bm) {
            if(bm != null && info != null){
                Drawable bmp = new BitmapDrawable(bm);
                // Takes the same lock as getShopList, so this logo cannot be overwritten by the
                // placeholder.
                synchronized(info){
                    info.setLogo(bmp);
                }
                updateUiHandler.post(new Runnable(){
                    public void run(){
                        // The adapter is null until the first updateUI. The logo is already stored
                        // on the item, so the adapter built later shows it.
                        if(shopItemAdapter!=null)
                            shopItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
    

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Time of the last back press that showed the exit tip.
     */
    private long exitTime = 0;
    public boolean exitApp() {
        boolean flag = false;
        // With a window of 2000 ms, for example, presses at 0 and 1500 ms finish the activity,
        // while presses at 0 and 2500 ms show the tip twice.
        if ((System.currentTimeMillis() - exitTime) > getResources().getInteger(R.integer.back_press_time)) {
            Toast.makeText(this, getResources().getString(
                            R.string.back_press_tips),
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            flag = true;
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // exitApp has already called finish when it returns true; the default back handling then
        // runs as well.
        if (exitApp())
            super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent2 = new Intent(this,ShopServiceActivity.class);
        // position indexes the list the adapter was built from; the extra keys, including
        // distiance, are used as they stand.
        ShopItemInfo info = shopItemInfoList.get(position);
        intent2.putExtra("shop_id",info.getShopId());
        intent2.putExtra("shop_name",info.getName());
        intent2.putExtra("distiance",info.getDistance());
        intent2.putExtra("img_id",info.getImgId());
        intent2.putExtra("shop_notice",info.getNotice());
        intent2.putExtra("shop_phone",info.getPhone());
        intent2.putExtra("shop_address",info.getAddress());
        startActivity(intent2);
    }
}
