/*
 * Lists plans due within the next iShowDaysNum days as an expandable list. Group 0 is a fixed
 * header, followed by one group per run of same-day plans, each child showing a time and content.
 * getPlanList rebuilds everything on create and on each resume, and fills planIdList and planNums
 * so a child click can be mapped back to a plan id and opened in NewPlanActivity for editing.
 * Plans are listed only when the unlock extra is true, and that flag is forwarded on each launch.
 */
package selnotia.zu.pkg;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import selnotia.dbop.Plan2Db;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlanActivity extends ExpandableListActivity  {

    protected String tag = "PlanActivity-TAG";
	protected boolean unlockSuccess = false;
	protected Plan2Db dbHandler = null;
	protected Activity activity = null;
	protected ArrayAdapter arrAdapter = null;
	protected Intent intent = null;
    static final protected int FROM_NEW_PLAN = 3;
    /**
     * Sets the window length in days and also caps the number of day groups.
     */
    int iShowDaysNum = 30;
    int iPlanNum = 0;
    /**
     * planNums[k] is the index in planIdList of the first plan in day group k+1.
     */
    int []planNums = new int[iShowDaysNum+1];
    /**
     * Holds plan ids in display order, flattened across all day groups.
     */
    Vector<Integer> planIdList = new Vector<Integer>(); 
    /**
     * Counts all groups, including the header.
     */
    protected int iGroupCnt = 0;
    protected Timer refreshTextTimer = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.plan_list);
       dbHandler = new Plan2Db(this);
        unlockSuccess = getIntent().getBooleanExtra("unlock",false);
        
        Log.d("dbg","now-date:"+TimeTool.nowDate()+" monday:"+TimeTool.weekFirstDate()+" 星期三:"+TimeTool.weekDate(Calendar.WEDNESDAY));
        intent = new Intent(getIntent());
        initWidget();
        getPlanList();
        bindNewPlanButtonListener();
    }

    protected void initWidget()
    {
        getNowTimeText();
        refreshTextTimer = new Timer();
        refreshTextTimer.schedule(new NowTimeTask(),0, 10000);
    }

    protected void getNowTimeText()
    {
        TextView nowTimeView = (TextView)findViewById(R.id.textNowTime);
        String labelName = getResources().getString(R.string.nowtime_label);
        nowTimeView.setText(labelName+TimeTool.nowTime());
    }

    protected void getPlanList()
    {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();

        // Cleared because this runs again on every resume and must not keep stale ids.
        planIdList.clear();

        // The header group has an empty child list.
        Map<String, String> firstMap = new HashMap<String, String>();
        String fistGroupTitle = "日程表";
        firstMap.put("group", fistGroupTitle);
        list.add(firstMap);
        List<Map<String, String>> fistListChild = new ArrayList<Map<String, String>>();
        childs.add(fistListChild);

        String nowDateStr = TimeTool.nowTime();
        Date nowDate = TimeTool.strToDate(nowDateStr);

        String [] weekDateStrs = getResources().getStringArray(R.array.week_date_arr);

        iPlanNum = 0;
        int iCnt = 0;
        int iPos = 0;

        Date someDaysLater = TimeTool.getDateAfter(Calendar.getInstance().getTime(), iShowDaysNum);

		// The grouping below merges only consecutive rows, so one day forms one group only when
		// its rows are adjacent in resultList.
		Vector<ResultMap> resultList = dbHandler.getPlanListBet(TimeTool.nowTime(),TimeTool.dateToTimeStr(someDaysLater));
        Log.d(tag,"resultList-size:"+(resultList != null?resultList.size():0));
		// When locked or when there are no rows, only the header group is shown.
		if (resultList != null && resultList.size() > 0 && unlockSuccess) {
            // Each pass consumes one run of same-day rows starting at iPos, and stops after
            // iShowDaysNum groups or when the rows run out.
            for(int i = 0;i < iShowDaysNum && iPos < resultList.size();++i)
            {
                ResultMap info = resultList.get(iPos);
                Date showDate = TimeTool.strToDate(info.getString("next_time"));
                // getDay is 0 for Sunday and indexes week_date_arr.
                String weekDay = weekDateStrs[showDate.getDay()];
                String weekDayStr = TimeTool.date2Str(showDate);

                Map<String, String> map = new HashMap<String, String>();
                String groupTitle = weekDayStr+"["+weekDay+"]";
                map.put("group", groupTitle);

                List<Map<String, String>>listChild = new ArrayList<Map<String, String>>();
                String onlyDateStr = TimeTool.date2Str(showDate);

                // collect all plans that fall on the same day as showDate
                int j = iPos;
                for(;j < resultList.size();++j)
                {
                    ResultMap tmpInfo = resultList.get(j);
                    String nextTime = tmpInfo.getString("next_time");
                    // A row belongs to the current day when its next_time string starts with that
                    // day's date string.
                    if(!(nextTime.indexOf(onlyDateStr) == 0))
                        break;
                    planIdList.add((Integer)tmpInfo.get("id"));
                    Map<String, String> map0 = new HashMap<String, String>();
                    Date planDate = TimeTool.strToDate(tmpInfo.getString("next_time"));
                    map0.put("content","["+TimeTool.dateToOnlyTimeStr(planDate)+"] "+tmpInfo.getString("content"));
                    listChild.add(map0);
                }
                // Example: runs of 2 and 3 plans give planNums [0, 2], then iPlanNum 5 and iCnt 2.
                planNums[iCnt] = iPlanNum;
                iPlanNum += (j-iPos);
                ++iCnt;
                iPos = j;
                list.add(map);
                childs.add(listChild);
            }
		}	

		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this,
				list, R.layout.plan_date, new String[] { "group" },
				new int[] { R.id.plan_date}, childs,R.layout.plan_item,
				new String[] { "content" },
				new int[] { R.id.plan_info });
		setListAdapter(adapter);

		ExpandableListView listView = getExpandableListView();
		// The +1 accounts for the header group.
		iGroupCnt = iCnt+1;
        Log.d(tag,"listView-group-cnt:"+iGroupCnt);
		for (int i = 0; i < iGroupCnt; i++) {
		    listView.expandGroup(i);
		}

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading here shows plans created, edited or deleted in NewPlanActivity when the user
        // returns.
        getPlanList();
    }

    @Override
    public void onDestroy()
    {
        refreshTextTimer.cancel();
        super.onDestroy();
    }

	
    @Override
    public void onGroupCollapse(int pos)
    {
        ExpandableListView listView = getExpandableListView();
        // Collapsing the header collapses every day group; other groups collapse alone.
        if (pos == 0) {
            for (int i = 1; i < iGroupCnt; i++) 
                listView.collapseGroup(i);
            return;
        }
    }

    @Override
    public void onGroupExpand(int pos)
    {
        ExpandableListView listView = getExpandableListView();
        // Expanding the header expands every day group again.
        if (pos == 0) {
            for (int i = 1; i < iGroupCnt; i++) 
                listView.expandGroup(i);
            return;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // groupPosition - 1 skips the header, so group 2, child 1 with planNums [0, 2] reads
        // planIdList index 3.
        int plan_id = planIdList.get(planNums[groupPosition-1] + childPosition);
        Intent intent = new Intent(this,NewPlanActivity.class);
        intent.putExtra("unlock",unlockSuccess);
		intent.putExtra("id",plan_id);
		intent.putExtra("edit",true);
        startActivity(intent);
        return false;
    }

	/**
	 * Opens NewPlanActivity in create mode, passing on the unlock flag.
	 */
	protected void bindNewPlanButtonListener() {
		Button newPlanBtn = (Button) findViewById(R.id.new_plan);
		newPlanBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						PlanActivity.this,
						NewPlanActivity.class);
				intent.putExtra("unlock",unlockSuccess);
				startActivity(intent);
			}
		});
	}

    /**
     * The handler is created on the main thread, so the label update in handleMessage runs there.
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
     * Runs on the Timer thread and only posts message code 0.
     */
    class NowTimeTask extends TimerTask {  
        @Override  
        public void run() {  
            Message msg = mHandler.obtainMessage(0);
			mHandler.sendMessage(msg);
        }  
      
    }  

}
