/*
 * Registers a new account. After the form is validated, three service calls run in order on the
 * calling thread: get a device id and safe_md5, get a session id for that pair, then post the
 * registration with the password digest. Each result is kept in the tmp_ fields, and the
 * registration request is sent only if the id is numeric and the other two values are present. On
 * success the new identity is written to SelnotiaDb and the activity finishes with 'login_success'
 * and 'regist_success' extras; a failure shows a Toast and the form stays open.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpPostJson;
import selnotia.util.Md5Tool;
import selnotia.util.MyFormat;
import selnotia.util.PhoneUserFormat;

import org.json.JSONObject;

public class UserRegistActivity extends selnotia.zu.pkg.SelnotiaBaseActivity {

	/**
	 * Declared in this class, so uses of tag here refer to this value rather than to any inherited
	 * one.
	 */
	public static String tag = "PhoneUserLoginActivity-TAG";

	TextView nameText;
	TextView phoneText;
	TextView pwdText1;
	TextView pwdText2;


	String phone;
	String name;
	String pwd1;
	String pwd2;

	SelnotiaDb selnotiaDb = null;
	Intent intent = null;

	Button registBtn = null;
	Button cancelBtn = null;

	View loading = null;

	/**
	 * Results of getUdid and getSessionId for the current attempt. Each is reset to null before
	 * its request, so a failed call cannot leave behind a value from an earlier attempt.
	 */
	String tmp_udid = null;
	String tmp_safemd5;
	String tmp_sessionid;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.user_regist);

		selnotiaDb = new SelnotiaDb(this);
		intent = getIntent();

		initWidget();

	}


	void initWidget()
	{
		phoneText = (TextView)findViewById(R.id.phone);
		nameText = (TextView)findViewById(R.id.name);
		pwdText1 = (TextView)findViewById(R.id.pwd1);
		pwdText2 = (TextView)findViewById(R.id.pwd2);

		loading = findViewById(R.id.loading);
		loading.setVisibility(View.GONE);

		registBtn = (Button)findViewById(R.id.regist_btn);
		registBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				loading.setVisibility(View.VISIBLE);
				registUser();
				loading.setVisibility(View.GONE);
			}
		});

		cancelBtn = (Button)findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				finish();
			}
		});

	}

	/**
	 * Checks the phone, the name, both password formats and finally that the two passwords match,
	 * stopping at the first failure with a Toast. It reads the fields registUser has just filled.
	 */
	boolean checkInput()
	{
		boolean ret = false;
		if( phone != null && PhoneUserFormat.checkPhone(phone))
		{
			if( !PhoneUserFormat.checkName(name) ) 
			{
				Toast.makeText(this, "名称格式错误！", Toast.LENGTH_SHORT).show();
			}
			else if( !PhoneUserFormat.checkPwd(pwd1) || !PhoneUserFormat.checkPwd(pwd2) ) 
			{
				Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();
			}
			else if( !pwd1.equals(pwd2) )
			{
				Toast.makeText(this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
			}	
			else ret = true;
		}
		else
		{	
			Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
		}

		return ret;
	}



	/**
	 * Writes the account keys, storing the password only as its Md5Tool digest.
	 */
	void saveLoginInfo(JSONObject json )
	{
		if( json != null )
		{
			try
			{
				selnotiaDb.forceSaveKeyValue("user-name", name, "");
				selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
				selnotiaDb.forceSaveKeyValue("user-pwd", Md5Tool.md5_32bits(pwd1), "");
				selnotiaDb.forceSaveKeyValue("login_phone", ibg_udid, "");
				selnotiaDb.forceSaveKeyValue("ibg_udid", tmp_udid, "");
				selnotiaDb.forceSaveKeyValue("safe_md5", tmp_safemd5, "");
				selnotiaDb.forceSaveKeyValue("session_id", json.getString("session_id"), "");
			}
			catch(Exception ex)
			{
				Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
			}
		}
	}
	
	
	/**
	 * Posts the device details held by the base activity. Only when 'ret' is true are the returned
	 * 'udid' and 'safe_md5' kept; otherwise both stay null, which registUser treats as a failure.
	 */
	void getUdid()
	{
		tmp_safemd5 = null;
		tmp_udid = null;
		
		String shopHost = getResources().getString(R.string.shop_service_host);
		String udidUrl = getResources().getString(R.string.phone_user_udid_url);

		String url = "http://" + shopHost + udidUrl;

		JSONObject json = HttpPostJson.getJson(  url, "imei", imei, "imsi", imsi, "serial_num", serialNum, "mac", mac,
				"android_id", androidId, "ibg_kind", ibg_kind, "ibg_ver", ibg_ver, "m", manufacturer, "model",
				deviceModel, "sdk_ver", sdk_ver, "module", module );
		try
		{
			if( json != null && json.getBoolean("ret") )
			{
				tmp_udid = json.getString("udid");
				tmp_safemd5 = json.getString("safe_md5");
			}
		}
		catch(Exception ex)
		{
			Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
		}
	}
	
	
	/**
	 * Overrides the base version so the session is requested for tmp_udid and tmp_safemd5 and kept
	 * in tmp_sessionid. getUdid must run first, or both request values are null.
	 */
	@Override
	void getSessionId()
	{
		tmp_sessionid = null;
		
		String shopHost = getResources().getString(R.string.shop_service_host);
		String urlPat = getResources().getString(R.string.get_sessionid_url);
		String url = "http://" + shopHost + urlPat;

		JSONObject json = HttpPostJson.getJson(  url, "udid", tmp_udid, "safe_md5", tmp_safemd5 );
		try
		{
			if(json != null && json.getBoolean("ret") )
			{			
				tmp_sessionid = json.getString("session_id");
			}
		}
		catch(Exception ex)
		{
			Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
		}
	}


	boolean registUser()
	{
		boolean ret = false;
		phone = phoneText.getText().toString();
		name  = nameText.getText().toString();
		pwd1  = pwdText1.getText().toString();
		pwd2  = pwdText2.getText().toString();
		
		// Only the phone and name are trimmed; the passwords keep any spaces.
		phone = (phone != null) ? phone.trim() : phone;
		name  = (name != null)  ? name.trim()  : name;
		
		if( checkInput() )
		{
			getUdid();
			getSessionId();
			
			Log.d(tag,"udid:"+tmp_udid);

			// Registration goes ahead only when all three earlier results are present and the id
			// passes MyFormat.isNumber; otherwise the ID-generation failure Toast is shown.
			// Example: a getUdid reply whose 'ret' is false leaves tmp_safemd5 null, so this
			// branch is skipped.
			if( MyFormat.isNumber(tmp_udid) && tmp_safemd5 != null && tmp_sessionid != null)
			{
				String shopHost = getResources().getString(R.string.shop_service_host);
				String registUrl = getResources().getString(R.string.phone_user_regist_url);

				String url = "http://" + shopHost + registUrl;

				// The same tmp_udid is sent as both phone_uid and s_udid, pairing it with the
				// session just created.
				JSONObject json = HttpPostJson.getJson(  url, "phone", phone, "name", name, "pwd", Md5Tool.md5_32bits(pwd1),
						"phone_uid", tmp_udid, "s_id", tmp_sessionid, "s_udid", tmp_udid );

				try
				{
					if( json != null && json.getBoolean("ret") )
					{
						Toast.makeText(this, "注册成功！", Toast.LENGTH_LONG).show();
						saveLoginInfo(json);

						Intent i = new Intent();
						i.putExtra("login_success", true);
						i.putExtra("regist_success", true);
						setResult(RESULT_CANCELED, i);
						
						// These writes come after saveLoginInfo, so the stored 'login_phone',
						// 'ibg_udid' and 'session_id' end up as the tmp_ values from this attempt,
						// replacing what saveLoginInfo wrote for those keys.
						selnotiaDb.forceSaveKeyValue("user-name", name, "");
						selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
						selnotiaDb.forceSaveKeyValue("ibg_udid", tmp_udid, "");
						selnotiaDb.forceSaveKeyValue("session_id", tmp_sessionid, "");
						selnotiaDb.forceSaveKeyValue("login_phone", tmp_udid, "");

						finish();
						
						ret = true;
					}
					else Toast.makeText(this, "注册失败！" + (json != null ? "原因：" + json.getString("msg") : "原因：系统繁忙"), Toast.LENGTH_LONG).show();
				}
				catch(Exception ex)
				{
					Log.d(tag, (ex != null ? ex.getLocalizedMessage() : "null"));
				}

			}
			else
			{
				 Toast.makeText(this, "注册失败！原因：生成用户ID失败", Toast.LENGTH_LONG).show();
			}
		}

		return ret;
	}




}
