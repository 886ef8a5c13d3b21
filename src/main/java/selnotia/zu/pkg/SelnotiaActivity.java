/*
 * Shows the main note list by loading notes from SelnotiaDb into two parallel arrays, one of
 * display strings and one of row ids. The arrays grow by one page whenever the user scrolls to the
 * end of a full list. An optional unlock password stored under the "passwd" key gates every
 * reload: unlockSuccess stays false until a matching password is entered, and getRefreshData does
 * nothing while it is false. Option-menu actions set up, change and delete the password, start a
 * backup through PlanAlarmService and restore through BackupTool. Child activities launched with
 * FROM_EDIT_NOTE trigger a reload when they report an edit, and an HTTP update query stores its
 * JSON reply and passes it to updateCleint through updateHandler.
 */
package selnotia.zu.pkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class SelnotiaActivity extends SelnotiaBaseActivity 
	implements AbsListView.OnScrollListener{
	/**
	 * Request code shared by the note button, the plan button and list item clicks, so
	 * onActivityResult handles results from all three the same way.
	 */
	protected static final int FROM_EDIT_NOTE = 1;

	/**
	 * Becomes true when no password is stored, after a correct entry, or after a new password is
	 * saved; getRefreshData checks it before every load.
	 */
	protected boolean unlockSuccess = false;
	/**
	 * Reflects whether a "passwd" record existed at the last query in unLock or setLock.
	 */
	protected boolean haveLock = false;

	protected SelnotiaDb dbHandler = null;
	protected Activity activity = null;

	protected ArrayAdapter arrAdapter = null;

	/**
	 * Number of slots added on each growth step, and also the starting capacity of both arrays.
	 */
	protected int page_len = 15;
	/**
	 * Count of notes returned by the last getRefreshData, never more than noteIds.length.
	 */
	protected int note_num = 0;

	/**
	 * Index i of noteList and noteIds describe the same row; unused slots hold "" and -1.
	 */
	protected String[] noteList = new String[page_len];
	protected int[] noteIds = new int[page_len];
	protected Vector<ResultMap> noteListInfos = null;

	ListView listView = null;

	AlertDialog.Builder setPasswdDialog = null;
	View modPasswdView;

	JSONObject updateJson = null;

	/**
	 * The Handler is created along with the activity, so posting mUpdateResults runs updateCleint
	 * on the activity's looper thread rather than inside the HTTP callback.
	 */
	final Handler updateHandler = new Handler();
	final Runnable mUpdateResults = new Runnable(){
		public void run(){
			updateCleint();
		}//run
	};//Runnable

    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
		activity = this;

		dbHandler = new SelnotiaDb(this);
		ResultMap useTime = dbHandler.queryKeyValue("use_time");

		// The && short-circuits, so the welcome note is saved only when no use_time record exists
		// and storing the current time in milliseconds succeeds; later launches find the record
		// and skip this block.
		if( useTime == null && dbHandler.saveKeyValue("use_time", ""+Calendar.getInstance().getTimeInMillis(), null)){
			String userInfo = getResources().getString(R.string.shuiji_wellcome_use);
			String userTitle = SelnotiaDb.getTitleOnNoteContent(userInfo);
			dbHandler.saveNoteRecord(userTitle, userInfo, null);
		}//if - first use

		// unLock must run before the list loads. With a password set it only shows the dialog and
		// leaves unlockSuccess false, so the getRefreshData inside resetNoteListAdapter fills
		// nothing until a correct entry reloads the list.
		unLock();

		listView = (ListView)findViewById(R.id.list);
		resetNoteListAdapter();
		bindButtonListener();
		bindOnNoteItemClickListener();
		listView.setOnScrollListener(this);

		startService(new Intent(this, PlanAlarmService.class));


	}//onCreate

	/**
	 * Blanks every slot, then binds a new adapter built over the current noteList array. A new
	 * adapter is needed after onScroll replaces the arrays, because the old adapter still refers
	 * to the old array.
	 */
	protected void resetNoteListAdapter(){

		for( int i = 0; i < noteList.length; ++i ){
			noteList[i]="";
			noteIds[i]=-1;
		}

		arrAdapter = 
			new ArrayAdapter<String>(this,R.layout.note_list, noteList);
		listView.setAdapter(arrAdapter);

		getRefreshData(true);
	}//resetNoteListAdapter

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){

		if( data != null ){
			Log.d("dbg", "onActivityResult: req:" + requestCode 
				+ " ret:" + resultCode + " intent:" + data);
		}//if

		// Only a result intent whose edit_or_not extra equals "edit" causes a reload, followed by
		// a jump to the "pos" extra if it is present; a null intent or any other flag leaves the
		// list as it is.
		if( requestCode == FROM_EDIT_NOTE ){			
			String editFlag = null;
			if( data != null ){
				editFlag = data.getStringExtra("edit_or_not");
			}//if

			if(editFlag != null && editFlag.equals("edit") ){
				getRefreshData(false);

				int iPos = data.getIntExtra("pos", -1);
				if( iPos != -1 ){
					listView.setSelection(iPos);
				}//if

			}//if

		}//if

	}//onActivityResult

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		return true;

	}//onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean bRet = true;

		Log.d("dbg", "menu-item-id:" + item.getItemId() + " lock-opt:" + R.id.opt_menu_lock + " haveLock:"+haveLock);

		switch(item.getItemId()){

			// Three states: a lock exists but is not open, so ask for the password; the lock is
			// open, so offer change or delete; there is no lock, so create one.
			case R.id.opt_menu_lock:
				if( haveLock && !unlockSuccess ){
					unLock();
				}else if( haveLock && unlockSuccess ){
					passwdManage();
				}else{
					setLock();
				}//if
				break;
			case R.id.opt_menu_backup:
				backupManage();
				break;
			case R.id.opt_menu_help:
				showHelpInfo();
				break;
			case R.id.opt_menu_about:
				showAboutInfo();
				break;
			// Returning false for unhandled items lets the framework pass them on.
			default:
				bRet = false;
				break;

		}//switch

		return bRet;

	}//onOptionsItemSelected

	protected void unLock(){

		// Skipped once unlocked, so later calls from the menu never prompt again.
		if( !unlockSuccess ){

			ResultMap lockInfo = dbHandler.queryKeyValue("passwd");

			this.haveLock = lockInfo != null;
			Log.d("dbg", "lockInfo:"+(lockInfo != null));
			if( haveLock ){
				Log.d("dbg", "into open dialog:");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final View textEntryView = LayoutInflater.from(this).inflate(R.layout.note_passwd, null);

				builder.setTitle("请输入解锁密码");
				builder.setView(textEntryView);

				builder.setPositiveButton( getResources().getString(R.string.unlock),  
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog,  
								int whichButton) { 

								opDialog(dialog, true);

								// The typed text is compared with the stored info_value. A
								// mismatch shows a warning and calls opDialog with false, while a
								// match reloads the list right away.
								EditText text = (EditText)textEntryView.findViewById(R.id.edit_input_number_dialog);
								String pwd = text.getText().toString();
								String db_pwd = lockInfo.getString("info_value");
								unlockSuccess = db_pwd != null && db_pwd.equals(pwd);

								Log.d("dbg", "unlockSuccess:"+unlockSuccess);

								if( pwd == null || pwd.length()==0 || !unlockSuccess ){
									AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("警告")
										.setMessage("密码输入错误！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
										});
										msgBuilder.show();
									opDialog(dialog, false);
								}else if( unlockSuccess ){
									getRefreshData(false);
								}//if
							}//onClick
						});

				// This button calls opDialog with true and leaves unlockSuccess false, so the list
				// stays blank until the user unlocks from the menu.
				builder.setNegativeButton( getResources().getString(R.string.anonymous),  
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog,  
								int whichButton) { 
								opDialog(dialog, true);
								//throw away - not to save the input-date
							}//onClick
						});

				builder.create().show();
			}else{
				// With no passwd record there is nothing to unlock, so reloads are allowed at
				// once.
				this.unlockSuccess = true;
			}//if
			Log.d("dbg", "unlockSuccess:"+unlockSuccess);
		}//if

	}//unLock

	protected void backupManage(){

		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("数据备份、恢复")
			.setMessage("备份或恢复您的数据！")
			.setPositiveButton("备份", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent( SelnotiaActivity.this,
							PlanAlarmService.class);
					// The backup itself is not done here; the service receives a "backup-db" extra
					// and handles the request.
					intent.putExtra("backup-db", true);
					startService(intent);
				}})
			.setNeutralButton("恢复", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("警告")
						.setMessage("你确定要恢复数据吗？这会覆盖你的当前数据！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Restore runs synchronously inside the click, and the list
								// reloads only when recoverData reports success.
								boolean bRet = BackupTool.recoverData();

							Toast.makeText(SelnotiaActivity.this, 
									getResources().getString(
										bRet ? R.string.recover_success: R.string.recover_failed
									)
									, Toast.LENGTH_SHORT).show();

							if( bRet ){
								getRefreshData(false);
							}//if

							}})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
							}
							);
					msgBuilder.show();

				}})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					}
					);
		msgBuilder.show();

	}//backupManage

	/**
	 * Reached from the menu only when a lock exists and is already unlocked.
	 */
	protected void passwdManage(){

		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("密码管理")
			.setMessage("你可以修改、删除解锁密码")
			.setPositiveButton("修改", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setLock();
				}})
			.setNeutralButton("删除", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("警告")
						.setMessage("你确定要删除解锁密码吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							// Removes the passwd record only after this second confirmation
							// dialog.
							dbHandler.deleteRecord("passwd");
							}})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
							}
							);
					msgBuilder.show();

				}})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					}
					);
		msgBuilder.show();

	}//passwdManage

	protected void showHelpInfo(){
		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this).setTitle("帮助信息")
			.setMessage(getResources().getString(R.string.help_info))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
			});
		msgBuilder.show();


	}//showHelpInfo

	protected void showAboutInfo(){
		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this).setTitle("关于")
			.setMessage(getResources().getString(R.string.about_info))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
			});
		msgBuilder.show();


	}//showAboutInfo

	/**
	 * Builds a new builder and inflates a new view on every call. resetPasswdDialogConfig and the
	 * click handler both read the fields from modPasswdView.
	 */
	protected void createSetPasswdDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		modPasswdView = LayoutInflater.from(this).inflate(R.layout.mod_passwd, null);

		builder.setTitle("设置密码/修改密码");
		builder.setView(modPasswdView);

		builder.setPositiveButton("确定",  
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog,  
						int whichButton) { 
						opDialog(dialog, true);

						EditText text1 = (EditText)modPasswdView.findViewById(R.id.mod_passwd_text1);
						EditText text2 = (EditText)modPasswdView.findViewById(R.id.mod_passwd_text2);

						String pwd1 = text1.getText().toString();
						String pwd2 = text2.getText().toString();

						// Checks in order: an empty field shows one warning, unequal fields show
						// another, and only two equal non-empty entries are stored.
						if( pwd1 == null || pwd2 == null 
							|| pwd1.length()==0 || pwd2.length()==0 ){
							AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("警告")
								.setMessage("密码输入不能为空")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
								});
							msgBuilder.show();
							opDialog(dialog, false);

						}else if( !pwd1.equals(pwd2) ){

							AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("警告")
								.setMessage("两次密码输入不一致")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
								});
							msgBuilder.show();
							opDialog(dialog, false);

						}else{

							boolean bRet;
							// Updates the record when a lock already exists and inserts one
							// otherwise. On success both flags become true, so the new password
							// does not have to be entered again in this session.
							if( haveLock ){
								bRet = dbHandler.updateKeyValue("passwd", pwd1, null);
							}else{
								bRet = dbHandler.saveKeyValue("passwd", pwd1, null);
							}//if

							if( !bRet ){
								AlertDialog.Builder msgBuilder = new AlertDialog.Builder(SelnotiaActivity.this).setTitle("警告")
									.setMessage("密码设置失败，请你重新输入密码！")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
									});
								msgBuilder.show();
								opDialog(dialog, false);
							}else{
								haveLock=true;
								unlockSuccess = true;
							}//if
						}//if

					}//onClick
				});

		builder.setNegativeButton("取消",  
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog,  
						int whichButton) { 
						opDialog(dialog, true);
					}//onClick
				});

		setPasswdDialog = builder;

	}//createSetPasswdDialog

	/**
	 * Must follow createSetPasswdDialog, because it uses setPasswdDialog and modPasswdView. The
	 * title depends on the haveLock value that setLock has just refreshed.
	 */
	protected void resetPasswdDialogConfig(){

		String title = haveLock ? "修改解锁密码" : "请设置密码";
		setPasswdDialog.setTitle(title);
		EditText text1 = (EditText)modPasswdView.findViewById(R.id.mod_passwd_text1);
		EditText text2 = (EditText)modPasswdView.findViewById(R.id.mod_passwd_text2);
		text1.setText("");
		text2.setText("");

	}//resetPasswdDialogConfig

	/**
	 * Re-queries the record so haveLock matches the database. The dialog opens only when there is
	 * no lock or it is already unlocked, so a locked password cannot be replaced without entering
	 * it first.
	 */
	protected void setLock(){

		ResultMap lockInfo = dbHandler.queryKeyValue("passwd");

		this.haveLock = lockInfo != null;
		if( !haveLock || unlockSuccess ){

			Log.d("dbg", ""+(lockInfo != null));
			createSetPasswdDialog();
			resetPasswdDialogConfig();
			setPasswdDialog.show();
		}//if

	}//setLock

	/**
	 * Fetches notes from offset 0 up to noteIds.length, so each call refetches every allocated
	 * slot. For example, with 30 slots and 22 notes, slots 0 to 21 get "[month-day] title" text
	 * and ids, and slots 22 to 29 reset to "" and -1.
	 */
	protected void getRefreshData( boolean fromStart ){

		if( unlockSuccess ){

			int iNum = noteIds.length;
			Vector<ResultMap> list = dbHandler.getNoteList(0, iNum);

			Log.d("dbg", "iNum:"+iNum+" note_num:"+note_num+" list.size():"
					+(list!=null?list.size():0)+" length:"+noteIds.length);

			note_num = list != null ? list.size() : 0;

			if( list != null )
				for( int i = 0; i < list.size(); ++ i ){
					noteIds[i] = (Integer)(list.get(i).get("id"));

				// Date.getMonth is zero-based, hence the +1. If create_time does not parse,
				// noteList[i] keeps its earlier text while noteIds[i] is still updated.
				Date date = TimeTool.strToDate(list.get(i).getString("create_time"));
				if( date != null ){
					noteList[i] = 
						"[" + TimeTool.simpleInt(date.getMonth()+1) + "-"
						+ TimeTool.simpleInt(date.getDate())
						+ "] " + list.get(i).getString("title");
				}//if
			}//for

			for( int i = note_num; i < noteList.length ; ++ i ){
					noteList[i]="";
					noteIds[i] = -1;
				}//for

			// The adapter was built over this same noteList array, so notifying is enough to
			// redraw the new text.
			arrAdapter.notifyDataSetChanged();
		}//if

	}//getRefreshData

	public void bindButtonListener(){

		Button note_btn = (Button)findViewById(R.id.note_btn);
		note_btn.setOnClickListener( new Button.OnClickListener() {
				public void onClick(View arg0) {

					Intent intent = new Intent( SelnotiaActivity.this,
							EditNoteActivity.class);
					// Passes the current unlock state to the child activity.
					intent.putExtra("unlock", unlockSuccess);
					startActivityForResult(intent,FROM_EDIT_NOTE);
				}//onClick
		});

		Button plan_btn = (Button)findViewById(R.id.plan_btn);
		plan_btn.setOnClickListener( new Button.OnClickListener() {
				public void onClick(View arg0) {

					Intent intent = new Intent( SelnotiaActivity.this,
							PlanActivity.class);
					intent.putExtra("unlock", unlockSuccess);
					startActivityForResult(intent,FROM_EDIT_NOTE);
				}//onClick
		});

		Button life_btn = (Button)findViewById(R.id.living_btn);
		life_btn.setOnClickListener( new Button.OnClickListener() {
				public void onClick(View arg0) {

					Intent intent = new Intent( SelnotiaActivity.this,
							LifeTabActivity.class);
					// The life screen receives ibg_udid instead of the unlock state and is started
					// without waiting for a result.
					intent.putExtra("udid", ibg_udid );
					startActivity(intent);
				}//onClick
		});

	}//bindButtonListener

	@Override 
	public void onResume(){
		super.onResume();
	}//onResume

	protected void bindOnNoteItemClickListener(){

		ListView listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
					int position, long id){

					ListView listView = (ListView)parent;

					Intent intent = new Intent( SelnotiaActivity.this, 
							EditNoteActivity.class );
					intent.putExtra("op", "edit");
					// Blank padding rows carry id -1, so tapping one passes -1 as the id.
					intent.putExtra("id", noteIds[position]);
					intent.putExtra("pos", position);
					intent.putExtra("unlock", unlockSuccess);

					startActivityForResult(intent,FROM_EDIT_NOTE);

				}//onItemClick
		});

	}//bindOnNoteItemClickListener

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){

		// True when the last row is on screen and the list is not empty.
		if( (firstVisibleItem+visibleItemCount) == totalItemCount 
			&& totalItemCount != 0  ){

			// reached the end of a full list: grow it by one page and reload
			if( note_num >= noteIds.length ){
					// Example: with 15 slots all filled (note_num 15), both arrays become 30 long
					// and the list reloads. With only 9 notes, note_num is below 15 and nothing
					// happens, so scrolling stops growing the list once the database runs out.
					noteIds = new int[note_num+page_len];
					noteList = new String[note_num+page_len];
					this.resetNoteListAdapter();
					// Returns the view to the position of the old end, since the new adapter would
					// otherwise show the list from the top.
					listView.setSelection(totalItemCount);
			}//if

		}//if

	}//onScroll

	public void onScrollStateChanged(AbsListView view, int scrollState){
	}//onScrollStateChanged

	void updateCleint(){

		try{

			// getBoolean and getString throw JSONException when a key is missing; the catch below
			// only logs it, as it does for a failing startActivity.
			if( this.updateJson != null && updateJson.getBoolean("update") ){
				String update_url = updateJson.getString("update_url");
				Log.d(tag, "update_url:"+update_url);
				// Opens update_url with a VIEW intent only when the reply sets "update" to true.
				Intent viewIntent = new  Intent("android.intent.action.VIEW", Uri.parse(update_url)); 
				startActivity(viewIntent); 
			}else{
				Log.d(tag, "not need update! update-info:"+updateJson);
			}//if

		}catch(Exception ex){
			Log.d(tag, ""+(ex != null ? ex.getLocalizedMessage(): "null"));
		}//try

	}//updateCleint

	void queryUpdateInfo(){

		Log.d(tag, "into getUpdateLifeItems");

		String version = getResources().getString(R.string.version);
		String host = getResources().getString(R.string.shop_service_host);
		String urlPath = getResources().getString(R.string.update_client_url);
		String url = "http://"+host + urlPath;
		Log.d(tag, "url:"+url);

		HttpAsyn asyn = new HttpAsyn(dbHandler);
		// Sends phone_uid and version as key-value pairs; the reply reaches dealWithData.
		asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
			public void dealWithData(JSONObject json){

				// Stores the reply in the field and posts the runnable, so updateCleint reads it
				// on the handler's thread.
				updateJson = json;
				updateHandler.post(mUpdateResults);

			}//dealWithData
		}, "phone_uid", ibg_udid, "version", version );

	}//queryUpdateInfo

}//class SelnotiaActivity
