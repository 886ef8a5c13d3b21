/*
 * Shows the logged-in user's order history as a list that grows one page at a time. getOrderList()
 * sends the user id, a paging cursor (min_id) and a page length to the order service. Its callback
 * stores the reply in retJson and posts mUpdateResults to the main thread, which parses the new
 * rows into shopOrderInfoList, rebuilds the adapter and keeps the scroll position. min_id is both
 * the cursor and the end-of-list marker, and bLoading allows one request at a time. Scrolling to
 * the bottom, the refresh controls, a login change seen in onResume and an order-notice broadcast
 * all start this same path; some of them reset the cursor first to reload from the top.
 */
package selnotia.zu.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    public String tag= "ShopOrderActivity-TAG";
    Intent intent = null;
    /**
     * Index of the last tapped row, kept so onActivityResult can update that same row when the
     * detail screen returns.
     */
    int position = 0;

    ListView listView = null;
    
    private List<ShopOrderInfo> shopOrderInfoList = null;
    private ShopOrderInfoAdapter shopOrderInfoAdapter = null;

    LinearLayout loading=null;
    TextView loadText=null;

    View loadResultView = null;
    TextView retText=null;
    View refreshView = null;

    View loadingMoreView = null;

    JSONObject retJson = null;

    /**
     * Set when a request is sent and cleared in mUpdateResults; while set, getOrderList returns at
     * once, so the repeated onScroll calls at the list bottom start only one request.
     */
    boolean bLoading= false;

    /**
     * Read from the "user_start" extra; it only decides whether the title-area back button is
     * shown.
     */
    boolean bUserStart = false;
 
    /**
     * Login state from the last check; onResume compares it with a fresh check to see a login or
     * logout that happened while this screen was hidden.
     */
    boolean bLogined = false;
  
    // -1: nothing loaded yet, -2: no more pages
    int min_id = -1;
    /**
     * Rows asked for per request; a reply shorter than this marks the last page.
     */
    int page_len = 20;
    /**
     * List size taken just before a request; updateUI uses it to keep the user's place after the
     * adapter is rebuilt, and to tell a failed first load (show an error) from a failed later page
     * (stop paging).
     */
    int last_item_cnt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_order_list);

        intent = getIntent();
        bUserStart= intent.getBooleanExtra("user_start", false);

        // Widgets must be looked up before getOrderList, which toggles loading, loadResultView and
        // loadingMoreView; initTitleArea reads bUserStart, so it runs after the extra is read.
        initWidget();
        initTitleArea();

        getOrderList();

        // The order-notice broadcast triggers a full reload through MyBroadcastReceiver; the
        // receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.shop-client-order-notice");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Drops the list, the adapter and the cursor so the next getOrderList asks for the first page
     * again; the ListView keeps its old adapter until updateUI sets a new one.
     */
    void reInitPos() {
        shopOrderInfoAdapter = null;
        shopOrderInfoList= null;

        min_id = -1;
        last_item_cnt = 0;
    }

    public void onResume() {
        Log.d(tag, "into onResume");
        super.onResume();

        boolean bTmpLogined= checkLoginStatus();
        // Logged out with rows on screen: the rows are cleared in place instead of reloaded,
        // because getOrderList returns early without a login.
        if (shopOrderInfoList != null && shopOrderInfoAdapter != null
              && bTmpLogined == false) {
            shopOrderInfoList.clear();
            shopOrderInfoAdapter.notifyDataSetChanged();
            bLogined= bTmpLogined;
        } else {
            // Any other login change, such as a first login, reloads from the first page;
            // getOrderList updates bLogined itself.
            if (bLogined != bTmpLogined) {
                reInitPos();

                getOrderList();
            }
        }
    }

    /**
     * On the order-notice action, discards all loaded pages and fetches again from the first page.
     */
    class MyBroadcastReceiver extends BroadcastReceiver{
        
         private static final String ACTION ="android.intent.action.shop-client-order-notice";
        
         public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(ACTION)) {

                reInitPos();
                getOrderList();
            }
        }
    }
    MyBroadcastReceiver receiver = new MyBroadcastReceiver();    

    void initWidget() {
        listView=(ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        loading = (LinearLayout)findViewById(R.id.loading);
        
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
       
        // Retry button for a failed load; it does not reset the cursor, so the same page is asked
        // for again.
        refreshView.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                getOrderList();
            }
        });
        
        loadingMoreView = findViewById(R.id.loading_more);
    }
    
    void initTitleArea() {
        View titleAreaView = findViewById(R.id.title_area);
        if (titleAreaView != null) {
            titleAreaView.setVisibility(View.VISIBLE);
        }

        Button retBtn = (Button)findViewById(R.id.ret_btn);
         TextView titleText = (TextView)findViewById(R.id.inner_title);

        if (titleText != null) {
            titleText.setText("我的订单 | 我所有的历史订单");
        }
        if (retBtn != null) {
            retBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {
                    MyOrderActivity.this.finish();
                }
            });

            // The back button is only shown when another screen opened this one with user_start,
            // as MyOrderInfoActivity does.
            if (bUserStart) {
                retBtn.setVisibility(View.VISIBLE);
            } else {
                retBtn.setVisibility(View.GONE);
            }
        }

        View refreshListView = findViewById(R.id.refresh_list);
        if (refreshListView != null) {
            refreshListView.setVisibility(View.VISIBLE);
            refreshListView.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {

                    // Unlike the retry button, this refresh first resets the cursor and reloads
                    // from the top.
                    reInitPos();

                    getOrderList();
                }
            });
        }
    }

    public void onScrollStateChanged (AbsListView view, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // True when the last row is visible. Example: 20 rows, first visible 14, 6 visible gives
        // 14+6 == 20, so the next page is requested. This fires again on every scroll step; the
        // end-of-list and bLoading guards in getOrderList drop the repeats.
        if (firstVisibleItem+visibleItemCount == totalItemCount
                && totalItemCount!=0) {

            getOrderList();
        }
    }

    private long exitTime = 0;
    /**
     * The first press shows a toast and records the time; a second press within back_press_time ms
     * calls finish(). Returns true only when finish() was called.
     */
    public boolean exitApp() {
        boolean ret= false;
        if((System.currentTimeMillis()-exitTime) > getResources().getInteger(R.integer.back_press_time)){
            Toast.makeText(this, getResources().getString(R.string.back_press_tips), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            ret= true;
        }
        return ret;
    }
 
    @Override
    public void onBackPressed(){
        if (exitApp()== true) {
            // The default back handling only runs after a confirmed second press.
            super.onBackPressed();
        }
    }

    /**
     * Created while the activity is built on the main thread, so posted work runs there no matter
     * which thread the HTTP callback uses.
     */
    final Handler updateUiHandler = new Handler();  

    final Runnable mUpdateResults= new Runnable() {  
        public void run() {  
            // The parse appends rows and moves min_id before updateUI builds the adapter from the
            // list. The indicators and bLoading are cleared only after both steps.
            getOrderList(retJson);
            updateUI();

            loadingMoreView.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            bLoading= false;
        }  
    };  

    /**
     * On success a new adapter covers the whole list, and the selection goes to row
     * last_item_cnt-1. For example, after a second page is added to 20 rows, row 19 (the last old
     * row) is selected, so the view does not jump back to the top. On failure with rows already
     * shown, a reply with ret=false sets min_id to -2 and paging stops, while a null reply leaves
     * the cursor so a later scroll tries again. With nothing loaded yet, the error text is shown,
     * with the server's msg when there is one.
     */
    void updateUI() {

        int pos = 0;
        try {
            if (retJson != null && retJson.getBoolean("ret")) {
                shopOrderInfoAdapter= new ShopOrderInfoAdapter(this, shopOrderInfoList);
                listView.setAdapter(shopOrderInfoAdapter);
                if (last_item_cnt > 0) {
                    pos = last_item_cnt -1;
                }

                if (shopOrderInfoList != null
                            && shopOrderInfoList.size() > 0) {
                    listView.setSelection(pos);
                }
            } else {
                if (last_item_cnt > 0) {
                    if (retJson != null 
                                && retJson.getBoolean("ret") == false) {
                        min_id= -2;
                    }
                } else {
                    String errMsg = "";
                    if (retJson != null) {
                        errMsg = "原因：" +retJson.getString("msg");
                    }
               
                    retText.setText(getResources().getString(R.string.loading_failed) + errMsg);
                    loadResultView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.d(tag, ""+ex.getLocalizedMessage());
        }
    }

    /**
     * The user counts as logged in only when the stored login_phone equals the stored ibg_udid.
     * This also sets the ibg_udid field that getOrderList sends as phone_uid, so the check must
     * run before each request. When logged out, the login prompt is shown and its button opens
     * UserLoginActivity.
     */
    boolean checkLoginStatus() {
        boolean ret = false;
        ibg_udid= db_handler.queryOnlyValue("ibg_udid"); 
        String login_phone = db_handler.queryOnlyValue("login_phone"); 
       
        View loginStatusView = findViewById(R.id.login_status);
        if (login_phone == null || 
                login_phone.equals(ibg_udid) == false) {
            if (loginStatusView != null) {
                loginStatusView.setVisibility(View.VISIBLE);
            }
            View loginBtn =  findViewById(R.id.login_btn);
            if (loginBtn != null) {
                loginBtn.setOnClickListener(new View.OnClickListener() {  
                         public void onClick(View view) {
                                Intent intent = new Intent(
                                    MyOrderActivity.this, UserLoginActivity.class);
                                MyOrderActivity.this.startActivity(intent);
                         }  
                 });  
            }
        } else {
            if (loginStatusView != null) {
                loginStatusView.setVisibility(View.GONE);
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Guards run in order: end of list, login, request in flight. The login check comes before
     * bLoading is set, so a logged-out call does not leave bLoading stuck at true.
     */
    void getOrderList () {
        if (min_id == -2) { //最后一页
            return;
        }

        bLogined= checkLoginStatus(); 
        if (bLogined == false) {
            return ;
        }

        if (bLoading) {
            return ;
        }

        bLoading= true;

        // An empty list means a first-page load with the full-screen spinner; otherwise the footer
        // spinner is shown under the existing rows.
        last_item_cnt = shopOrderInfoList == null ? 0 : shopOrderInfoList.size();
        if (last_item_cnt == 0) { //加载第一页数据
            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);
        } else { //渐进式加载更多数据
            loadingMoreView.setVisibility(View.VISIBLE);
        }

        String host = getResources().getString(R.string.shop_service_host);
        String funUrl = getResources().getString(R.string.phone_user_order_url);
        String url = "http://"+host+funUrl;
        Log.d(tag, "url:"+url);

        HttpAsyn asynLoadMem = new HttpAsyn(db_handler); 

        HttpAsynCallback cb = new HttpAsynCallback() {  
            public void dealWithData(JSONObject json){
           
                retJson = json;
                updateUiHandler.post(mUpdateResults);  
            }
        };  

        // min_id is sent as -1 for the first page and, after that, as the smallest order_id
        // received so far.
        asynLoadMem.getJsonByPostFunc(url, cb, "phone_uid", ibg_udid,
                        "min_id", min_id, "plen", page_len);
    }

    /**
     * Appends the reply's rows to shopOrderInfoList, creating the list if needed, and returns true
     * only on a fully parsed success. min_id becomes the smallest order_id seen so far. Example:
     * ids 120 down to 101 give 101. If a row fails to parse, the rows added before it stay in the
     * list and bLoading is cleared.
     */
    boolean  getOrderList (JSONObject json) {
        boolean ret = false;
        try {
            if (json != null && json.getBoolean("ret")) {
                JSONArray jarr = json.getJSONArray("list");

                if (shopOrderInfoList == null) {
                    shopOrderInfoList = new ArrayList<ShopOrderInfo>();
                }

                for (int i=0; i< jarr.length(); i++) {
                    JSONObject tmp=jarr.getJSONObject(i);
                    ShopOrderInfo shopOrderInfo= new ShopOrderInfo();
                    shopOrderInfo.setShopId(tmp.getString("shop_id"));
                    shopOrderInfo.setAddress(tmp.getString("address"));
                    shopOrderInfo.setShopName(tmp.getString("shop_name"));
                    shopOrderInfo.setUser(tmp.getString("user"));
                    shopOrderInfo.setPhone(tmp.getString("phone"));
                    shopOrderInfo.setMoney(""+tmp.get("money"));
                    shopOrderInfo.setReplyBack(tmp.getBoolean("reply_back"));
                    shopOrderInfo.setRefuseBack(tmp.getBoolean("refuse_back"));
                    shopOrderInfo.setSaveTime(tmp.getLong("save_time"));
                    
                    int order_id = tmp.getInt("order_id"); 
                    shopOrderInfo.setOrderId(""+order_id);

                    shopOrderInfoList.add(shopOrderInfo);

                    if (min_id == -1 || min_id > order_id) {
                        min_id= order_id;
                    }
                }

                // With page_len 20, a reply of 7 rows (or an empty first page) sets -2, so later
                // calls to getOrderList return at once.
                if (jarr.length() < page_len) {
                    min_id= -2; //最后一页
                }

                ret= true;
            }
        } catch (Exception ex) {
            bLoading= false;
            ex.printStackTrace();
        }

        return ret;
    }

    @Override 
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, MyOrderInfoActivity.class); 
        // Saved for onActivityResult; request code 0 is matched there.
        this.position = position;

        ShopOrderInfo orderInfo= shopOrderInfoList.get(position);
        intent.putExtra("order_id", orderInfo.getOrderId()); 
       
        startActivityForResult(intent, 0); 
    } 

    /**
     * The detail screen sets result data only for an order it shows as handled. The row at the
     * saved position then gets the new reply and refuse flags in place, with no refetch.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        Log.d(tag, "onActivityResult - intent:" + data);

        if(data != null) {  
            Log.d("dbg", "onActivityResult: req:"+ requestCode + 
                    " ret:"+ resultCode + " intent:"+ data);

            switch(requestCode) {  

                case 0:
                   boolean reply=  data.getBooleanExtra("reply", false);
                   boolean refuse=  data.getBooleanExtra("refuse", false);
                    
                   if (reply) {
                        //刷新状态显示
                        ShopOrderInfo orderInfo = shopOrderInfoList.get(position);
                        orderInfo.setReplyBack(reply);
                        orderInfo.setRefuseBack(refuse);
                        shopOrderInfoAdapter.notifyDataSetChanged();
                   }

                   break;
            } 
        } 
    }  
}
