/*
 * Collects a contact name, phone and address, checks their format, and posts them with the device
 * coordinates to the shop service as a new delivery address. The stored name and phone fill the
 * form at start, and the address starts empty. HttpAsyn's callback stores the reply in retJson and
 * posts mUpdateResults to the UI thread. There dealWithRetData either saves the fields under
 * p-user keys and finishes with result code 0, or shows the failure reason. bLoading blocks a
 * second request while one is pending, and cancel finishes with result code 1.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.PhoneUserFormat;

import org.json.JSONObject;

public class UserAddrInfoActivity extends SelnotiaBaseActivity {

	protected TextView userNameText;
	protected TextView userPhoneText;
	protected TextView userAddressText;
	
	protected String userName;
	protected String userPhone;
	protected String userAddress;	

	protected SelnotiaDb selnotiaDb=null;
	protected Intent intent=null;	
	
	/**
	 * Both default to 0.0. onCreate replaces them with the application's gps_lng and gps_lat
	 * values, which are sent with the address.
	 */
	double gps_lng=0.0;
	double gps_lat=0.0;	
	SelnotiaApplication app=null;	
	
	LinearLayout loading=null;
	TextView loadText=null;	
	View loadResultView=null;
	TextView retText=null;
	
	View refreshView=null;	
	/**
	 * True while a request is pending. It is cleared only after dealWithRetData has run on the UI
	 * thread.
	 */
	boolean bLoading=false;
	JSONObject retJson=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        setContentView(R.layout.user_addr_info);
        app= (SelnotiaApplication)getApplication();
        if( app!=null){
        	gps_lng= (Double) app.get("gps_lng");
        	gps_lat= (Double) app.get("gps_lat");
        }	        
        
        selnotiaDb = new SelnotiaDb(this);	

		intent = this.getIntent();			        
		initWidget();
		getUserInfoOldValue();

        this.bindButtonListener();
	}
	
	void initWidget(){
		userNameText = (TextView)findViewById(R.id.chenghu);
		userPhoneText= (TextView)findViewById(R.id.phone);
		userAddressText= (TextView)findViewById(R.id.address);	

		loading = (LinearLayout)findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		loadText=(TextView)findViewById(R.id.loadText);
		loadResultView=findViewById(R.id.load_result);
		loadResultView.setVisibility(View.GONE);		
		retText=(TextView)findViewById(R.id.ret_info);

		refreshView=findViewById(R.id.refresh);
		// The refresh view resubmits through the same path as the save button.
		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				modUserAddressInfo();	
			}});		

		
	}
	
	/**
	 * Fills name and phone from the stored user-name and user-phone values, turning null into an
	 * empty string. The address field always starts blank.
	 */
	void getUserInfoOldValue(){
		userName=selnotiaDb.queryOnlyValue("user-name");
		userPhone=selnotiaDb.queryOnlyValue("user-phone");
		userAddress=selnotiaDb.queryOnlyValue("user-address");
		userAddress="";

		userName=userName==null?"":userName;
		userPhone=userPhone==null?"":userPhone;
		
		userNameText.setText(userName);
		userPhoneText.setText(userPhone);
		userAddressText.setText("");		
	}
	void bindButtonListener(){
		Button setBtn = (Button)findViewById(R.id.mod);
		Button cancelBtn = (Button)findViewById(R.id.cancel);  
		 
		
		setBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				modUserAddressInfo();
			}});
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.putExtra("edit",false);
				// Result code 1 with edit=false tells the caller nothing was saved. Success uses
				// code 0 with edit=true.
				UserAddrInfoActivity.this.setResult(1,i);
				finish();
			}});
		
		
	}	
	
	/**
	 * Reads the fields back into the member strings used by the request and by dealWithRetData.
	 * The checks run in the order name, phone, address, and only the first failure is toasted.
	 * Only the phone is trimmed. A name needs at least 2 characters and an address at least 3, so
	 * "Li" passes as a name but "Rd" fails as an address.
	 */
	boolean checkUserAddressInfo(){
		boolean bret=false;	
		userName = userNameText.getText().toString();
		userPhone= userPhoneText.getText().toString();
		userPhone= userPhone!=null?userPhone.trim():userPhone;
		userAddress = userAddressText.getText().toString();
		
				
		if(userName!=null && userName.length() >=2){
			if(userPhone!=null && PhoneUserFormat.checkPhone(userPhone)){
				if(userAddress!=null && userAddress.length() >=3){
					bret=true;
				}else{
					Toast.makeText(this, "错误的地址信息", Toast.LENGTH_SHORT).show();	
				}
			}else{
				Toast.makeText(this, "错误的电话号码", Toast.LENGTH_SHORT).show();
					
			}
			
		}else{
			Toast.makeText(this, "错误的称呼", Toast.LENGTH_SHORT).show();				

		}
		return(bret);		
	}
	
	// Posts the async result back to the UI thread
	final Handler updateUiHandler = new Handler();
    /**
     * bLoading is cleared after the reply is handled, so a new submit is accepted only once the UI
     * thread has processed the previous reply.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            dealWithRetData(); 
            bLoading=false;
        }

    };
	
	void dealWithRetData(){
		try{	
			// On success the entered values and the returned addr_id are saved under p-user keys
			// before finishing. A reply without addr_id throws, which skips the finish and leaves
			// the loading view visible.
			if(retJson!=null && retJson.getBoolean("ret")){
				selnotiaDb.forceSaveKeyValue("p-user-name", userName, "");
				selnotiaDb.forceSaveKeyValue("p-user-phone", userPhone, "");
				selnotiaDb.forceSaveKeyValue("p-user-address", userAddress, "");
				
				selnotiaDb.forceSaveKeyValue("p-user-addrid",retJson.getString("addr_id"), "");
				
				
				Toast.makeText(UserAddrInfoActivity.this, "新增收货人地址成功", Toast.LENGTH_SHORT).show();								
				
		        Intent i=new Intent();
		        i.putExtra("edit",true);
		        UserAddrInfoActivity.this.setResult(0,i);
		        UserAddrInfoActivity.this.finish();				
				
			}else{
				// A null reply shows the failure text with no reason. A reply missing msg throws
				// before the error panel is shown.
				String s=retJson!=null?("原因："+retJson.getString("msg")):""; 	
				retText.setText("保存收货人地址信息失败！"+s);
				loadResultView.setVisibility(View.VISIBLE);						
				
			}	
			loading.setVisibility(View.GONE);
		}catch(Exception ex){
			Log.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}		
	}

	boolean modUserAddressInfo(){
		boolean bret=false;	
				
		// Validation is evaluated before the bLoading check. A tap while a request is pending
		// therefore still re-reads the fields and may show a toast, but sends nothing.
		if(!checkUserAddressInfo() || bLoading){
			return(bret);
		}
	
		bLoading=true;
		loading.setVisibility(View.VISIBLE);
		
		String host=getResources().getString(R.string.shop_service_host);
		String  path = getResources().getString(R.string.save_user_addr_url);
		String url = "http://"+host+"/"+path;
						
        // The arguments after the callback are given as name, value pairs, with the coordinates
        // passed as doubles.
        HttpAsyn asyn = new HttpAsyn(db_handler);
        asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
			@Override
			public void dealWithData(JSONObject json) {
				// The callback only stores the reply and defers handling to the UI thread, because
				// dealWithRetData updates views.
				retJson=json;
				updateUiHandler.post(mUpdateResults);
			}	
        	
        },
        "phone_uid",ibg_udid,
        "name",userName,
        "phone",userPhone,
        "address",userAddress,
        "gps_lat",gps_lat,
        "gps_lng",gps_lng
      		    
        );
		// true means only that the request was started, not that the address was saved.
		bret=true;
		
		return(bret);
	}	
	
	
	
}
