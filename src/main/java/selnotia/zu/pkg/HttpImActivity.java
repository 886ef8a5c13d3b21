/*
 * Shows a chat screen between the device user and one shop: shop details come from the launching
 * Intent with a cache fallback, and the message list is fetched by HTTP POST. That first fetch
 * starts a timer that re-reads the local database for newer shop messages; a matching broadcast
 * does the same. Replies from HttpAsyn are stored in fields (retJson, msgListJson) and then posted
 * to updateUiHandler, so dealSendMsgRet and showRemoteMsgList run on the handler's thread.
 * bLoading, maxMsgId and minMsgId are shared between the fetch, scroll and polling paths to keep
 * requests from overlapping and to know which rows are new.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.MsgViewAdapter;
import selnotia.adapter.MsgViewInfo;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 使用http post方式，发送即时消息
 * 
 */
public class HttpImActivity extends SelnotiaBaseActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	public static String tag = "HttpImActivity-TAG";

	protected Intent intent = null;
	protected WebView webView = null;

	Button sendBtn = null;
	View sending = null;

	View shopInfoView = null;
	ImageView shopLogoView = null;
	TextView shopNameText = null;
	TextView shopNoticeText = null;
	TextView moreInfoText = null;
	ListView listView = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null; 
	TextView retText = null;
	View refreshView = null;
	/**
	 * True from the moment a remote list request starts until mMsgListResults has run; it blocks
	 * both new requests and recvMsg while set.
	 */
	boolean bLoading = false;

	/**
	 * Latest reply to getRemoteMsgList, handed from the HTTP callback to showRemoteMsgList.
	 */
	JSONObject msgListJson = null;
	/**
	 * Page size sent as "num", and also the list length at which scrolling to the top asks for
	 * older messages.
	 */
	int iMsgCnt = 20;

	protected EditText msgText = null;

	SelnotiaDb selnotiaDb = null;

	String shop_id = null;
	String phone_uid = null;
	String phone_name = null;
	String shop_name = null;
	String shop_notice = null;
	String img_id = null;
	
	Drawable shopImg = null;

	SelnotiaApplication selnotiaApp = null;

	// intent filter for broadcastreceiver
	private final static String ACTION = "com.selnotia.user.shop_im_msg";

	HttpAsyn httpAsyn = null;

	/**
	 * Scheduled only on the first successful remote load and cancelled in onDestroy.
	 */
	Timer updateUiTimer = new Timer();

	LinkedList<MsgViewInfo> msgViewInfoList = null;
	MsgViewAdapter msgViewAdapter = null;

	/**
	 * Created while the activity is being constructed, so it posts to the main thread's looper.
	 */
	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealSendMsgRet();
		}
	};

	final Runnable mMsgListResults = new Runnable() {
		public void run() {
			showRemoteMsgList();
			bLoading = false;
		}
	};

	final Runnable mUpdateUiMsgList = new Runnable() {
		public void run() {
			// A blank Intent is passed only so recvMsg's non-null check passes; its contents are
			// not read.
			recvMsg(new Intent());
		}
	};

	/**
	 * retJson and msg carry one send's reply and text from sendMsg to dealSendMsgRet.
	 */
	JSONObject retJson = null;
	String msg = null;

	BroadcastReceiver receiver = new MyBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_new);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// getIntentInfo must run before initWidget and initTitleArea, which read shopImg,
		// shop_name and shop_notice. getPhoneInfo falls back to phone_uid, so it must follow.
		// httpAsyn needs selnotiaDb. The receiver is bound after selnotiaApp is set because
		// recvMsg writes to it.
		intent = this.getIntent();

		// please keep here at the beginning
		getIntentInfo();

		getPhoneInfo();

		selnotiaDb = new SelnotiaDb(this);
		httpAsyn = new HttpAsyn(selnotiaDb);

		initWidget();
		initTitleArea();
		bindButtonListener();

		selnotiaApp = (SelnotiaApplication) getApplication();

		bindBroadcastReceiver();

		getRemoteMsgList(0);
	}

	void getIntentInfo() {
		shop_id = intent.getStringExtra("shop_id");

		phone_uid  = intent.getStringExtra("phone_uid");
		// The inherited ibg_udid, when non-null, replaces the uid passed in the Intent.
		phone_uid = (ibg_udid != null) ? ibg_udid : phone_uid;

		shop_name = intent.getStringExtra("shop_name");

		shop_notice = intent.getStringExtra("notice");

		img_id = intent.getStringExtra("img_id");

		// Cached shop JSON only fills values the Intent left null. A JSON exception stops the fill
		// at that point, leaving the later fields unchanged.
		JSONObject shopJson = getShopInfoFromCache(shop_id, false);

		if (shopJson != null) {
			try {
				if (img_id == null)
					intent.putExtra("img_id", shopJson.getString("img_id"));

				shop_name = (shop_name == null) ? shopJson.getString("name")
						: shop_name;

				shop_notice = (shop_notice == null) ? shopJson
						.getString("notice") : shop_notice;

			} catch (Exception e) {
			}
		}

		img_id = intent.getStringExtra("img_id");

		// A null return means the image is not ready yet. The default drawable is used, and
		// LoadImageCallback replaces the logo if the bitmap arrives later.
		Bitmap bmp = super.getBitmapFromImgid(img_id,
				new LoadImageCallback());

		if (bmp != null) {
			shopImg = new BitmapDrawable(bmp);
		} else {
			Resources r = getResources();
			shopImg = r.getDrawable(R.drawable.shop_default);
		}

		// With no name from either source, the id is shown instead, e.g. shop_id "12" gives
		// "商家(ID:12)".
		shop_name = (shop_name == null) ? ("商家(ID:" + shop_id + ")") : shop_name;
		setTitle("与商家“" + shop_name + "”" + "的对话");
	}

	void getPhoneInfo() {
		phone_name = db_handler.queryOnlyValue("user-name");
		// Uses the stored "user-name" value, or the device uid when none is stored.
		phone_name = (phone_name == null) ? phone_uid : phone_name;
	}

	void initWidget() {
		msgText = (EditText) findViewById(R.id.editMsg);
		sending = findViewById(R.id.sending);

		// title
		shopInfoView = findViewById(R.id.shop_info);
		shopLogoView = (ImageView) findViewById(R.id.shop_logo);
		shopNameText = (TextView) findViewById(R.id.shop_name);
		shopNoticeText = (TextView) findViewById(R.id.shop_notice);
		moreInfoText = (TextView) findViewById(R.id.more_info);

		if (shopImg != null)
			shopLogoView.setImageDrawable(shopImg);

		if (shop_name != null)
			shopNameText.setText(shop_name);

		if (shop_notice != null)
			shopNoticeText.setText(shop_notice);

		if (moreInfoText != null)
			moreInfoText.setText(Html.fromHtml("<u>详情</u>"));
		
		listView = (ListView) findViewById(R.id.list);
		Log.d(tag, "listView:" + listView);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);

		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh rebuilds the list from the local database only, not from the server.
				getMsgList();
			}
		});

		shopInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HttpImActivity.this, ShopInfoActivity.class);

				i.putExtra("shop_id", shop_id);

				startActivity(i);
			}
		});
	}

	void initTitleArea() {
		View titleAreaView = findViewById(R.id.title_area);
		if (titleAreaView != null)
			titleAreaView.setVisibility(View.VISIBLE);

		Button retBtn = (Button) findViewById(R.id.ret_btn);
		TextView titleText = (TextView) findViewById(R.id.inner_title);

		if (titleText != null)
			titleText.setText("对话商家 | " + shop_name);

		if (retBtn != null) {
			retBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	protected void bindButtonListener() {
		sendBtn = (Button) findViewById(R.id.sendMsg);
		sendBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String msg = msgText.getText().toString();
				sendMsg(msg);

			}
		});

		moreInfoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HttpImActivity.this, ShopInfoActivity.class);

				intent.putExtra("shop_id", shop_id);
				intent.putExtra("shop_name", shop_name);
				intent.putExtra("img_id", img_id);

				HttpImActivity.this.startActivity(intent);

			}
		});

	}

	void bindBroadcastReceiver() {

		IntentFilter filter = new IntentFilter(ACTION);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Clears the "shop_im:" flag that recvMsg sets to "yes" while this chat is open.
		selnotiaApp.put("shop_im:" + phone_uid, null);
		unregisterReceiver(receiver);

		// Stops further UpdateUiTask runs so nothing is posted against a destroyed activity.
		updateUiTimer.cancel();

		super.onDestroy();
	}

	/**
	 * Appends one bubble; nothing happens when align is null. save_time must be a numeric string
	 * of seconds, e.g. "1500" becomes 1500000 ms before formatting. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	void showMsg2UI(String msg, String align, String save_time)
	{
		if (align != null) {
			MsgViewInfo info = new MsgViewInfo();

			if( align.equals("right") )
				info.setBUser(true);

			long time = Long.parseLong(save_time) * 1000;
			save_time = TimeTool.getSimpleTimeStr(time);
			
			// The sender name is phone_name for every bubble added here, whatever align is.
			info.setUserName("" + phone_name);
			info.setMsg(msg);
			info.setMsgTime(save_time);

			if (msgViewInfoList == null)
				msgViewInfoList = new LinkedList<MsgViewInfo>();

			msgViewInfoList.add(info);

			if (msgViewAdapter != null) {
				msgViewAdapter.notifyDataSetChanged();
			} else {
				// The adapter is created lazily because a send can finish before the first remote
				// list has built one.
				msgViewAdapter = new MsgViewAdapter(HttpImActivity.this,
						msgViewInfoList);
				listView.setAdapter(msgViewAdapter);
			}

			// Clears the input box and then scrolls to the newest row.
			msgText.setText("");

			if (msgViewInfoList != null && msgViewInfoList.size() > 0)
				listView.setSelection(msgViewInfoList.size() - 1);
		}
	}
	
	/**
	 * Runs on the handler after a send reply. It first restores the send button that sendMsg hid.
	 * A missing "ret" or "msg_id" key throws, and the exception is reported with the generic
	 * failure toast.
	 */
	boolean dealSendMsgRet() {
		sending.setVisibility(View.GONE);
		sendBtn.setVisibility(View.VISIBLE);

		Log.d(tag, "send back ret-json:" + retJson);

		JSONObject ret = retJson;

		try {
			if (ret != null && ret.getBoolean("ret")) {
				
				String msg_id = ret.getString("msg_id");
				String save_time = ret.getString("save_time");
				
				// Saved with from "user", so recvMsg's filter skips this row when the poll later
				// finds it.
				selnotiaDb.saveMsg(msg_id, shop_id, phone_uid, msg, "user",
						"null", retJson.toString(), save_time);

				// The bubble is stamped with the device's current time in seconds, not the
				// server's save_time.
				showMsg2UI(msg, "right", "" + Calendar.getInstance().getTimeInMillis()/1000);
				
				return true;
			} else {
				Toast.makeText(
						HttpImActivity.this,
						"发送失败."
								+ (ret != null ? "原因:" + ret.getString("msg")
										: ""), Toast.LENGTH_SHORT)
						.show();
			}

		} catch (Exception e) {
			Log.d(tag, "" + (e != null ? e.getLocalizedMessage() : "null"));
			Toast.makeText(HttpImActivity.this, "发送失败.程序有bug.",
					Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	/**
	 * send msg to server use http-post function
	 */
	boolean sendMsg(String msg) {
		// Rejects null and zero-length text; whitespace-only text is still sent.
		if (msg == null || msg.length() == 0) {
			Toast.makeText(this, "发送内容不能为空！", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Kept in a field because dealSendMsgRet saves and shows this text after the asynchronous
		// reply.
		this.msg = msg;

		// The sending indicator replaces the button until dealSendMsgRet swaps them back.
		sending.setVisibility(View.VISIBLE);
		sendBtn.setVisibility(View.GONE);

		try {
			JSONObject json = new JSONObject();
			json.put("msg", msg);
			json.put("shop_id", "" + shop_id);
			json.put("phone_uid", phone_uid);
			json.put("from", "user");

			String host = getResources().getString(R.string.shop_service_host);
			String path = getResources().getString(
					R.string.save_im_msg_url);
			String url = ("http://" + host + "/" + path);

			// The JSON body goes out as the single POST field "json_info".
			httpAsyn.getJsonByPostFunc(url, new HttpAsynCallback() {
				@Override
				public void dealWithData(JSONObject json) {
					retJson = json;
					updateUiHandler.post(mUpdateResults);
				}
			}, new String[] { "json_info", json.toString() });

		} catch (Exception ex) {
			Toast.makeText(HttpImActivity.this, "发送失败，原因：系统繁忙！",
					Toast.LENGTH_SHORT).show();

			Log.d(tag,
					"" + (ex != null ? ex.getLocalizedMessage() : "null"));

			return false;
		}

		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires on every scroll callback while the top row is visible. getRemoteMsgList's bLoading
		// and -2 checks keep this to one request at a time and stop it once history runs out. E.g.
		// with 25 rows and row 0 visible, a page is requested; with 12 rows, nothing is.
		if (firstVisibleItem == 0 && totalItemCount >= iMsgCnt)
			getRemoteMsgList(0);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Applies the reply stored by getRemoteMsgList. The first reply builds the list and adapter
	 * and starts polling; later replies are older pages and are prepended.
	 */
	void showRemoteMsgList() {
		Log.d(tag, "into showRemoteMsgList");

		if (msgListJson != null) {
			JSONObject retJson = msgListJson;

			try {
				if (retJson != null && retJson.getBoolean("ret")) {

					JSONArray list = retJson.getJSONArray("list");

					// A list that already exists means this reply is a history page, not the first
					// load.
					boolean bInited = msgViewInfoList != null;
					msgViewInfoList = bInited ? msgViewInfoList
							: new LinkedList<MsgViewInfo>();

					if (list != null && list.length() > 0) {
						// Walks the array from its last element to element 0. On first load, add()
						// leaves element 0 at the bottom. For a page, addFirst() leaves element 0
						// at the very top and the last element just above the existing rows.
						for (int i = list.length() - 1; i >= 0; i--) {
							JSONObject json = list.getJSONObject(i);
							
							// Runs on the final pass. On first load, maxMsgId comes from the local
							// database and minMsgId from the array's last element: for ids 9,8,7
							// that is 7. On a page, minMsgId is element 0's id: for 6,5,4 that is
							// 6. An empty array changes neither.
							if( i == 0 ) {
								// 新消息以本地库中的msg_id为准(服务推来的消息由本地库编号)
								maxMsgId = bInited ? maxMsgId : selnotiaDb.getMaxMsgid(phone_uid);
								minMsgId = bInited ? json.getInt("msg_id") : list.getJSONObject(list.length()-1).getInt("msg_id");
							}
							
							String from = json.getString("from");
							String msg = json.getString("msg");
							String save_time = json.getString("save_time");

							long time = Long.parseLong(save_time) * 1000;
							save_time = TimeTool.getSimpleTimeStr(time);

							boolean bUser = (from != null && from.equals("user"));

							MsgViewInfo viewInfo = new MsgViewInfo();
							viewInfo.setBUser(bUser);
							viewInfo.setMsg(msg);
							viewInfo.setMsgTime(save_time);
							viewInfo.setTouxiang(null);

							if (bUser)
								viewInfo.setUserName("" + phone_name);
							else {
								viewInfo.setUserName(shop_name);
								// Only shop messages get the shop image as avatar.
								viewInfo.setTouxiang(shopImg);
							}

							if (!bInited)
								msgViewInfoList.add(viewInfo);
							else
								msgViewInfoList.addFirst(viewInfo);
						}
					}

					if (!bInited) {
						msgViewAdapter = new MsgViewAdapter(this,
								msgViewInfoList);
						listView.setAdapter(msgViewAdapter);

						// First poll after 5 s, then every 2 s.
						updateUiTimer.schedule(new UpdateUiTask(), 5000, 2000);

					} else {
						msgViewAdapter.notifyDataSetChanged();
					}

					// After a page, selects the last inserted row, which sits just above the old
					// content. For a 20-item page that is position 19; an empty page gives -1,
					// clamped to 0.
					int pos = list != null ? (list.length() - 1) : 0;
					pos = (pos > 0) ? pos : 0;
					if (msgViewInfoList != null && msgViewInfoList.size() > 0) {
						if( !bInited )
							listView.setSelection(msgViewInfoList.size());
						else 
							listView.setSelection(pos);
					}

				} else if( minMsgId >= 0 ) { // a history page refused: no earlier messages
					// -2 makes getRemoteMsgList return at once from now on.
					minMsgId = -2;
				} else {
					// Only a refused first load reaches here; it shows the reason and the refresh
					// view.
					String reason = retJson != null ? "原因：" + retJson.getString("msg")
							: "";
					retText.setText(getResources().getString(
							R.string.loading_failed)
							+ reason);
					loadResultView.setVisibility(View.VISIBLE);
				}

				loading.setVisibility(View.GONE);
			} catch (Exception ex) {
				Log.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
			}
		}
	}
	
	int maxMsgId = -1;
	int minMsgId = -1;
	void getRemoteMsgList(int iBegin)
	{
		Log.d(tag, "into getRemoteMsgList");
		
		// -2 is set by showRemoteMsgList when a history request is refused.
		if( minMsgId == -2 ) {
			Log.d(tag, "msglist is null");
			return;
		}
		
		if( bLoading ) return;
		
		bLoading = true;
		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		Resources res = getResources();
		String shopHost = res.getString(R.string.shop_service_host);
		// A negative minMsgId means nothing has been loaded yet, so the first-page URL is used;
		// otherwise the history URL is used. Every call here passes iBegin 0.
		String url = "http://" + shopHost + (minMsgId < 0 ? res.getString(R.string.user_msg_list_url) : res.getString(R.string.history_msg_list_url));
				
		Log.d(tag, "url:"+url);

		// Uses its own HttpAsyn instance rather than the shared httpAsyn.
		HttpAsyn asyn = new HttpAsyn(selnotiaDb);
		asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
			@Override
			public void dealWithData(JSONObject json) {
				msgListJson = json;
				updateUiHandler.post(mMsgListResults);
			}
		}, new Object[] { "shop_id", shop_id, "phone_uid", phone_uid, "begin",
				iBegin, "num", iMsgCnt, "min_msgid", minMsgId });
	}
	

	void getMsgList() {
		Log.d(tag, "into getMsgList");

		// Resetting maxMsgId to the local maximum means the next poll only appends rows stored
		// after this rebuild.
		maxMsgId = selnotiaDb.getMaxMsgid(phone_uid);
		
		// Replaces the whole list with at most 40 local rows read from offset 0. Unlike the remote
		// path, no row gets an avatar here.
		msgViewInfoList = new LinkedList<MsgViewInfo>();

		Vector<ResultMap> list = selnotiaDb.getMsgList(shop_id, phone_uid, 0, 40);

		Log.d(tag, "msg-list-size:" + (list != null ? list.size() : 0));

		if (list != null && list.size() > 0) {

			for (int i = 0; i < list.size(); i++) {
				ResultMap info = list.get(i);
				if (info != null) {

					String from = info.getString("from");
					String msg = info.getString("msg");
					String save_time = info.getString("save_time");

					long time = Long.parseLong(save_time) * 1000;
					save_time = TimeTool.getSimpleTimeStr(time);

					boolean bUser = (from != null && from.equals("user"));

					MsgViewInfo viewInfo = new MsgViewInfo();
					viewInfo.setBUser(bUser);
					viewInfo.setMsg(msg);
					viewInfo.setMsgTime(save_time);
					viewInfo.setTouxiang(null);

					if (bUser)
						viewInfo.setUserName("" + phone_name);
					else
						viewInfo.setUserName("" + shop_name);

					msgViewInfoList.add(viewInfo);

				}
			}
		}

		msgViewAdapter = new MsgViewAdapter(HttpImActivity.this, msgViewInfoList);

		if (listView != null)
			listView.setAdapter(msgViewAdapter);
		else {
			Log.d(tag, "listview is null:" + listView);
		}

		// Selects the position one past the last row, which scrolls to the bottom.
		if (msgViewInfoList != null && msgViewInfoList.size() > 0)
			listView.setSelection(msgViewInfoList.size());
	}

	/**
	 * Runs on the Timer thread and only hands work to updateUiHandler, so recvMsg touches views on
	 * the main thread.
	 */
	class UpdateUiTask extends TimerTask {
		@Override
		public void run() {
			updateUiHandler.post(mUpdateUiMsgList);
		}
	}

	/**
	 * Returns at once while a remote list load is pending, so showRemoteMsgList and this method
	 * never change the list together. The "shop_im:" flag is set on every pass that gets past that
	 * check.
	 */
	void recvMsg(Intent intent) {
		if( bLoading ) return;
		
		if (intent != null) {
			selnotiaApp.put("shop_im:" + phone_uid, "yes");
			
			int tmpMaxMsgId = selnotiaDb.getMaxMsgid(phone_uid);
			// Local ids must have grown since the last read. E.g. maxMsgId 12 and database max 15
			// fetch the rows after 12; an equal or smaller max does nothing.
			if( tmpMaxMsgId <= maxMsgId )
				return;

			Log.d(tag, "into recvMsg,intent=" + intent);

			if (msgViewInfoList == null)
				msgViewInfoList = new LinkedList<MsgViewInfo>();

			Vector<ResultMap> list = selnotiaDb.getMoreMsgList(shop_id, phone_uid, maxMsgId);

			Log.d(tag, "msg-list-size:" + (list != null ? list.size() : 0));

			if (list != null && list.size() > 0) {

				for (int i = 0; i < list.size(); i++) {
					ResultMap info = list.get(i);
					// 用户自己的消息在发送成功时已显示
					if (info != null && !"user".equals(info.getString("from"))) {

						String from = info.getString("from");
						String msg = info.getString("msg");
						String save_time = info.getString("save_time");
						
						long time = Long.parseLong(save_time) * 1000;
						save_time = TimeTool.getSimpleTimeStr(time);

						// After the filter above, this is always false here.
						boolean bUser = (from != null && from.equals("user"));

						MsgViewInfo viewInfo = new MsgViewInfo();
						viewInfo.setBUser(bUser);
						viewInfo.setMsg(msg);
						viewInfo.setMsgTime(save_time);
						viewInfo.setTouxiang(null);

						if (bUser)
							viewInfo.setUserName("" + phone_name);
						else
							viewInfo.setUserName("" + shop_name);

						msgViewInfoList.add(viewInfo);
					}
				}
			}

			if (msgViewAdapter == null) {
				msgViewAdapter = new MsgViewAdapter(HttpImActivity.this,
					msgViewInfoList);
				listView.setAdapter(msgViewAdapter);
			}
			msgViewAdapter.notifyDataSetChanged();

			if (msgViewInfoList != null && msgViewInfoList.size() > 0)
				listView.setSelection(msgViewInfoList.size());
			
			// Advanced only after the new rows are appended, so the next poll starts past them.
			maxMsgId = tmpMaxMsgId;
		}
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(tag, "into BroadcastReceiver-onReceive");

			// Broadcasts for other shops are ignored; the Intent itself is only checked for null.
			if (shop_id.equals(intent.getStringExtra("shop_id")))
				recvMsg(intent);
		}

	}

	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		@Override
		public void loadedImage(final Bitmap bm) {
			// A null bitmap leaves the default logo in place.
			if (bm == null)
				return;

			final Drawable bmp = new BitmapDrawable(bm);

			// Posted so the ImageView is changed on the handler's thread.
			updateUiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (shopLogoView != null)
						shopLogoView.setImageDrawable(bmp);
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// position indexes msgViewInfoList directly, the same list the adapter displays.
		MsgViewInfo info = msgViewInfoList.get(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("消息：" + info.getMsg());
		builder.setMessage("发送时间：" + info.getMsgTime());

		// Both buttons only dismiss the dialog.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.show();
	}

}
