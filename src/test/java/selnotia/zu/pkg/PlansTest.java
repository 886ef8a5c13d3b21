/*
 * Robolectric tests of the schedule screens. Each test starts from SelnotiaActivity, launched in
 * start(), and uses a Plan2Db opened on the application context. A test seeds plans directly with
 * savePlanInfo, then drives the list and edit screens through clicks, dialogs and pickers. Results
 * are read back from the list adapter, the database, toasts, the started service and the
 * notification manager. Times are built as "yyyy-MM-dd HH:mm" strings relative to the current
 * clock, so every expected value follows the day and minute the tests run.
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import selnotia.dbop.Plan2Db;

public class PlansTest extends AppTest {
	Plan2Db plans;

	public PlansTest() {
		super(false);
	}

	@Before
	public void start() {
		host.launch(SelnotiaActivity.class);
		plans = new Plan2Db(RuntimeEnvironment.getApplication());
	}

	/** "yyyy-MM-dd HH:mm" of now moved by the given field and amount. */
	static String time(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.set(field, c.get(field) + amount);
		return format(c);
	}

	/**
	 * %<t reuses the previous argument, so one Calendar or Date fills every field. The result is
	 * zero-padded and always 16 characters long, which day() and pick() rely on when they cut it
	 * at fixed offsets.
	 */
	static String format(Object calendarOrDate) {
		return String.format("%tY-%<tm-%<td %<tH:%<tM", calendarOrDate);
	}

	/**
	 * Keeps the first ten characters, the yyyy-MM-dd part of a format() string.
	 */
	static String day(String time) {
		return time.substring(0, 10);
	}

	/**
	 * Only works while the main activity is on top, as it is right after start().
	 */
	PlanActivity openPlans() {
		click(R.id.plan_btn);
		return (PlanActivity) host.top();
	}

	/** Each group of the plan list: its title, then its rows. */
	static List<String> groups(PlanActivity a) {
		// The group title is read under the key "group" and each row under "content". A group
		// without rows gives only its title, as the lone header in "[日程表]" shows.
		ExpandableListAdapter ad = a.getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			String s = ((Map<?, ?>) ad.getGroup(g)).get("group").toString();
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				s += " | " + ((Map<?, ?>) ad.getChild(g, c)).get("content");
			}
			out.add(s);
		}
		return out;
	}

	/** Picks a date ("yyyy-MM-dd ...") in the date dialog and a time in the time dialog, as a user would. */
	void pick(NewPlanActivity a, String time) {
		// The offsets 0-4, 5-7, 8-10, 11-13 and 14-16 match the layout from format(). DatePicker
		// months are zero-based, hence the - 1.
		a.findViewById(R.id.plan_date).performClick();
		DatePicker d = (DatePicker) dialog().findViewById(R.id.datePicker1);
		d.updateDate(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(5, 7)) - 1,
				Integer.parseInt(time.substring(8, 10)));
		press(DialogInterface.BUTTON_POSITIVE);
		a.findViewById(R.id.plan_time).performClick();
		TimePicker t = (TimePicker) dialog().findViewById(R.id.timePicker1);
		t.setCurrentHour(Integer.parseInt(time.substring(11, 13)));
		t.setCurrentMinute(Integer.parseInt(time.substring(14, 16)));
		press(DialogInterface.BUTTON_POSITIVE);
		// These checks make sure the screen shows what was picked, so a later save reads exactly
		// these values.
		assertEquals(day(time), text(a, R.id.plan_date));
		assertEquals(time.substring(11), text(a, R.id.plan_time));
	}

	@Test
	public void plansAreGroupedByDayAndTheTimeLabelRefreshes() {
		String tomorrow = day(time(Calendar.DATE, 1));
		String later = day(time(Calendar.DATE, 3));
		plans.savePlanInfo(tomorrow + " 10:00", 0, 0, "看病", null);
		plans.savePlanInfo(tomorrow + " 08:30", 1, 0, "早会", null);
		plans.savePlanInfo(later + " 20:15", 2, 0, "聚餐", null);
		plans.savePlanInfo(time(Calendar.DATE, 40), 0, 0, "太远", null);

		PlanActivity list = openPlans();
		String[] week = list.getResources().getStringArray(R.array.week_date_arr);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		String w1 = week[c.get(Calendar.DAY_OF_WEEK) - 1];
		// Adding two more days reaches the same day as time(Calendar.DATE, 3).
		c.add(Calendar.DATE, 2);
		String w3 = week[c.get(Calendar.DAY_OF_WEEK) - 1];
		assertEquals("[日程表, " + tomorrow + "[" + w1 + "] | [08:30] 早会 | [10:00] 看病, "
				+ later + "[" + w3 + "] | [20:15] 聚餐]", groups(list).toString());

		TextView label = (TextView) list.findViewById(R.id.textNowTime);
		// Blanking the label first makes the wait prove that the screen rewrites it on its own
		// within 15 seconds.
		label.setText("");
		assertTrue(host.await(15000, () -> label.getText().toString().startsWith("当前时间：")));
		assertTrue(label.getText().toString().matches("当前时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void newPlanRefusesEmptyContentAndPastTimeThenSaves() {
		click(openPlans(), R.id.new_plan);
		NewPlanActivity a = (NewPlanActivity) host.top();
		Spinner spinner = (Spinner) a.findViewById(R.id.spinner1);
		assertEquals(5, spinner.getCount());
		assertEquals("不重复", spinner.getSelectedItem());
		assertEquals(day(time(Calendar.DATE, 1)), text(a, R.id.plan_date));

		a.findViewById(R.id.new_plan).performClick();
		assertEquals(a.getString(R.string.newplan_alarm), shadowOf(dialog()).getMessage());

		type(a, R.id.editText1, "Tom's 买菜 \\");
		pick(a, time(Calendar.DATE, -1));
		a.findViewById(R.id.new_plan).performClick();
		assertEquals("创建日程失败，日程时间不能小于当前时间！", toast());
		assertFalse(a.isFinishing());

		String when = day(time(Calendar.DATE, 2)) + " 09:05";
		pick(a, when);
		spinner.setSelection(2);
		a.findViewById(R.id.new_plan).performClick();
		assertEquals("创建日程成功！", toast());
		// A successful save starts PlanAlarmService.
		assertEquals(PlanAlarmService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		host.idle();
		// Using the same start and end finds the plan at exactly that minute. dup_style holds the
		// spinner position chosen above, 2.
		assertEquals(2, plans.getPlanListBet(when, when).get(0).get("dup_style"));
		// Index 0 is the header group, so index 1 is the first day group.
		assertTrue(groups((PlanActivity) host.top()).get(1).endsWith("| [09:05] Tom's 买菜 \\"));
	}

	@Test
	public void tappedPlanOpensInEditModeToSaveOrDelete() {
		String tomorrow = day(time(Calendar.DATE, 1));
		plans.savePlanInfo(tomorrow + " 10:00", 1, 0, "看病", null);
		PlanActivity list = openPlans();
		ExpandableListView lv = list.getExpandableListView();
		// In flat list positions, 0 is the header group and 1 is tomorrow's group, so 2 is the
		// single plan row under it.
		lv.performItemClick(null, 2, 0);
		host.idle();
		NewPlanActivity a = (NewPlanActivity) host.top();
		assertEquals("修改日程", a.getTitle());
		assertEquals("看病", text(a, R.id.editText1));
		assertEquals("每天", ((Spinner) a.findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals(tomorrow, text(a, R.id.plan_date));
		assertEquals("10:00", text(a, R.id.plan_time));
		// In edit mode the create button is hidden, and saveBtn and delBtn are used instead.
		assertEquals(View.GONE, a.findViewById(R.id.new_plan).getVisibility());

		type(a, R.id.editText1, "复诊");
		pick(a, tomorrow + " 11:30");
		a.findViewById(R.id.saveBtn).performClick();
		assertEquals("保存日程成功！", toast());
		host.idle();
		// After the edit, the plan stays in tomorrow's group with its new time and text.
		assertEquals(tomorrow, groups(list).get(1).substring(0, 10));
		assertTrue(groups(list).get(1).endsWith("| [11:30] 复诊"));

		lv.performItemClick(null, 2, 0);
		host.idle();
		host.top().findViewById(R.id.delBtn).performClick();
		// Deleting asks for confirmation with the delete_note message. Once confirmed, the edit
		// screen is gone and only the header remains in the list.
		assertEquals(list.getString(R.string.delete_note), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(list, host.top());
		assertEquals("[日程表]", groups(list).toString());
	}

	/** The live threads of java.util.Timer. */
	static Set<Thread> timers() {
		// java.util.Timer names its thread "Timer-" plus a counter unless it is given a name. This
		// collects every such live thread in the process, not only the app's.
		Set<Thread> out = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && t.isAlive()) out.add(t);
		}
		return out;
	}

	@Test
	public void closedPlanScreensStopTheirClocks() {
		// Idling before the snapshot lets earlier queued work run first.
		host.idle();
		Set<Thread> before = timers();
		click(openPlans(), R.id.new_plan);
		assertEquals(before.size() + 2, timers().size());
		host.back();
		host.back();
		assertEquals(SelnotiaActivity.class, host.top().getClass());
		assertTrue(host.await(5000, () -> timers().equals(before)));
	}

	static void sleep(long ms) {
		// An interrupt fails the test instead of being ignored.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void dueRemindersNotifyOpenTheirPlanAndMoveOn() {
		while (Calendar.getInstance().get(Calendar.SECOND) >= 50) { // the plans must fire in the minute they are due
			sleep(100);
		}
		// Seconds are dropped, so this is the current minute. All five plans below are due at
		// once.
		String now = time(Calendar.MINUTE, 0);
		String[] contents = { "不重复的提醒", "每天的提醒", "每周的提醒", "每月的提醒", "每年的提醒" };
		// The repeat style is the index: 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly. The check
		// at the end expects the database ids to run from 1 to 5 in this same order.
		for (int i = 0; i < contents.length; i++) {
			plans.savePlanInfo(now, i, 0, contents[i], null);
		}
		// Expected next_time values after firing: "0" for the one-off plan, and for the others now
		// moved by one period, for example one day later for the daily plan.
		String[] next = { "0", time(Calendar.DATE, 1), time(Calendar.DATE, 7), time(Calendar.MONTH, 1), time(Calendar.YEAR, 1) };
		String following = time(Calendar.HOUR_OF_DAY, 1);
		// A plan one hour ahead, which the service must pick as its next alarm once the due ones
		// have fired.
		plans.savePlanInfo(following, 0, 0, "下一个", null);

		host.idle();
		PlanAlarmService service = (PlanAlarmService) host.services.get(0);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for both results: all five notifications shown and nextAlarmTime pointing at the
		// plan one hour ahead. This shows that firing and rescheduling have finished.
		assertTrue(host.await(15000, () -> shadowOf(nm).getAllNotifications().size() == 5
				&& following.equals(format(service.nextAlarmTime))));

		Map<String, Notification> byTitle = new HashMap<String, Notification>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			byTitle.put(shadowOf(n).getContentTitle().toString(), n);
		}
		for (int i = 0; i < contents.length; i++) {
			assertTrue(byTitle.containsKey("日程提醒：" + contents[i]));
			assertEquals(next[i], plans.getInfoById(i + 1).getString("next_time"));
		}

		// Only the first two notifications are opened. Each content intent must open the plan
		// read-only, titled "查看日程", with its text, and back closes it before the next one.
		for (int i = 0; i < 2; i++) {
			try {
				byTitle.get("日程提醒：" + contents[i]).contentIntent.send();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			host.idle();
			NewPlanActivity a = (NewPlanActivity) host.top();
			assertEquals("查看日程", a.getTitle());
			assertEquals(contents[i], text(a, R.id.editText1));
			host.back();
		}
	}
}
