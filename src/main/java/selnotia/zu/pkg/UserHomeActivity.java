/*
 * Shows the account home: the receiver's name, phone and address (p-user-* keys) and the account's
 * name and phone (user-* keys), read from the local SelnotiaDb store. Links open the profile
 * editor, account switch, address manager and shop, order and message screens, and a logout link
 * clears the stored account. The labels are reloaded in onCreate, on every resume and after each
 * launched screen returns a result, so changes made elsewhere show up. Each resume also checks the
 * stored login again and shows the register/login dialog when it fails.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;

public class UserHomeActivity extends SelnotiaBaseActivity {
	
	protected TextView userNameText;
	protected TextView userPhoneText;
	protected TextView userAddressText;
	
	protected TextView nameText;
	protected TextView phoneText;
	
	protected TextView modInfoText;
	protected TextView changeAcText;
	protected TextView logoutText; 
	protected TextView manageRevcListText;
	
	protected Button myShopBtn;
	protected Button myOrderBtn;
	protected Button msgShopBtn;
	
	protected String name;
	protected String phone;
	protected String userName;
	protected String userPhone;
	protected String userAddress;
	
	
	protected SelnotiaDb selnotiaDb = null;
	
	protected Intent intent = null;
	
	double gps_lng = 0,gps_lat = 0;
	
	SelnotiaApplication app = null;
	
	boolean bLoading = false;
	
	/**
	 * Set only at the end of initWidget; getUserInfoOldValue skips its work until then, because it
	 * writes into the text views.
	 */
	boolean bInitWidget = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_home);
		
		selnotiaDb = new SelnotiaDb(this);
		intent = getIntent();

		// This order matters because getUserInfoOldValue and bindButtonListener both use the views
		// that initWidget looks up.
		initWidget();
		getUserInfoOldValue();
		bindButtonListener();
	}
	
	void initWidget(){
		userNameText = (TextView)findViewById(R.id.user_name);
		userPhoneText = (TextView)findViewById(R.id.user_phone);
		userAddressText = (TextView)findViewById(R.id.user_address);
		
		nameText = (TextView)findViewById(R.id.name);
		phoneText = (TextView)findViewById(R.id.phone);
		
		modInfoText = (TextView)findViewById(R.id.mod_user_info);
		changeAcText = (TextView)findViewById(R.id.change_account);
		logoutText = (TextView)findViewById(R.id.logout);
		
		manageRevcListText = (TextView)findViewById(R.id.manage_recv_list);
		
		myShopBtn =  (Button)findViewById(R.id.my_shop);
		myOrderBtn =  (Button)findViewById(R.id.my_order);
		msgShopBtn = (Button)findViewById(R.id.msg_shop);
		
		bInitWidget = true;
	}
	
	
	/**
	 * A missing key becomes an empty string, so the labels are cleared rather than keeping stale
	 * text.
	 */
	void getUserInfoOldValue() {
		if(bInitWidget) {
			userName = selnotiaDb.queryOnlyValue("p-user-name");
			userPhone = selnotiaDb.queryOnlyValue("p-user-phone");
			userAddress = selnotiaDb.queryOnlyValue("p-user-address");
			
			userName = userName == null? "" : userName;
			userPhone = userPhone == null? "" : userPhone;
			userAddress = userAddress == null? "" : userAddress;
			
			userNameText.setText(userName);
			userPhoneText.setText(userPhone);
			userAddressText.setText(userAddress);
			
			name = selnotiaDb.queryOnlyValue("user-name");
			phone = selnotiaDb.queryOnlyValue("user-phone");
			
			name = name == null? "" : name;
			phone = phone == null? "" : phone;
			
			nameText.setText(name);
			phoneText.setText(phone);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Values are refreshed before the login check, so the dialog appears on every resume while
		// the check fails.
		getUserInfoOldValue();
	
		checkLogin();
	}
	
	void bindButtonListener(){
		modInfoText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				Intent i = new Intent(UserHomeActivity.this,UserInfoActivity.class);
				
				startActivityForResult(i, 3);
			}
		});
		
		changeAcText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				Intent i = new Intent(UserHomeActivity.this,UserLoginActivity.class);				
				// Request code 0. As with codes 1 to 3, only a result that carries data leads to a
				// refresh in onActivityResult.
				startActivityForResult(i, 0);
			}
		});
		
		logoutText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UserHomeActivity.this)
				.setTitle("确定退出登录")
				.setMessage("退出登录后，你的个人信息将在手机中清除。\n重新登录帐号后，可以云同步这些数据")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The login, profile, receiver and session keys are all deleted before the
						// inherited getIbgUdid is called and the screen closes.
						selnotiaDb.deleteRecord("login_phone");						
						
						selnotiaDb.deleteRecord("user-name");
						selnotiaDb.deleteRecord("user-phone");
						selnotiaDb.deleteRecord("user-address");
						
						selnotiaDb.deleteRecord("p-user-name");
						selnotiaDb.deleteRecord("p-user-phone");
						selnotiaDb.deleteRecord("p-user-address");
						
						selnotiaDb.deleteRecord("session_id");
						selnotiaDb.deleteRecord("ibg_udid");
						
						getIbgUdid();						
						
						UserHomeActivity.this.finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
			}
		});
		
		manageRevcListText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 直接管理联系人
				Intent i = new Intent(UserHomeActivity.this,UserAddrListActivity.class);
				// The address list always returns select=true, so this result carries data and the
				// labels are refreshed.
				startActivityForResult(i,2);
			}
		});
		
		myShopBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this,UserShopActivity.class);
				
			    // These three screens get the user_start extra and are not started for a result;
			    // their changes appear through onResume.
			    i.putExtra("user_start", true);
				startActivity(i);
			}
		});
		
		
		myOrderBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this,MyOrderActivity.class);
				
				i.putExtra("user_start", true);				
				startActivity(i);
			}
		});
		
		msgShopBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserHomeActivity.this,MsgShopActivity.class);
								
				i.putExtra("user_start", true);				
				startActivity(i);
			}
		});
	}
	
	/**
	 * Applies the same rule as the address list: the dialog shows when no login_phone is stored,
	 * or when ibg_udid exists and differs from it. The inherited ibg_udid field is refreshed as a
	 * side effect.
	 */
	void checkLogin() {
		ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
	
		String login_phone = selnotiaDb.queryOnlyValue("login_phone");
	
		// 如果没有登录，那么转向登录页面
		// 如果帐号为空，或登录帐号与注册帐号不同，则提示
		if( login_phone == null
		    || ibg_udid != null && !login_phone.equals(ibg_udid) ) {
			new AlertDialog.Builder(UserHomeActivity.this)
			.setTitle("您未登录帐户")
			.setMessage("1、您已经注册周百通，请登录。\n2、未注册帐户，请花1分钟即可完成注册。\n\n周百通，周边生活百事通，你的生活管家。欢迎你注册周百通帐号！")
			.setPositiveButton("注册", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(UserHomeActivity.this,UserRegistActivity.class);
					startActivityForResult(i, 1);
				}
			})
			.setNeutralButton("登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(UserHomeActivity.this,UserLoginActivity.class);
					startActivityForResult(i, 1);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling closes the home screen, because nothing is shown here without an
					// account.
					UserHomeActivity.this.finish();
				}
			})
			.create().show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All four request codes lead to the same refresh, and a null result is skipped. onResume
		// runs after this and reloads the values anyway.
		if(data != null) {
			Log.d("dbg","onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
			if(requestCode==0){
				getUserInfoOldValue();
			} else if(requestCode==1) {
				getUserInfoOldValue();
			} else if(requestCode==2) {
				getUserInfoOldValue();
			} else if(requestCode == 3) {
				getUserInfoOldValue();
			}
		}
	}
}
