/*
 * Creates, edits, views or deletes one plan stored through Plan2Db. onCreate reads the intent
 * extras into mode flags, loads the stored row when editing, fills the date, time, repeat-style
 * spinner and content fields, and then wires buttons whose visibility depends on those flags. The
 * date and time pickers write into the shared iYear..iMinute fields and the underlined labels, but
 * savePlan2Db builds the start time from the label text. A successful save or delete starts
 * PlanAlarmService, and a Timer posts to a Handler every ten seconds to refresh the current-time
 * label on the main thread.
 */
package selnotia.zu.pkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import selnotia.dbop.Plan2Db;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NewPlanActivity extends Activity {

	protected String tag = "NewPlanActivity-TAG";
	/**
	 * True only when the intent asked for edit mode and a row for planId was found; initData
	 * clears it otherwise, so code that checks it can read planInfo without a null check.
	 */
	protected boolean editMode = false;
	protected int planId = 0;
	/**
	 * Without this flag from the intent, savePlan2Db refuses to save and only shows a warning.
	 */
	protected boolean unlockSuccess = false;
	/**
	 * When set, the screen only views the plan: back does not save, and the save and delete
	 * buttons get no click listener.
	 */
	protected boolean bFromNotification = false;
	/**
	 * Holds the result of the last save or delete; click handlers read it right after savePlan2Db
	 * to decide whether to finish.
	 */
	protected boolean bOpSuccess = false;
	protected ArrayAdapter<String> spinnerAdapter = null;
	protected Plan2Db dbHandler = null;
	protected Spinner spinner = null;
	protected EditText editText = null;
	protected TextView planDate = null,planTime = null;
	/**
	 * Holds the currently picked date and time; iMonth is zero-based, as in Date and DatePicker,
	 * so 0 means January.
	 */
	int iYear = 0,iMonth = 0,iDay = 0,iHour = 0,iMinute = 0;
	protected ResultMap planInfo = null;
	protected String content = null;
	protected String []dupAlarmStrs = null;
	protected String dupStyleStr = null;
	protected Date nextDate = null;
    protected Intent intent = null;
    protected Timer refreshTextTimer = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.new_plan);

        dbHandler = new Plan2Db(this);
        // initData must run first, because initWidget and the spinner selection below read
        // editMode and planInfo.
        initData();
		initWidget();
		initSpinner();
		// In edit mode this selects the stored dup_style by index, which matches because
		// initSpinner fills the spinner from the same plan_dup_styles array.
		spinner.setSelection(editMode?(Integer)planInfo.get("dup_style"):0,true);
		bindCreateBtnListener();
		bindPlanDateTimeListener();
		bindEditModeBtnListener();
        // The task runs on a timer thread starting at once and then every 10000 ms; onDestroy
        // cancels it.
        refreshTextTimer = new Timer();
        refreshTextTimer.schedule(new NowTimeTask(),0, 10000);
		if(editMode && bFromNotification)
			this.setTitle(getResources().getString(R.string.view_plan));
		else if(editMode)
			this.setTitle(getResources().getString(R.string.edit_plan));
	}

	protected void initData() {
        intent = getIntent();
        unlockSuccess = intent.getBooleanExtra("unlock",false);
        editMode = intent.getBooleanExtra("edit",false);
        planId = intent.getIntExtra("id", 0);
        bFromNotification = intent.getBooleanExtra("notify", false);

		// If the row is missing, the screen falls back to create mode instead of failing later on
		// a null planInfo.
		if (editMode) {
			planInfo = dbHandler.getInfoById(planId);
			if (planInfo == null) {
				editMode = false;
				Log.e("error", "id:" + planId + " info is null!");
			}
		}
	}

	protected void initWidget() {
		planDate = (TextView) findViewById(R.id.plan_date);
		planTime = (TextView) findViewById(R.id.plan_time);
		spinner = (Spinner) findViewById(R.id.spinner1);
		editText = (EditText) findViewById(R.id.editText1);
		Date aftherDay;
		// The default time is one day ahead for a new plan; for an edit it is the stored
		// next_time, or now when next_time is the string "0".
		if (!editMode) 
			aftherDay = TimeTool.getDateAfter(Calendar.getInstance().getTime(), 1);
		else if(planInfo.getString("next_time").equals("0"))
			aftherDay = Calendar.getInstance().getTime();
		else
			aftherDay = TimeTool.strToDate(planInfo.getString("next_time"));

        // The deprecated Date getters are used here: getYear counts from 1900, so 124 becomes
        // 2024, and getMonth is zero-based.
        iYear = aftherDay.getYear()+1900;
        iMonth = aftherDay.getMonth();
        iDay = aftherDay.getDate();
        iHour = aftherDay.getHours();
        iMinute = aftherDay.getMinutes();
        planDate.setText(TimeTool.date2Str(aftherDay));
        planTime.setText((TimeTool.simpleInt(iHour))+":"+(TimeTool.simpleInt(iMinute)));

		content = editMode ? planInfo.getString("content") : "";
		String []dupStrs = getResources().getStringArray(R.array.plan_dup_styles);
		// The stored dup_style is an index into plan_dup_styles.
		dupStyleStr = dupStrs[editMode ? (Integer)planInfo.get("dup_style") : 0];
		editText.setText(content);
	}

    /**
     * Runs on the main thread, called from RefreshHandler for each timer tick.
     */
    protected void getNowTimeText()
    {
        TextView nowTimeView = (TextView)findViewById(R.id.textNowTime);
        String labelName = getResources().getString(R.string.nowtime_label);
        nowTimeView.setText(labelName+TimeTool.nowTime());
    }

	protected void initSpinner()
	{
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		dupAlarmStrs = getResources().getStringArray( R.array.plan_dup_styles); 
		spinnerAdapter = new ArrayAdapter<String>( this,android.R.layout.simple_spinner_item, dupAlarmStrs );
		spinner.setAdapter(spinnerAdapter);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// No listener is set because the selection is read only when saving.
		spinner.setOnItemSelectedListener(null);
		spinner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back saves with bExit true, so failures appear as toasts rather than dialogs; the screen
		// closes whether or not the save succeeded.
		if(!bFromNotification)
			savePlan2Db(true);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		Log.d("dbg","into onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the ten-second refresh so the timer thread does not keep posting after the
		// activity is gone.
		refreshTextTimer.cancel();
		super.onDestroy();
	}

	protected void bindCreateBtnListener() {
		Button btn = (Button) findViewById(R.id.new_plan);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				savePlan2Db(false);
				if(bOpSuccess)
					finish();

			}
		});
		// The create button is shown only for a new plan not opened from a notification; it
		// finishes only after a successful save, so a failed check leaves the form open.
		if(!editMode && !bFromNotification)
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.GONE);

	};

	protected void bindEditModeBtnListener() {
		Button btn = (Button) findViewById(R.id.saveBtn);
		// When opened from a notification, the save and delete buttons get no listener, so tapping
		// them does nothing.
		if(!bFromNotification)
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					savePlan2Db(false);
					if(bOpSuccess)
						finish();
				}
			});
		// The save and delete buttons are shown only in edit mode, which initData may have cleared
		// if the row was missing.
		if(editMode)
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.GONE);

		btn = (Button) findViewById(R.id.delBtn);
		if(!bFromNotification)
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					delPalnFromDb();
				}
			});
		if(editMode)
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.GONE);


	};


	protected void delPalnFromDb()
	{
		// Asks for confirmation first; the negative button only closes the dialog.
		new AlertDialog.Builder(this).setTitle("警告")
			.setMessage(getResources().getString(R.string.delete_note))
		    .setPositiveButton("确定", 
		      new DialogInterface.OnClickListener() 
		    	{
		    		public void onClick(DialogInterface dialog, int which) 
		    		{
						// The row is deleted only in edit mode, but PlanAlarmService is started
						// and the screen finishes either way.
						if (editMode) {
							dbHandler.deletePlanInfo(planId);
							bOpSuccess = true;
						}
	
						startService(new Intent(
								NewPlanActivity.this,
								PlanAlarmService.class));
					finish();
		    		}
		    }
		  ).setNegativeButton("取消",
		    new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog, int which) 
		      {
		      } 
		    }).create().show();;
	}

	/**
	 * Checks run in this order: unlock flag, non-empty content, start time after now, then insert
	 * or update. Each failed check returns early with bOpSuccess false. bExit chooses a toast,
	 * because the screen is closing, or a modal dialog, because the screen stays open.
	 */
	protected void savePlan2Db(boolean bExit) {
		bOpSuccess = false;
		String alarm = getResources().getString(R.string.alarm);
		String ok = getResources().getString(R.string.ok);
		if(!unlockSuccess){
			if(bExit){
				Toast.makeText(
						this.getApplicationContext(),
						"请您先解锁！",
						Toast.LENGTH_SHORT).show();
			}else{
				new AlertDialog.Builder(this).setTitle(alarm)
				.setMessage("请您先解锁！")
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
			return;	
		}

		String content = editText.getText().toString();
		Log.d("dbg", "plan-content:"+content);
		if (content == null || content.length() == 0) {
			if(bExit){
				Toast.makeText(
						this.getApplicationContext(),
						"您输入的日程内容为空，保存失败！",
						Toast.LENGTH_SHORT).show();
			}else{
				String alarmInfo = getResources().getString(R.string.newplan_alarm);
				new AlertDialog.Builder(this).setTitle(alarm)
				.setMessage(alarmInfo)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
			return;	
		}

		// The start time is rebuilt from the two label texts joined by a space; the labels may
		// hold underline spans, and concatenation uses their plain characters.
		String beginTime = planDate.getText() + " "
				+ planTime.getText();
		// A time equal to or before now is rejected, and this check always uses a toast. An edit
		// loaded with next_time "0" starts at the load time, so it must be moved forward before it
		// can be saved.
		if(TimeTool.strToDate(beginTime).getTime() <= System
                        .currentTimeMillis()){
			Toast.makeText(
					this.getApplicationContext(),
					"创建日程失败，日程时间不能小于当前时间！",
					Toast.LENGTH_LONG).show();
			return;
		}

		String dupStyle = spinner.getSelectedItem().toString();
		String []dupStyleArr = getResources().getStringArray( R.array.plan_dup_styles );
		int dupStyleInt = 0;
		// Maps the selected label back to its index by string comparison; with no match it stays
		// 0, and equal labels would resolve to the last match.
		for(int i = 0;i < dupStyleArr.length;++i)
			if(dupStyle.equals( dupStyleArr[i] ))
				dupStyleInt = i;
		Log.d("dbg","save----dupStyle:"+dupStyle+" dupStyleInt:"+dupStyleInt);

		int alarmStyle = 0;
		// The time is parsed and then reformatted with dateToTimeStr before storage, the same
		// helper PlanActivity uses for the upper bound passed to getPlanListBet.
		beginTime = TimeTool.dateToTimeStr(TimeTool
                .strToDate(beginTime));
		Log.d("dbg", "plan-beginTime:"+beginTime +" dup-style:"+dupStyle);
		boolean bRet;
		if (editMode)
			bRet = dbHandler.updatePlanInfo(planId,content,null,beginTime,dupStyleInt,alarmStyle);
		else
			bRet = dbHandler.savePlanInfo(beginTime, dupStyleInt,alarmStyle, content,null);
		bOpSuccess = bRet;

		String opStr = "";
		if(editMode)
			opStr = "保存";
		else
			opStr = "创建";

		Log.d("dbg","bRet:"+bRet);
		String s = "";
		s = bRet ? opStr+"日程成功！": opStr+"日程失败！";
		
		Toast.makeText(
				this.getApplicationContext(),s, Toast.LENGTH_SHORT)
				.show();
		// The service is started only after a successful write.
		if(bRet)
			startService(new Intent(this,PlanAlarmService.class));

	}

	/**
	 * Underlines both labels. Each tap opens a picker dialog preset from the iYear..iMinute
	 * fields; OK writes the picked values back into those fields and relabels, while cancel
	 * changes nothing.
	 */
	protected void bindPlanDateTimeListener() {
		TextView editDate = (TextView) findViewById(R.id.plan_date);
		editDate.setText(Html.fromHtml("<u>"+(editDate.getText().toString())+"</u>"));

		TextView editTime = (TextView) findViewById(R.id.plan_time);
		editTime.setText(Html.fromHtml("<u>"+(editTime.getText().toString())+"</u>"));

        editDate.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View arg0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewPlanActivity.this);  
            final View tmpView = LayoutInflater.from(NewPlanActivity.this).inflate(
                    R.layout.date_select, null);
			DatePicker date = (DatePicker)tmpView.findViewById(R.id.datePicker1);
            date.updateDate(iYear,iMonth,iDay);

            builder.setTitle("请选择日期");
            builder.setView(tmpView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {  
                    DatePicker date = (DatePicker)tmpView.findViewById(R.id.datePicker1);
                    Log.d("dbg",date.getYear()+"-"+(date.getMonth()+1)+"-"+date.getDayOfMonth());
                    iYear = date.getYear();
                    iMonth = date.getMonth();
                    iDay = date.getDayOfMonth();

                    // The month is shifted back to one-based for display, so iMonth 2 is shown as
                    // month 3.
                    String dateStr = TimeTool.simpleInt(iYear)+"-"+TimeTool.simpleInt(iMonth+1)+"-"+TimeTool.simpleInt(iDay); 

        	        planDate.setText(Html.fromHtml("<u>"+dateStr+"</u>"));
                }  
            });  
            builder.setNegativeButton(getResources().getString(R.string.cacel), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {  
                }  
            });  
            builder.show();  

            }  
		});

        editTime.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View arg0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewPlanActivity.this);  
            final View tmpView = LayoutInflater.from(NewPlanActivity.this).inflate(
                    R.layout.time_select, null);
			TimePicker time = (TimePicker)tmpView.findViewById(R.id.timePicker1);
            time.setCurrentHour(iHour);
            time.setCurrentMinute(iMinute);

            builder.setTitle("请选择时间");
            builder.setView(tmpView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {  
                    TimePicker time = (TimePicker)tmpView.findViewById(R.id.timePicker1);
                    Log.d("dbg",time.getCurrentHour()+":"+time.getCurrentMinute());
                    iHour = time.getCurrentHour();
                    iMinute = time.getCurrentMinute();

                    String timeStr = TimeTool.simpleInt(iHour)+":"+TimeTool.simpleInt(iMinute); 

        	        planTime.setText(Html.fromHtml("<u>"+timeStr+"</u>"));
                }  
            });  
            builder.setNegativeButton(getResources().getString(R.string.cacel), new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {  
                }  
            });  
            builder.show();  

            }  
		});

	}


    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there;
     * message code 0 is the only one handled.
     */
    protected Handler mHandler = new RefreshHandler();  
    class RefreshHandler extends Handler {  
      
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            switch(msg.what) {
            	case 0:
                	getNowTimeText();
            	    break;
            }
        }  
    }  

    /**
     * Runs on the Timer thread and posts message code 0 instead of touching views directly.
     */
    class NowTimeTask extends TimerTask {  
        @Override  
        public void run() {  
            Message msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg);
        }  
      
    }  

}
