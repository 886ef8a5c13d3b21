/*
 * Shows the signed-in user's delivery addresses fetched from a server, and lets the user pick one
 * as the current receiver or delete one after confirming. Startup first checks the stored login;
 * if it fails, a dialog offers register, login or cancel, and a successful login reloads the list
 * through onActivityResult. getUserAddrs sends the request through HttpAsyn, whose callback stores
 * the reply in retJson and posts mUpdateResults to updateUiHandler; that runnable rebuilds the
 * list in dealWithRetData and then clears bLoading. A selection writes the p-user-* keys to the
 * local store, and every exit path sets result code 0 with select=true.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.UserAddrInfo;
import selnotia.adapter.UserAddrInfoAdapter;
import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAddrListActivity extends SelnotiaBaseListActivity 
                  implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener 
{
	public static String tag = "UserAddrListActivity-TAG";
	
	private ListView listView;
	private UserAddrInfoAdapter userAddrInfoAdapter;
	private List<UserAddrInfo> userAddrInfoList;
	private List<UserAddrInfo> userAddrInfoListTemp ;
	
	protected Intent intent = null;
	
	TextView addAddrText = null;
	View addAddrImg = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	
	View loadResultView = null;
	TextView retText = null;

	View refreshView = null;
	
	/**
	 * True from the moment a fetch starts until mUpdateResults has processed the reply, so refresh
	 * clicks or repeated login returns cannot start overlapping requests.
	 */
	boolean bLoading = false;
	
	/**
	 * Written by the HTTP callback and read by dealWithRetData only after the handler post, so it
	 * always holds the latest reply.
	 */
	JSONObject retJson = null;

	SelnotiaDb selnotiaDb = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_addr_list);
		
		selnotiaDb = new SelnotiaDb(this);
		intent = getIntent();
		
		initWidget();
			
		// When the check fails, the dialog is showing and the list is loaded later from
		// onActivityResult once the login screen reports success.
		if(checkLogin()) {
			getUserAddrs();
		}
	}
	
	void initWidget() {
		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getUserAddrs();
			}
		});
		
		addAddrText = (TextView)findViewById(R.id.add_new_address);
		addAddrImg = findViewById(R.id.add_new_addr_img);
		// Wraps the label's existing text in u tags so Html.fromHtml renders it underlined.
		addAddrText.setText(Html.fromHtml("<u>"+addAddrText.getText()+"</u>"));
		addAddrText.setOnClickListener(addAddrListener);
		addAddrImg.setOnClickListener(addAddrListener);
	}
	
	/**
	 * Also refreshes the inherited ibg_udid field, which getUserAddrs and delNetWorkAddr send as
	 * phone_uid. The check fails when no login_phone is stored, or when both values exist and
	 * differ: login_phone "A" with ibg_udid "B" shows the dialog, while "A" with no ibg_udid
	 * passes. The dialog does not block, so false is returned at once.
	 */
	boolean checkLogin(){
		ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
	
		String login_phone = selnotiaDb.queryOnlyValue("login_phone");
	
		// 如果没有登录，那么转向登录页面
		// 如果帐号为空，或登录帐号与注册帐号不同，则提示
		if( login_phone == null
		    || ibg_udid != null && !login_phone.equals(ibg_udid) ) {
			new AlertDialog.Builder(UserAddrListActivity.this)
			.setTitle("您未登录帐户")
			.setMessage("1、您已经注册周百通，请登录。\n2、未注册帐户，请花1分钟即可完成注册。\n\n周百通，周边生活百事通，你的生活管家。欢迎你注册周百通帐号！")
			.setPositiveButton("注册", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(UserAddrListActivity.this,UserRegistActivity.class);
					// Request code 1 is shared by register, login and the add-address screen, so
					// onActivityResult tells them apart by the extras they return.
					startActivityForResult(i, 1);
				}
			})
			.setNeutralButton("登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(UserAddrListActivity.this,UserLoginActivity.class);
					startActivityForResult(i, 1);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserAddrListActivity.this.finish();
				}
			})
			.create().show();
			
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A screen that closes without setting a result delivers null data, and that case is
		// ignored.
		if(data != null) {
			Log.d("dbg","onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
			// 编辑返回，则返回上一结果
			if(requestCode == 1 && data.getBooleanExtra("edit", false)) {
				Intent i = new Intent();
				
				i.putExtra("select", true);
				setResult(0,i);
				finish();	
			} else if(requestCode == 1 && data.getBooleanExtra("login_success", false) && checkLogin()) {
				// 未登录对话框中登录或注册返回，则加载该帐户的地址
				getUserAddrs();
			}
		}
	}
	
	@Override
	public void onPause(){
		Log.d(tag,"into onPause");		
		// 执行选择逻辑
		Intent i = new Intent();
		i.putExtra("select", true);
		setResult(0,i);
		
		super.onPause();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	protected View.OnClickListener addAddrListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent i = new Intent(UserAddrListActivity.this,UserAddrInfoActivity.class);
			startActivityForResult(i,1);
		}
	};
	
	
	/**
	 * An out-of-range position or a list that is not loaded yet does nothing. Otherwise the row's
	 * name, phone, address and id are stored under the p-user-* keys, which dealWithRetData later
	 * uses to mark the selected row, and the screen closes.
	 */
	public void setSelectItem(int iPos){		
		if(iPos >= 0 && userAddrInfoList != null && iPos < userAddrInfoList.size()){
			UserAddrInfo info = userAddrInfoList.get(iPos);

    		selnotiaDb.forceSaveKeyValue("p-user-name", info.getName(),"");
    		selnotiaDb.forceSaveKeyValue("p-user-phone", info.getPhone(),"");
    		selnotiaDb.forceSaveKeyValue("p-user-address", info.getAddress(),"");
    		selnotiaDb.forceSaveKeyValue("p-user-addrid", info.getAddrId(),"");
    		
    		Intent i = new Intent();
    		
			i.putExtra("select", true);
			setResult(0,i);
			
			Toast.makeText(this, "你已经选择了收货人地址信息", Toast.LENGTH_SHORT).show();
    		
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		setSelectItem(pos);
		
		RadioButton selBtn = (RadioButton)view.findViewById(R.id.select_btn);
		
		selBtn.setChecked(true);
	}
	
	/**
	 * Built while the activity is being constructed on the main thread, so the runnables posted to
	 * it run on the UI thread and can touch views.
	 */
	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	dealWithRetData();
        	bLoading = false;
        }
    };
	
	/**
	 * Does nothing while retJson is null. On success it replaces the list and marks the entry
	 * whose addr_id equals the stored p-user-addrid: with "7" stored and entries "3" and "7", only
	 * the second is selected. On failure it shows the server's msg. An exception, such as a
	 * missing key in an entry, is logged and skips the rest, so the loading view stays visible.
	 */
	public void dealWithRetData() {
		try{			 
			if(retJson != null) {
				String addr_id = selnotiaDb.queryOnlyValue("p-user-addrid"); 
				
				if(retJson != null && retJson.getBoolean("ret")) {
					JSONArray list = retJson.getJSONArray("list");
					// A new list and a new adapter are built on every load instead of updating the
					// old ones.
					userAddrInfoList = new LinkedList<UserAddrInfo>();
			
					if(list != null && list.length() > 0) {
						for(int i=0; i<list.length(); i++) {
							JSONObject json = list.getJSONObject(i);
							UserAddrInfo info = new UserAddrInfo();
							
							// 恢复选择属性
					    	String addrid = json.getString("addr_id");
					    	
					    	info.setAddrId(addrid);
					    	info.setAddress(json.getString("address"));
					    	info.setName(json.getString("name"));
					    	info.setPhone(json.getString("phone"));
					    	
					    	if( addrid != null && addrid.equals(addr_id) ) {
					    		info.setSelected(true);
					    	}
							
							userAddrInfoList.add(info);
						}
					}
					
					userAddrInfoAdapter = new UserAddrInfoAdapter(this, userAddrInfoList);
					listView.setAdapter(userAddrInfoAdapter);
				} else {
					// If the reply has no "msg" key, getString throws and the catch below logs it.
					String s = "";
					if(retJson != null) {
						s = "原因：" + retJson.getString("msg");
					}
					retText.setText("云同步收货人地址信息失败！"+s);
					loadResultView.setVisibility(View.VISIBLE);
				} 
				
				loading.setVisibility(View.GONE);
			}
		} catch(Exception ex) {
			Log.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
	}
	
	public void getUserAddrs() {
		if(!bLoading) {
			bLoading = true;
			
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			
			String host = getResources().getString(R.string.shop_service_host);
			String path = getResources().getString(R.string.get_user_addrs_url);
			// No separator is added between host and path here, unlike the delete URL.
			String url = "http://"+host+path;
			
			Log.d(tag, "url:"+url);
			
			// db_handler is inherited from the base class. The callback only stores the reply and
			// posts, and all view work is left to mUpdateResults.
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
				@Override
				public void dealWithData(JSONObject json) {
					retJson = json;
					
					updateUiHandler.post(mUpdateResults);
				}
		    },"phone_uid",ibg_udid);			
		}
	}
	
	/**
	 * The row object is captured before the request, so a list reloaded in the meantime still
	 * removes the right entry. The POST runs on a new thread, and its reply is handled on the UI
	 * thread through updateUiHandler. Removing the entry from the list that backs the adapter and
	 * then calling notifyDataSetChanged refreshes the rows.
	 */
	public void delNetWorkAddr(int iPos){
			
		if(userAddrInfoList != null && iPos >= 0 && iPos < userAddrInfoList.size()){
			final UserAddrInfo info = userAddrInfoList.get(iPos);

			String host = getResources().getString(R.string.shop_service_host);
			String path = getResources().getString(R.string.del_user_addr_url);
			final String url = "http://"+host+"/"+path;
			
			new Thread(){
				public void run(){
					// Sends the inherited session_id and ibg_udid along with the address id.
					final JSONObject json = HttpPostJson.getJson(url,"phone_uid",ibg_udid,
							"addr_id",info.getAddrId(),"s_id",session_id,"s_udid",ibg_udid );			
					
					updateUiHandler.post(new Runnable(){
						public void run(){
							try{			 
								if(json != null && json.getBoolean("ret")) {				
									Toast.makeText(UserAddrListActivity.this, "删除收货人地址信息成功", Toast.LENGTH_SHORT).show();
									
									userAddrInfoList.remove(info);	// 按对象删除：等待回复时列表可能已变
									
									userAddrInfoAdapter.notifyDataSetChanged();
									
									// When the last address is gone, the stored receiver keys are
									// cleared so that no deleted address stays selected.
									if(userAddrInfoList.size() <= 0) {
										selnotiaDb.deleteRecord("p-user-name");
										selnotiaDb.deleteRecord("p-user-phone");
										selnotiaDb.deleteRecord("p-user-address");
										selnotiaDb.deleteRecord("p-user-addrid");
									}
								} else {
									Toast.makeText(UserAddrListActivity.this, "删除收货人地址信息失败！"+(json!=null? ("原因:"+json.getString("msg")):""), Toast.LENGTH_SHORT).show();
								} 
							} catch(Exception ex) {
								Log.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
							}
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * The position is copied into a final local so the dialog's listener can use it.
	 * delNetWorkAddr checks the bounds again when the user confirms.
	 */
	public void processDelAddr(int iPos) {
		if(userAddrInfoList != null) {
			final int pos = iPos;
			final UserAddrInfo info = userAddrInfoList.get(iPos);
			final String msg = "联系人信息："+info.getName()+","+info.getPhone()+","+info.getAddress();
			
			new AlertDialog.Builder(UserAddrListActivity.this)
			.setTitle("确定删除该收货人信息？")
			.setMessage(msg)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delNetWorkAddr(pos);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create().show();
		}
	}
}
