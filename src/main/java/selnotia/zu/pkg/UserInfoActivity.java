/*
 * Lets a signed-in user edit their display name and phone number, or change their password, using
 * the local SelnotiaDb key-value store and the shop service. onCreate fills the form from the
 * stored 'user-name' and 'user-phone', wires the buttons, and then checks for a login. If none is
 * found, it offers registration or login. Each submit reads the form into the string fields,
 * validates them, and posts to the service on a worker thread. The reply comes back to the UI
 * thread through updateUiHandler; on success the new values are written locally and the activity
 * finishes with an extra naming what changed.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpPostJson;
import selnotia.util.Md5Tool;
import selnotia.util.PhoneUserFormat;

import org.json.JSONObject;

public class UserInfoActivity extends selnotia.zu.pkg.SelnotiaBaseActivity {

	/**
	 * Opened in onCreate before any other method reads it; every local load and save in this class
	 * goes through it.
	 */
	protected SelnotiaDb selnotiaDb = null;

	protected EditText nameText;
	protected EditText phoneText;
	protected EditText pwdText;
	protected EditText newPwdText1;
	protected EditText newPwdText2;

	protected Button modInfoBtn;
	protected Button modPwdBtn;
	
	protected Button cancelBtn1;
	protected Button cancelBtn2;
	
	
	/**
	 * These fields hold a snapshot of the form taken by getInputValue. The worker threads and
	 * saveUserInfo/savePwdInfo read these fields, not the views, so they use the values as they
	 * were when submitted.
	 */
	protected String name = null;
	protected String phone = null;
	protected String pwd = null;
	protected String new_pwd1 = null;
	protected String new_pwd2 = null;
	
	protected Intent intent = null;
	
	double gps_lng = 0.0, gps_lat = 0.0;
	SelnotiaApplication app = null;
	boolean bLoading = false;
	
	/**
	 * Created while the activity is constructed on the UI thread, so Runnables posted to it from
	 * worker threads run where Toasts, setResult and finish may be called.
	 */
	final Handler updateUiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		
		selnotiaDb = new SelnotiaDb(this);
		intent = getIntent();
		
		// Must run first: getUserInfoOldValue writes into the EditTexts and bindButtonListener
		// attaches to the buttons that this call looks up.
		initWidget();
		
		getUserInfoOldValue();

		bindButtonListener();
		checkLogin();
	}
	
	
	void initWidget()
	{
		nameText = (EditText)findViewById(R.id.name);
		phoneText = (EditText)findViewById(R.id.phone);
		
		pwdText = (EditText)findViewById(R.id.old_pwd);
		newPwdText1 = (EditText)findViewById(R.id.new_pwd1);
		newPwdText2 = (EditText)findViewById(R.id.new_pwd2);
		
		modInfoBtn = (Button)findViewById(R.id.mod_info_btn);
		modPwdBtn  = (Button)findViewById(R.id.mod_pwd_btn);
		
		cancelBtn1 = (Button)findViewById(R.id.cancel_1);
		cancelBtn2 = (Button)findViewById(R.id.cancel_2);
	}
	
	void getUserInfoOldValue()
	{
		name = selnotiaDb.queryOnlyValue("user-name");
		phone = selnotiaDb.queryOnlyValue("user-phone");
		
		// A missing key becomes an empty string, so setText never receives null and the field
		// simply shows nothing.
		name = (name == null) ? "" : name;
		phone = (phone == null) ? "" : phone;
		
		nameText.setText(name);
		phoneText.setText(phone);
	}
	
	
	void bindButtonListener()
	{
		modInfoBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				modUserInfo();
			}
		});
		
		modPwdBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				modUserPwd();
			}
		});
		
		cancelBtn1.setOnClickListener(cancelListener);
		cancelBtn2.setOnClickListener(cancelListener);
	}
	
	/**
	 * Shared by both cancel buttons. The result code is RESULT_CANCELED here and on both success
	 * paths, so only the extra tells the outcomes apart: 'cancel' here, 'edit' after a save.
	 */
	View.OnClickListener cancelListener = new Button.OnClickListener(){
		public void onClick(View v)
		{
			Intent i = new Intent();
			i.putExtra("cancel", true);
			setResult(RESULT_CANCELED, i);
			finish();
		}
	};
	
	
	/**
	 * Checks the phone first and then the name, showing a Toast only for the first failure. It
	 * reads the snapshot fields, so getInputValue must have run before it.
	 */
	boolean checkModInfoInput()
	{
		boolean ret = false;
		
		if( phone == null || !PhoneUserFormat.checkPhone(phone) )
		{
			Toast.makeText(this,  "手机号码格式错误！", Toast.LENGTH_SHORT).show();
		}
		else if( !PhoneUserFormat.checkName(name) )
		{
			Toast.makeText(this,  "用户称呼格式错误！", Toast.LENGTH_SHORT).show();
		}
		else ret = true;
		
		return ret;
	}
	
	
	/**
	 * All three password fields must pass the format check before the two new ones are compared.
	 * So the mismatch Toast appears only when both new entries are well-formed but differ.
	 */
	boolean checkModPwdInput()
	{
		boolean ret = false;
		
		if( !PhoneUserFormat.checkPwd(pwd) || !PhoneUserFormat.checkPwd(new_pwd1) || !PhoneUserFormat.checkPwd(new_pwd2) )
		{
			Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();
		}
		else if( !new_pwd1.equals(new_pwd2) )
		{
			Toast.makeText(this, "新密码输入不一致！", Toast.LENGTH_SHORT).show();
		}	
		else ret = true;
		
		return ret;
	}
	
	
	void getInputValue()
	{
		// Name and phone are trimmed, but passwords are taken exactly as typed, so a leading or
		// trailing space becomes part of the password.
		name = nameText.getText().toString().trim();
		phone = phoneText.getText().toString().trim();
		
		pwd = pwdText.getText().toString();
		new_pwd1 = newPwdText1.getText().toString();
		new_pwd2 = newPwdText2.getText().toString();
	}
	
	
	void saveUserInfo()
	{
		selnotiaDb.forceSaveKeyValue("user-name", name, "");
		selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
	}
	
	
	/**
	 * Validation runs on the UI thread and the POST on a new thread. The inherited ibg_udid and
	 * session_id identify the caller to the service.
	 */
	void modUserInfo()
	{
		getInputValue();
		if( checkModInfoInput() )
		{
			String shopHost = getResources().getString(R.string.shop_service_host);
			String registUrl = getResources().getString(R.string.mod_user_info_url);
			
			final String url = "http://" + shopHost + registUrl;
			
			new Thread(){
				public void run()
				{
					// HttpPostJson.getJson takes the URL followed by alternating key and value
					// arguments; a null reply is reported below as the service being busy.
					final JSONObject json = HttpPostJson.getJson(  url, "phone", phone, "name", name, "phone_uid", ibg_udid, 
							"s_id", session_id, "s_udid", ibg_udid );
					
					updateUiHandler.post(new Runnable(){
						public void run()
						{
							try
							{
								// Success needs a non-null reply whose 'ret' is true, and only
								// then are the new values stored, so a failed request leaves the
								// stored name and phone as they were. A missing 'ret' or 'msg' key
								// throws a JSONException that is only logged, so the user sees no
								// message.
								if( json != null && json.getBoolean("ret") )
								{
									Toast.makeText(UserInfoActivity.this, "个人资料修改成功！", Toast.LENGTH_SHORT).show();
									saveUserInfo();
									Intent i = new Intent();
									i.putExtra("edit", true);
									setResult(RESULT_CANCELED, i);
									finish();
								}
								else Toast.makeText(UserInfoActivity.this, "修改个人资料失败！" + (json != null ? "原因：" + json.getString("msg") : "原因：系统繁忙"), Toast.LENGTH_SHORT).show();
							}
							catch(Exception ex)
							{
								Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
							}
						}
					});
				}
			}.start();
		}
	}
	
	
	/**
	 * Stores the Md5Tool digest of the new password, the same form the login and registration
	 * screens save under 'user-pwd'.
	 */
	void savePwdInfo()
	{
		selnotiaDb.forceSaveKeyValue("user-pwd", Md5Tool.md5_32bits(new_pwd1), "");
	}
	
	
	void modUserPwd()
	{
		getInputValue();
		
		if( checkModPwdInput() )
		{
			String shopHost = getResources().getString(R.string.shop_service_host);
			String registUrl = getResources().getString(R.string.mod_user_pwd_url);
			
			final String url = "http://" + shopHost + registUrl;
		
			new Thread(){
				public void run()
				{
					// Both the old and the new password are sent as Md5Tool digests, not as typed
					// text.
					final JSONObject json = HttpPostJson.getJson(  url, "pwd", Md5Tool.md5_32bits(pwd), "new_pwd", Md5Tool.md5_32bits(new_pwd1), "phone_uid", ibg_udid, 
							"s_id", session_id, "s_udid", ibg_udid );
					
					updateUiHandler.post(new Runnable(){
						public void run()
						{
							try
							{
								if( json != null && json.getBoolean("ret") )
								{
									Toast.makeText(UserInfoActivity.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
									savePwdInfo();
									Intent i = new Intent();
									i.putExtra("edit", true);
									setResult(RESULT_CANCELED, i);
									finish();
								}
								else Toast.makeText(UserInfoActivity.this, "修改密码失败！" + (json != null ? "原因：" + json.getString("msg") : "原因：系统繁忙"), Toast.LENGTH_SHORT).show();
							}
							catch(Exception ex)
							{
								Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
							}
						}
					});
				}
			}.start();
		}
	}
	
	
	/**
	 * Shows the not-logged-in dialog when no 'login_phone' is stored, or when ibg_udid is known
	 * and differs from the stored value. Example: stored '42' with ibg_udid '42' shows nothing;
	 * with ibg_udid '43' the dialog appears; with ibg_udid null and any stored value, nothing
	 * appears.
	 */
	void checkLogin()
	{
		String login_phone = selnotiaDb.queryOnlyValue("login_phone");
		
		if( login_phone == null 
				|| (ibg_udid != null && !login_phone.equals(ibg_udid)))
		{
			new AlertDialog.Builder(this)
			.setTitle("您未登录帐户")
			.setMessage("1、您已经注册周百通，请登录。\n" +
					"2、未注册帐户，请花1分钟即可完成注册。\n" + 
					"\n周百通，周边生活百事通，你的生活管家。欢迎你注册周百通帐号！")
			.setPositiveButton("注册", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which)
			    {
					Intent i = new Intent(UserInfoActivity.this, UserRegistActivity.class);
					// Request code 1 is what onActivityResult checks before reloading the session
					// after login or registration.
					startActivityForResult(i, 1);
			    }
			}
			)
			.setNeutralButton("登录", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which)
			    {
					Intent i = new Intent(UserInfoActivity.this, UserLoginActivity.class);
					startActivityForResult(i, 1);
			    }
			}
			)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			    // Cancel only dismisses the dialog; the screen stays open without a login.
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	
			    }
			}
			).create().show();
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that carry an Intent are handled; the login and registration screens attach
		// one when they succeed.
		if( data != null )
		{
			Log.d("dbg", "onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data );
			if( requestCode == 1 )	//未登录对话框中登录或注册返回
			{
				// Reloads the identity and session that the login or registration screen just
				// stored, then refreshes the form, because the values loaded in onCreate may have
				// been empty.
				ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
				session_id = selnotiaDb.queryOnlyValue("session_id");
				getUserInfoOldValue();
			}
		}
	}
	
	
}
