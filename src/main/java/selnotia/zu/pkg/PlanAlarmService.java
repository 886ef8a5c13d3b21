/*
 * Runs in the background to raise a notification for each plan whose alarm time has come, and to
 * back up the database every 12 hours. onStart either backs up or restores the database when its
 * intent asks for that, or calls getNextAlarmTime. getNextAlarmTime asks Plan2Db for the next time
 * and schedules one AlarmTask on timer for that instant. When the task fires, it notifies each
 * plan matching the current time, stores each plan's following time by its repeat style, and calls
 * getNextAlarmTime again so the chain continues. The fields timer and nextAlarmTime are shared
 * between onStart and the timer thread.
 */
package selnotia.zu.pkg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.Plan2Db;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlanAlarmService extends Service{

	protected static String tag = "PlanAlarmService-TAG";

	protected Toast toast = null;

	protected Plan2Db plan2Db = null;

	protected NotificationManager manager = null;
	protected PendingIntent contentIntent = null;

	protected Notification nf = null;

	protected Intent nfIntent = null;

	/**
	 * Instant the pending AlarmTask is scheduled for; getNextAlarmTime resets it to null once that
	 * instant has passed.
	 */
	protected Date nextAlarmTime = null;

	/**
	 * Replaced by a fresh Timer on every reschedule, because a cancelled java.util.Timer cannot
	 * schedule further tasks.
	 */
	protected Timer timer = new Timer();

	protected Timer backupTimer = new Timer();

	protected static boolean bStartAlarmTask;

	/**
	 * Advanced before each post, so the first alert uses base + 1 and every alert gets a new id
	 * until the counter wraps.
	 */
	protected int notifyId = GlobalConstant.NOTIFY_ID_PLAN_ALARM_BASE;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}	

	@Override
	public void onCreate() {
		Log.d(tag, "into onCreate");

		plan2Db = new Plan2Db(this);
		toast = Toast.makeText(getApplicationContext(),"AlarmTask:" 	,
				Toast.LENGTH_LONG  ); 

		initNotification();

		// First backup runs after 1 minute (60,000 ms), then every 12 hours (43,200,000 ms), on
		// its own timer thread.
		backupTimer.schedule(new BackupTask(), 1*60*1000, 12*60*60*1000);
	}
	
	/**
	 * Delegates to BackupTool and returns its success flag, which onStart turns into a toast.
	 */
	public static boolean recoverData(){
		Log.d(tag, "into recoverData");
		return BackupTool.recoverData();
	}
	
	public static boolean backupData(){
		Log.d(tag, "into backupData");
		return BackupTool.backupData();
	}
	
	@Override
	public void onDestroy() {
		Log.d(tag, "into onDestroy");
	}	

	protected void initNotification(){
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A single Notification object is reused for every alert; notify() rewrites its text,
		// ticker and intent before each post.
		nf = new Notification(R.drawable.ic_launcher, "日程提醒", System.currentTimeMillis());

		nf.ledARGB = 0xFF00FF00;
		nf.ledOffMS = 1000;//闪烁时间间隔 灯熄灭的时间
		nf.ledOnMS = 300;//闪烁时间间隔 灯打开的时间
		nf.defaults|= Notification.DEFAULT_LIGHTS;//使能 lights
		nf.flags |= Notification.FLAG_SHOW_LIGHTS;
		nf.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		nf.flags |=Notification.FLAG_AUTO_CANCEL;//自动取消

		nf.defaults |= Notification.DEFAULT_SOUND;//带声音
		nf.defaults |= Notification.DEFAULT_VIBRATE;//带震动

		// Android reads the pattern as off and on pairs: wait 0 ms, vibrate 100 ms, pause 200 ms,
		// vibrate 300 ms.
		nf.vibrate = new long[4];
		nf.vibrate[0]=0;
		nf.vibrate[1]=100;
		nf.vibrate[2]=200;
		nf.vibrate[3]=300;
	}

	/**
	 * Opens NewPlanActivity in edit mode for the given plan, with extras that ask it to unlock,
	 * check the password and know it came from a notification.
	 */
	public void regetContent(int id){
		nfIntent = new Intent(this, NewPlanActivity.class);
		nfIntent.putExtra("unlock", true);
		nfIntent.putExtra("check_passwd", true);
		nfIntent.putExtra("edit", true);
		nfIntent.putExtra("id", id);
		nfIntent.putExtra("notify", true);
		// Each plan id gets its own PendingIntent, so every alert opens its own plan.
		contentIntent = PendingIntent.getActivity(getApplicationContext(), id, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	class AlarmTask extends TimerTask { 

		Vector<ResultMap> nowPlanList = null;

		public void notify(int id, String content, String timeStr){
			String title = SelnotiaDb.getTitleOnNoteContent(content);

			//设置通知的事件消息
			regetContent(id);
			nf.setLatestEventInfo(getApplicationContext(), "日程提醒：" + title, content, contentIntent);

			nf.tickerText = "日程提醒：" + title;

			// The modulo wraps the counter to 0 after NOTIFY_ID_RANGE - 1, so later ids restart
			// below the base and reuse old slots.
			notifyId = (notifyId+1)%GlobalConstant.NOTIFY_ID_RANGE;
			
			manager.notify(notifyId,nf);
		}

		/**
		 * The next time is derived from nowTime, the moment the alarm fired, not from the stored
		 * time. For example, a weekly plan firing Monday 08:00 gets the following Monday 08:00. An
		 * unknown style leaves bRet false, so the failure log fires as well and the plan is left
		 * unchanged.
		 */
		public void modifyNextTime(int id, Date nowTime, int dupStyle){
			//根据重复方式计算并更新下次提醒时间，不重复的置为"0"
			Date nextTime = null;
			boolean bRet = false;
			switch(dupStyle){
			case GlobalConstant.DUP_COMMON:
				bRet = plan2Db.updateNextTime(id, "0");
				break;
			case GlobalConstant.DUP_DAY:
				nextTime = TimeTool.getDateAfter(nowTime, 1);
				bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
				break;
			case GlobalConstant.DUP_WEEK:
				nextTime = TimeTool.getDateAfter(nowTime, 7);
				bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
				break;
			case GlobalConstant.DUP_MONTH:
				nextTime = TimeTool.getDateAfterMonth(nowTime, 1);
				bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
				break;
			case GlobalConstant.DUP_YEAR:
				nextTime = TimeTool.getDateAfterYear(nowTime, 1);
				bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
				break;
			default: //非法的dup style
				Log.e(tag, "Error dupStyle:" + dupStyle);
				break;
			}
			Log.d(tag,"update-bRet:" + bRet + " dupStyle:" + dupStyle + " last-alarm-time:" + nowTime + "  next-alarm-time:" + nextTime);
			if(!bRet){
				Log.e(tag,"updateNextTime failed! dupStyle:" + dupStyle + " last-alarm-time:" + nowTime + "  next-alarm-time:" + nextTime);
			}
		}

		/**
		 * Every plan returned for the current time string is notified, then rescheduled; run() then
		 * schedules the following alarm.
		 */
		public void loopCheckAlarmTime(){

			// Read once so that the query, the notifications and every next-time calculation all
			// use the same instant.
			String nowTimeStr = TimeTool.nowTime();

			Date nowTime = TimeTool.strToDate(nowTimeStr);

			nowPlanList = plan2Db.getPlanListByTime(nowTimeStr);

			if(nowPlanList != null && nowPlanList.size() != 0){

				for(int i=0;i<nowPlanList.size();++i){

					ResultMap info = nowPlanList.get(i);

					String content = info.getString("content");

					// The row map must hold Integer values under "id" and "dup_style", because
					// they are unboxed directly.
					int planId = (Integer)info.get("id");

					int dupStyle = (Integer)info.get("dup_style");

					// The notification is posted before the update, so it appears even if updating
					// the next time fails.
					notify(planId, content, nowTimeStr);
					modifyNextTime(planId, nowTime, dupStyle);
				}
			}
			else{
				Log.e(tag, "nowPlanList is NULL!");
			}	 
		}

		@Override 
		public void run() {

			// Rescheduling runs after the updates so that the next-time query sees the times just
			// written.
			loopCheckAlarmTime();
			getNextAlarmTime();

			Log.d("dbg","AlarmTask-------------------: at:" + TimeTool.nowTime());
		}
	} 

	protected void getNextAlarmTime() {

		Log.d(tag, "into getNextAlarmTime");

		String nextTime = plan2Db.getLastTime(TimeTool.nowTime());

		Log.d(tag, "nextTime:" + nextTime + "   nextAlarmTime:" + nextAlarmTime);
		if(nextAlarmTime != null)
			Log.d(tag, "nextAlarmTime:"+ nextAlarmTime.getTime() + "   Systemtime:" + System.currentTimeMillis());
		// A stored time already in the past is dropped so it cannot match and block a reschedule.
		// For example, 08:00 stored at 08:01 becomes null.
		nextAlarmTime = (nextAlarmTime != null && nextAlarmTime.getTime()>=System.currentTimeMillis())?nextAlarmTime:null;

		//whether exist next alram time
		if(nextTime != null){
			Date alarmTime = TimeTool.strToDate(nextTime);

			//only reschedule AlarmTask when the next time differs from the one already set.
			if(alarmTime != null && !alarmTime.equals(nextAlarmTime)){
				// Both branches only log; whether the new time is earlier or later, the timer is
				// replaced below.
				if(nextAlarmTime == null || alarmTime.getTime()<nextAlarmTime.getTime()){
					Log.d(tag, "new timer:" + alarmTime + " last nextTime:" + nextAlarmTime);
				}
				else{
					if(nextAlarmTime != null && alarmTime.getTime()>nextAlarmTime.getTime()){
						Log.d(tag, "old plan-time:" + nextAlarmTime + " delete!");
					}
				}
				// Cancelling discards any AlarmTask still pending, so only one alarm is ever
				// scheduled at a time.
				timer.cancel();
				timer = new Timer();
				nextAlarmTime = alarmTime;
				timer.schedule(new AlarmTask(), nextAlarmTime);

			}
			else{
				// Reached when the time string does not parse or equals the alarm already
				// scheduled.
				Log.d(tag, "alarmTime:" + alarmTime + " already run!");
			}
		}
	}

	class BackupTask extends TimerTask {

		@Override
		public void run() {

			Log.d(tag, "into BackupTask-run");

			backupData();
		}
	}

	/**
	 * "backup-db" takes precedence over "recover-db"; only when neither extra is set does the
	 * alarm get rescheduled.
	 */
	@Override
    public void onStart(Intent intent, int startId) {
		if(intent != null)
		{
			Log.d("dbg", "PlanAlarmService - onStart!");

			intent.getExtras();

			boolean bBackupData = intent.getBooleanExtra("backup-db", false);

			if (bBackupData){
				boolean bRet = backupData();
				Toast.makeText(this, getResources().getString( bRet ? R.string.backup_success : R.string.backup_failed ), Toast.LENGTH_SHORT).show();
			}
			else{
				boolean bRecoverDB = intent.getBooleanExtra("recover-db", false);
				if (bRecoverDB){
					boolean bRet = recoverData();
					Toast.makeText(this, getResources().getString( bRet ? R.string.recover_success : R.string.recover_failed ), Toast.LENGTH_SHORT).show();
				}
				else
					getNextAlarmTime();
			}
		}
	}
}
