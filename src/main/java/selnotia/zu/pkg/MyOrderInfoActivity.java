/*
 * Shows the details of one order, using the order_id passed in by the list screen. getOrderInfo
 * posts that id to the order-info service. Its callback stores the reply in json and posts
 * mUpdateResults, which calls dealWiteRetJson on the main thread to fill the text fields, the
 * status label and the list of ordered services. When the order is handled, setReplyWidget puts
 * reply and refuse into this activity's result so the list screen can update its row. The buttons
 * open the full order list, the shop's page or its service page, or call the shop, using the shop
 * fields filled in from the reply.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderInfoActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener{
    public String tag= "OrderInfoActivity-TAG";
    Intent intent = null;

    String order_id= null;
    ListView listView = null;
    View replyTimeArea = null;
    View moreOrderView = null;
    View takePhoneView = null;
    
    private List<ServiceSimpleInfo> serviceSimpleInfoList = null;
    private ServiceSimpleInfoAdapter serviceSimpleInfoAdapter= null;

    String user, phone, address, money;
    TextView userText=null;
    TextView moneyText=null;
    TextView orderTimeText=null;//用户下单时间
    TextView orderIdText=null;//订单ID
    TextView replyTimeText=null;//店铺回复的时间
    TextView statusText=null;
    TextView shopNameText=null;
    TextView shopPhoneText=null;

    String shop_id, shop_name;
    String key_words, shop_phone;
    
    LinearLayout loading=null;
    TextView loadText=null;

    View loadResultView = null;
    TextView retText=null;
    ImageView refreshView = null;

    /**
     * Opens the order list with user_start set, so that screen shows its back button, and closes
     * this one. It is shared by more_order and my_order_btn.
     */
    View.OnClickListener moreOrderListener = new View.OnClickListener(){
         public void onClick(View view)
         {
            Intent intent = new Intent(MyOrderInfoActivity.this, MyOrderActivity.class);
            intent.putExtra("user_start", true);
            startActivity(intent);
            MyOrderInfoActivity.this.finish();
         }
    };

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which needs the
     * CALL_PHONE permission. It is shared by the take_phone view and the phone text.
     */
    View.OnClickListener  clkPhoneListener= new View.OnClickListener(){
        public void onClick(View view)
        {
            Uri uri = Uri.parse("tel:"+ shop_phone);   
            Intent intent = new Intent(Intent.ACTION_CALL, uri);   
            startActivity(intent); 
        }
   };

    final Handler updateUiHandler = new Handler();  

    /**
     * Clears bLoading only after the UI is filled, so the retry button can start a new request
     * only after that.
     */
    final Runnable mUpdateResults= new Runnable() {  
        public void run() {  
            dealWiteRetJson();
            bLoading= false;
        }  
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.user_order_info);

        intent = getIntent();
        // Read before initWidget and initTitleArea, because both put the id in a title.
        order_id= intent.getStringExtra("order_id");

        initWidget();
        initTitleArea();

        bindBtnListener();
        getOrderInfo();
    }
    
    void initWidget(){
        listView=(ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        orderTimeText = (TextView)findViewById(R.id.order_time);
        replyTimeText = (TextView)findViewById(R.id.reply_time);

        replyTimeArea = findViewById(R.id.reply_time_area);
        // Hidden until a reply has a nonzero reply_time.
        replyTimeArea.setVisibility(View.GONE);
        
        userText = (TextView)findViewById(R.id.user);
        moneyText = (TextView)findViewById(R.id.money);
        statusText = (TextView)findViewById(R.id.status);
        shopNameText = (TextView)findViewById(R.id.shop_name);
        shopPhoneText = (TextView)findViewById(R.id.shop_phone);
 
        moreOrderView = findViewById(R.id.more_order);
        moreOrderView.setOnClickListener(moreOrderListener);

        takePhoneView = findViewById(R.id.take_phone);
        takePhoneView.setOnClickListener(clkPhoneListener);
        shopPhoneText.setOnClickListener(clkPhoneListener);
        
        loading = (LinearLayout)findViewById(R.id.loading);

        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = (ImageView)findViewById(R.id.refresh);
        // Retry after a failed load; getOrderInfo ignores taps while a request is in flight.
        refreshView.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                getOrderInfo();
            }
        });

        setTitle("查看该次订单(订单ID："+order_id+")");        
    }
    
    void initTitleArea() {
        View titleAreaView = findViewById(R.id.title_area);
        if (titleAreaView != null) {
            titleAreaView.setVisibility(View.VISIBLE);
        }

        Button retBtn = (Button)findViewById(R.id.ret_btn);
        TextView titleText = (TextView)findViewById(R.id.inner_title);

        if (titleText != null) {
            titleText.setText("查看该次订单  | 订单ID:"+order_id);
        }
        if (retBtn != null) {
            retBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {
                    MyOrderInfoActivity.this.finish();
                }
            });
        }
    }
    
    /**
     * The buy and shop-name handlers read shop_id and key_words when tapped, so they use the
     * values from the latest reply; each one closes this screen after starting the next.
     */
    void bindBtnListener() {
        Button im = (Button)findViewById(R.id.im);

        Button buyBtn = (Button)findViewById(R.id.buy);
        Button myorderBtn = (Button)findViewById(R.id.my_order_btn);
        myorderBtn.setOnClickListener(moreOrderListener);

        buyBtn.setOnClickListener(new View.OnClickListener(){
             public void onClick(View view)
             {
                Intent intent = new Intent(MyOrderInfoActivity.this, ShopServiceActivity.class);
                intent.putExtra("shop_id",shop_id);
                intent.putExtra("keywords",key_words);
                startActivity(intent);
                MyOrderInfoActivity.this.finish();
             }
        });

        if (shopNameText != null) {
            shopNameText.setOnClickListener(new View.OnClickListener(){
                 public void onClick(View view)
                 {
                    Intent intent = new Intent(MyOrderInfoActivity.this, ShopInfoActivity.class);
                    intent.putExtra("shop_id",shop_id);
                    startActivity(intent); 
                    MyOrderInfoActivity.this.finish();
                 }
            });
        }
    }

    boolean reply, refuse;
    long reply_time;
    long save_time;
    
    /**
     * reply false shows the unprocessed label in green. reply true shows accepted, or refused in
     * red when refuse is also true. Only the handled case adds reply and refuse to the activity's
     * own launch intent and sets RESULT_OK, which MyOrderActivity.onActivityResult reads. Example:
     * reply=true and refuse=true give the red refused label and result extras reply=true,
     * refuse=true.
     */
    void setReplyWidget(boolean reply, boolean refuse) {
        if (reply) {
            String replyInfo = "[已接受]";
            if (refuse) {
                replyInfo = "[已拒绝]";
            }
            statusText.setText(replyInfo);
            if (refuse) {
                statusText.setTextColor(Color.RED);
            }

            this.refuse= refuse;
            this.reply= reply;

            intent.putExtra("reply", true);
            intent.putExtra("refuse", refuse);
            setResult(RESULT_OK, intent);
        } else  {
            statusText.setText("[未处理]");
            statusText.setTextColor(0xff0a9d3b);
        }
    }

    JSONObject json = null;
    /**
     * Each step of the reply must parse, or the outer catch hides the spinner and shows a generic
     * failure without the server's msg; fields set before the error stay as they are.
     */
    void dealWiteRetJson() {
        try {
            if (json != null && json.getBoolean("ret")) {
                userText.setText(json.getString("user")+","+json.getString("phone")+","+json.getString("address"));

                // shop_id, keywords and shop_phone are optional: if any is missing, it is logged
                // and the rest of the order still shows.
                try {
                    shop_id = json.getString("shop_id");
                    key_words = json.getString("keywords");
                    shop_phone = json.getString("shop_phone");
                } catch (Exception ee) {
                    Log.d(tag, "" + ((ee==null)?"null":ee.getLocalizedMessage()));
                }

                moneyText.setText("￥"+ json.getString("money"));

                refuse= json.getBoolean("refuse");
                reply= json.getBoolean("reply");
                shop_name= json.getString("shop_name");
                save_time= json.getLong("save_time");
                reply_time= json.getLong("reply_time");

                // Times are multiplied by 1000 before formatting, so the reply gives them in
                // seconds.
                orderTimeText.setText(TimeTool.getSimpleTimeStr(save_time*1000));
                // A reply_time of 0 means the shop has not answered, and the reply-time area stays
                // hidden.
                if (reply_time != 0) {
                    replyTimeText.setText(TimeTool.getSimpleTimeStr(reply_time*1000));
                    replyTimeArea.setVisibility(View.VISIBLE);
                }

                // Underlined to mark them as tappable; both have click listeners.
                shopNameText.setText(Html.fromHtml("<u>"+shop_name+"</u>"));
                shopPhoneText.setText(Html.fromHtml("<u>"+shop_phone+"</u>"));
                
                setReplyWidget(reply, refuse); 

                JSONArray jarr = json.getJSONArray("list");
                // Each load builds a new list and adapter, so a retry replaces the rows instead of
                // appending.
                serviceSimpleInfoList = new ArrayList<ServiceSimpleInfo>();
                
                for(int i=0;i< jarr.length();i++) {
                    JSONObject tmp=jarr.getJSONObject(i);
                    ServiceSimpleInfo serviceSimpleInfo= new ServiceSimpleInfo();
                    serviceSimpleInfo.setName(tmp.getString("name"));
                    serviceSimpleInfo.setPrice(tmp.getString("price"));
                    serviceSimpleInfo.setUnit(tmp.getString("unit"));
                    serviceSimpleInfo.setNumber(""+tmp.get("number"));
                    serviceSimpleInfo.setServiceId(tmp.getString("service_id"));
                                        
                    serviceSimpleInfoList.add(serviceSimpleInfo);
                }
                
                serviceSimpleInfoAdapter = new ServiceSimpleInfoAdapter(this, serviceSimpleInfoList);
                listView.setAdapter(serviceSimpleInfoAdapter);

            } else {
                loadResultView.setVisibility(View.VISIBLE);
                String errMsg = "";

                if (json != null) {
                    errMsg = "原因：" +json.getString("msg");
                }
                retText.setText(getResources().getString(R.string.loading_failed) + errMsg);
                loadResultView.setVisibility(View.VISIBLE);
            }

            loading.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.d(tag, ""+ ((ex==null)?"null":ex.getLocalizedMessage()));
            loading.setVisibility(View.GONE);
            retText.setText(getResources().getString(R.string.loading_failed));
            loadResultView.setVisibility(View.VISIBLE);
        }
    }

    boolean bLoading= false;

    /**
     * Only one request at a time; the spinner is shown and any earlier error panel is hidden until
     * dealWiteRetJson runs.
     */
    void getOrderInfo() {
        if (bLoading) {
            return ;
        }

        bLoading= true;

        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);

        String host = getResources().getString(R.string.shop_service_host);
        String funUrl = getResources().getString(R.string.phone_user_order_info_url);
        String url = "http://"+host+funUrl;
        Log.d(tag, "url:"+url);

        HttpAsyn asynLoadMem = new HttpAsyn(db_handler); 

        HttpAsynCallback cb = new HttpAsynCallback() {  
            public void dealWithData(JSONObject json){
                MyOrderInfoActivity.this.json = json;
                updateUiHandler.post(mUpdateResults);  
            }
        };  

        asynLoadMem.getJsonByPostFunc(url, cb, "order_id", order_id);
    }

    @Override 
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    } 
}
