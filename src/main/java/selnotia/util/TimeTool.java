/*
 * Formats Calendar, Date and epoch-millisecond values as zero-padded "yyyy-MM-dd", "HH:mm" and
 * "yyyy-MM-dd HH:mm" strings in the default time zone. It also parses "yyyy-MM-dd HH:mm" text back
 * to a Date and shifts dates by days, months or years through lenient Calendar field arithmetic.
 * Most formatters use simpleInt for two-digit padding and date2Str for the date part. The relative
 * helpers compare a time against the current clock and fall back to longToStr's date-only string.
 * All methods are static and share no state, so calls need no order.
 */
package selnotia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTool
{
  /**
   * Builds "yyyy-MM-dd HH:mm:ss" with a 0–23 hour, appending a literal 0 before any field below
   * 10; month index 2, day 5, time 9:07:03 gives "…-03-05 09:07:03".
   */
  public static String getTimeString(Calendar c)
  {
    StringBuffer timeStr = new StringBuffer();
    int yyyy = c.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so adding 1 yields 1–12.
    int mm = c.get(Calendar.MONTH) + 1;
    int dd = c.get(Calendar.DATE);
    int hh = c.get(Calendar.HOUR_OF_DAY);
    int MM = c.get(Calendar.MINUTE);
    int SS = c.get(Calendar.SECOND);
    int MI = c.get(Calendar.MILLISECOND);
    timeStr.append(yyyy);
    timeStr.append("-");
    if (mm < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(mm);
    timeStr.append("-");
    if (dd < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(dd);
    timeStr.append(" ");
    if (hh < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(hh);
    timeStr.append(":");
    if (MM < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(MM);
    timeStr.append(":");
    if (SS < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(SS);
    return timeStr.toString();
  }
  
  /**
   * Uses the same padding as getTimeString but stops after the day, giving "yyyy-MM-dd".
   */
  public static String getDateString(Calendar c)
  {
    StringBuffer timeStr = new StringBuffer();
    int yyyy = c.get(Calendar.YEAR);
    int mm = c.get(Calendar.MONTH) + 1;
    int dd = c.get(Calendar.DATE);
    int hh = c.get(Calendar.HOUR_OF_DAY);
    int MM = c.get(Calendar.MINUTE);
    int SS = c.get(Calendar.SECOND);
    int MI = c.get(Calendar.MILLISECOND);
    timeStr.append(yyyy);
    timeStr.append("-");
    if (mm < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(mm);
    timeStr.append("-");
    if (dd < 10)
    {
      timeStr.append(0);
    }
    timeStr.append(dd);
    return timeStr.toString();
  }
  
  /**
   * Reads time as epoch milliseconds in the default zone and returns only the date part, as
   * longToDateStr does.
   */
  public static String longToStr(long time)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    return getDateString(c);
  }
  
  public static String longToDateStr(long time)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    return getDateString(c);
  }
  
  /**
   * Both the current time and time are truncated to whole seconds before subtracting. A gap under
   * 60 seconds, including a future time whose diff is negative, gives a fixed label. Under 60
   * minutes gives the minute count plus a suffix, under 24 hours the hour count plus a suffix, and
   * anything older the date only. For example, 5400 seconds ago gives minutes 90 and hours 1, so
   * the hours branch is taken.
   */
  public static String getFriedlyTimeStr(long time)
  {
    Calendar c = Calendar.getInstance();
    long now = c.getTimeInMillis() / 1000L;
    // The original milliseconds are kept because time is divided in place below and longToStr
    // needs milliseconds.
    long millis = time;
    time /= 1000L;
    long diff = now - time;
    long minutes = diff / 60L;
    long hours = minutes / 60L;
    long days = hours / 24L;
    long months = days / 30L;
    long years = days / 365L;
    String str;
    if (diff < 60L) {
      str = "刚刚";
    } else if (minutes < 60L) {
      str = minutes + "分钟前";
    } else if (hours < 24L) {
      str = hours + "小时前";
    } else {
      str = longToStr(millis);
    }
    return str;
  }
  
  /**
   * A time on today's date (same date2Str text as now) gives "HH:mm". Any other day gives only
   * "yyyy-MM-dd", whereas getSimpleTimeStr also appends the time.
   */
  public static String getSimpleTimeStr2(long time)
  {
    String str = null;
    Calendar c = Calendar.getInstance();
    // now must be taken before setTimeInMillis reuses the calendar, or the date would be compared
    // with itself.
    Date now = c.getTime();
    c.setTimeInMillis(time);
    Date date = c.getTime();
    if (date2Str(now).equals(date2Str(date))) {
      str = simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
    } else {
      str = longToStr(time);
    }
    return str;
  }
  
  public static String getSimpleTimeStr(long time)
  {
    String str = null;
    Calendar c = Calendar.getInstance();
    Date now = c.getTime();
    c.setTimeInMillis(time);
    Date date = c.getTime();
    if (date2Str(now).equals(date2Str(date))) {
      str = simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
    } else {
      str = longToStr(time) + " " + simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
    }
    return str;
  }
  
  /**
   * Packs the date as a yyyyMMdd integer; year Y, month index 2, day 9 gives Y*10000 + 3*100 + 9.
   * Null gives 0.
   */
  public static int dateToInt(Date date)
  {
    if (date == null) {
      return 0;
    }
    // Date.getYear counts from 1900 and getMonth is zero-based, hence the offsets.
    int iYear = date.getYear() + 1900;
    int iMonth = date.getMonth() + 1;
    int iDay = date.getDate();
    return iYear * 10000 + iMonth * 100 + iDay;
  }
  
  /**
   * Input must start with "yyyy-MM-dd HH:mm". Unparseable or null input is caught and printed, and
   * the method returns null.
   */
  public static final Date strToDate(String strTime)
  {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Date date = null;
    try
    {
      date = formatter.parse(strTime);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return date;
  }
  
  /**
   * Requires a non-null date; it yields "HH:mm" only.
   */
  public static final String dateToOnlyTimeStr(Date date)
  {
    return simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
  }
  
  /**
   * A null date returns the all-zero placeholder instead of throwing.
   */
  public static final String dateToTimeStr(Date date)
  {
    String str = "0000-00-00 00:00";
    try
    {
      if (date == null) {
        return str;
      }
      str = date2Str(date) + " " + simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return str;
  }
  
  public static Date getDateBefore(Date d, int day)
  {
    Calendar now = Calendar.getInstance();
    now.setTime(d);
    // Setting the date outside the month's range is allowed in lenient mode, so the calendar
    // rolls over. For example, Mar 2 minus 3 days gives Feb 27 or 28, depending on the year.
    now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
    return now.getTime();
  }
  
  /**
   * A positive day moves forward and carries across month and year ends, so Dec 30 plus 5 days
   * gives Jan 4 of the next year.
   */
  public static Date getDateAfter(Date d, int day)
  {
    Calendar now = Calendar.getInstance();
    now.setTime(d);
    now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
    return now.getTime();
  }
  
  public static Date getDateAfterMonth(Date d, int iMonth)
  {
    Calendar now = Calendar.getInstance();
    now.setTime(d);
    // The overflow carries into the year, so Nov plus 3 months is Feb of the next year. Jan 31
    // plus 1 month rolls past the end of February into early March.
    now.set(Calendar.MONTH, now.get(Calendar.MONTH) + iMonth);
    return now.getTime();
  }
  
  public static Date getDateAfterYear(Date d, int iYear)
  {
    Calendar now = Calendar.getInstance();
    now.setTime(d);
    // Feb 29 plus 1 year becomes Mar 1 when lenient.
    now.set(Calendar.YEAR, now.get(Calendar.YEAR) + iYear);
    return now.getTime();
  }
  
  /**
   * Pads only values below 10 with one zero: 7 gives "07", 12 stays "12".
   */
  public static final String simpleInt(int iValue)
  {
    if (iValue < 10) {
      return "0" + iValue;
    }
    return "" + iValue;
  }
  
  /**
   * A null date returns "0000-00-00"; otherwise the format matches getDateString.
   */
  public static final String date2Str(Date date)
  {
    if (date == null) {
      return "0000-00-00";
    }
    return (date.getYear() + 1900) + "-" + simpleInt(date.getMonth() + 1) + "-" + simpleInt(date.getDate());
  }
  
  /**
   * Returns the current date in the same format as date2Str.
   */
  public static final String nowDate()
  {
    Calendar cal = Calendar.getInstance();
    // The first day of the week has no effect on the fields read here.
    cal.setFirstDayOfWeek(Calendar.MONDAY);
    Date date = cal.getTime();
    return (date.getYear() + 1900) + "-" + simpleInt(date.getMonth() + 1) + "-" + simpleInt(date.getDate());
  }
  
  /**
   * Returns the current date followed by "HH:mm".
   */
  public static final String nowTime()
  {
    Calendar cal = Calendar.getInstance();
    cal.setFirstDayOfWeek(Calendar.MONDAY);
    Date date = cal.getTime();
    return (date.getYear() + 1900) + "-" + simpleInt(date.getMonth() + 1) + "-" + simpleInt(date.getDate()) + " " + simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
  }
  
  public static final String weekFirstDate()
  {
    Calendar cal = Calendar.getInstance();
    cal.setFirstDayOfWeek(Calendar.MONDAY);
    // With Monday set as the week start, this gives the Monday of the current week, even when
    // today is Sunday.
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    Date date = cal.getTime();
    return (date.getYear() + 1900) + "-" + simpleInt(date.getMonth() + 1) + "-" + simpleInt(date.getDate());
  }
  
  /**
   * i is a Calendar day-of-week constant. With Monday as week start, SUNDAY resolves to the Sunday
   * ending the current week rather than the one before it.
   */
  public static final String weekDate(int i)
  {
    Calendar cal = Calendar.getInstance();
    cal.setFirstDayOfWeek(Calendar.MONDAY);
    cal.set(Calendar.DAY_OF_WEEK, i);
    Date date = cal.getTime();
    return (date.getYear() + 1900) + "-" + simpleInt(date.getMonth() + 1) + "-" + simpleInt(date.getDate());
  }
  
  /**
   * Returns only the current "HH:mm".
   */
  public static final String getNowTime()
  {
    Calendar cal = Calendar.getInstance();
    Date date = cal.getTime();
    return simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
  }
}
