/*
 * Signs a user in with a phone number and password against the shop service and records the
 * resulting identity locally. The login button validates the form, replaces the password with its
 * Md5Tool digest and calls loginUser. loginUser sends an HTTP GET on a worker thread and posts the
 * reply back to the UI thread. On success, saveLoginInfo writes the user, password digest, session
 * and device id to SelnotiaDb, and the activity finishes with a 'login_success' extra.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpGetJson;
import selnotia.util.Md5Tool;
import selnotia.util.PhoneUserFormat;

import org.json.JSONObject;

public class UserLoginActivity extends selnotia.zu.pkg.SelnotiaBaseActivity {
	
	
	TextView pwdText;
	TextView phoneText;
	
	Button registBtn;
	Button loginBtn;
	
	
	/**
	 * Hold the submitted phone and, once validated, the password digest. The reply handler reads
	 * them only after the worker thread finishes, so a later click overwrites them for any reply
	 * still pending.
	 */
	String phone;
	String pwd;
	
	SelnotiaDb selnotiaDb = null;
	
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_login);
		
		selnotiaDb = new SelnotiaDb(this);
		
		getLoginViewWidget();
	}
	
	
	void getLoginViewWidget()
	{
		phoneText = (TextView)findViewById(R.id.phone);
		pwdText = (TextView)findViewById(R.id.pwd);
		
		loginBtn = (Button)findViewById(R.id.login_btn);
		registBtn = (Button)findViewById(R.id.regist_btn);
		
		loginBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				checkAndLoginPhoneUser();	//登录成功时在loginUser的结果中关闭
			}
		});
		

		registBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				Intent intent = new Intent(UserLoginActivity.this, UserRegistActivity.class);
				startActivity(intent);
				// The screen closes without setting a result, so a caller waiting on it receives
				// no data Intent from this path.
				finish();
			}
		});
	}
	
	
	/**
	 * Checks the phone and then the password, with one Toast for the first failure. pwd is
	 * replaced by its digest before loginUser, which puts it in the URL and later stores it as
	 * 'user-pwd'.
	 */
	boolean checkAndLoginPhoneUser()
	{
		boolean ret = false;
		phone = phoneText.getText().toString();
		pwd = pwdText.getText().toString();
		
		if( phone != null && PhoneUserFormat.checkPhone(phone) )
		{
			if( pwd != null && PhoneUserFormat.checkPwd(pwd) )
			{
				pwd = Md5Tool.md5_32bits(pwd);	//只发送和保存密码的md5值
				ret = loginUser();
			}
			else Toast.makeText(this, "密码格式不正确！", Toast.LENGTH_SHORT).show();
		}
		else Toast.makeText(this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
		
		return ret;
	}
	
	
	/**
	 * Same phone-then-password check as checkAndLoginPhoneUser, but without reading the views or
	 * hashing, so phone and pwd must already be set.
	 */
	boolean checkInput()
	{
		boolean ret = false;
		if( phone != null && PhoneUserFormat.checkPhone(phone) )
		{	
			if( !PhoneUserFormat.checkPwd(pwd) ) 
			{
				Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();
			}
			else ret = true;
		}
		else Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();

		return ret;
	}
	
	
	
	/**
	 * Tries a login from the stored 'user-phone' and 'user-pwd'. The stored password is already a
	 * digest, so it is sent without hashing it again.
	 */
	void loginPhoneUser()
	{
		phone = selnotiaDb.queryOnlyValue("user-phone");
		pwd = selnotiaDb.queryOnlyValue("user-pwd");
		
		if( phone != null && pwd != null )
		{
		
			boolean r = loginUser();
			
			if( !r )
			{
				phoneText.setText(phone != null ? phone : "");
				pwdText.setText("");	//保存的是md5值，不填入密码框
			}
		}
		else 
		{
			phoneText.setText(phone != null ? phone : "");
			pwdText.setText("");
		}
	}
	
	
	void saveLoginInfo(JSONObject json )
	{
		if( json != null )
		{
			try
			{
				selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
				selnotiaDb.forceSaveKeyValue("user-name", json.getString("user_name"), "");
				selnotiaDb.forceSaveKeyValue("user-pwd", pwd, "");
				selnotiaDb.forceSaveKeyValue("session_id", json.getString("session_id"), "");
				
				String udid = json.getString("phone_uid");
				String oldUdid = selnotiaDb.queryOnlyValue("ibg_udid");
				
				// Replaces the stored device id and safe_md5 when none is stored yet or when the
				// server returned a different id; when the ids match, the existing pair is kept.
				// Whichever branch is taken, 'login_phone' is then set to the returned id.
				if( oldUdid == null ||
						( oldUdid != null && !oldUdid.equals(udid) && json.getString("safe_md5") != null) 
						)
				{
					selnotiaDb.forceSaveKeyValue("ibg_udid", udid, "");
					selnotiaDb.forceSaveKeyValue("safe_md5", json.getString("safe_md5"), "");
					Log.d(tag, "associate new phone_uid:"+udid+" and old ibg_udid0:"+oldUdid);
				}

				selnotiaDb.forceSaveKeyValue("login_phone", udid, "");
			}
			catch(Exception ex)
			{
				Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
			}
		}
	}
	
	
	final Handler updateUiHandler = new Handler();

	//在线程中登录，结果交回界面线程处理；返回时尚未登录
	boolean loginUser()
	{
		boolean ret = false;
		String shopHost = getResources().getString(R.string.shop_service_host);
		String loginUrl = getResources().getString(R.string.phone_user_login_url);
		
		// phone and pwd go into the query string, so pwd must already hold the digest when this
		// runs.
		final String url = "http://" + shopHost + loginUrl + "?phone=" + phone + "&pwd=" + pwd;
		
		new Thread(){
			public void run()
			{
				final JSONObject json = HttpGetJson.getJson(  url );
				
				updateUiHandler.post(new Runnable(){
					public void run()
					{
						try
						{
							if( json != null && json.getBoolean("ret") )
							{
								Toast.makeText(UserLoginActivity.this, "登录成功！", Toast.LENGTH_LONG).show();
								saveLoginInfo(json);
								Intent i = new Intent();
								i.putExtra("login_success", true);
								setResult(RESULT_CANCELED, i);
								finish();
							}
							else Toast.makeText(UserLoginActivity.this, "登录失败！" + (json != null ? "原因：" + json.getString("msg") : ""), Toast.LENGTH_SHORT).show();
						}
						catch(Exception ex)
						{
							Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
						}
					}
				});
			}
		}.start();
		
		return ret;
	}

}
