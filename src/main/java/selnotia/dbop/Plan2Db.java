/*
 * Stores scheduled plans in a SQLite table named plan_list and answers queries by next_time, the
 * moment each plan is due next. savePlanInfo sets next_time equal to begin_time; updateNextTime
 * and updatePlanInfo later move it, and the range, day, exact-time and next-due queries all filter
 * or sort on it as text. SQL is built by concatenation after MyFormat.GetSqlInsertSafeString
 * escapes the text values. Row readers fill ResultMaps by column position and most close the
 * shared database afterwards, so the next getReadableDatabase or getWritableDatabase call reopens
 * it. The file name and version match Note2Db's, so both helpers open one database file.
 */
package selnotia.dbop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import selnotia.util.MyFormat;
import selnotia.util.ResultMap;

import java.util.Vector;

public class Plan2Db extends SQLiteOpenHelper
{
	// 数据库名字
	private static final String DATABASE_NAME = "selnotia.shuiji.db";
	// 数据库版本号
	private static final int DATABASE_VERSION = 10;
	// debug info
	protected static String tag = "Plan2Db-TAG";
	
	/**
	 * 创建表
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createDbAndTables(db);
		
	}
	/**
	 * 构造函数，创建数据库
	 * 
	 * @param context
	 *            上下文
	 */
	public Plan2Db(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 若数据库版本号变了，则执行该方法，更新表结构
	 * 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d("dbg", "update:" + oldVersion + " new:" + newVersion );
		
		// Reuses the create statement; because it says if not exists, an existing plan_list keeps
		// its rows and its columns are not altered.
		createDbAndTables(db);
	}
	
	/* 创建表 */
	public void createDbAndTables( SQLiteDatabase db)
	{
		String s = "";
		
		// Columns by position are id 0, begin_time 1, next_time 2, dup_style 3, alarm_style 4,
		// content 5, create_time 6, level 7, json_info 8, net_id 9; every reader below depends on
		// this order.
		s += "create table if not exists [plan_list]("
				+ "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  "
				+ "[begin_time] TIMESTAMP not null, "
				+ "[next_time]  TIMESTAMP not null,"
				+ "[dup_style] INTEGER not null , "
				+ "[alarm_style] INTEGER not null , "
				+ "  [content] TEXT not null,  "
				+ "[create_time] TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"
				+ "[level] INTEGER default 0,"
				+ "[json_info] TEXT,"
				+ "[net_id] INTEGER );"
				+ "CREATE INDEX [unique_next_time] ON [plan_list] ([next_time]);"
				+ "CREATE INDEX [dup_style_index] ON [plan_list] ([dup_style]);"
				+ "CREATE INDEX [net_id_index] ON [note_list] ([net_id]);";
		db.execSQL(s);
	}

	
	/**
	 *保存日程计划item
		传入的数据由调用方把关 make sure (data effective)
	 * 
	 * @return
	 */
	public boolean savePlanInfo(String beginTime, 
			int dupStyle, 
			int alarmStyle,
			String content,
			String jsonInfo
			)
	{
		String sql = "";
		boolean ans = false;
		
		
		// Rejects a dupStyle above 4 and a null or empty beginTime or content; a negative dupStyle
		// and any alarmStyle pass through.
		if( dupStyle > 4 || dupStyle > 8 
				|| beginTime == null || content == null 
				|| beginTime.length() == 0 
				|| content.length() == 0 )
		{
			return false;
		}

		try
		{

			// 特殊字符转義
			//Eg: "It's a nice day!\\r\\n We  go to school!\\r\\n" 
			beginTime = MyFormat.GetSqlInsertSafeString(beginTime);
			content = MyFormat.GetSqlInsertSafeString(content);
			jsonInfo = MyFormat.GetSqlInsertSafeString(jsonInfo);
			
			// beginTime is written twice so a new plan is first due at its own start time; the two
			// style integers go in unquoted.
			sql = "insert into plan_list(begin_time,next_time,dup_style,alarm_style,content,json_info) " +
					"values('"
					 + beginTime + "','" 
					 + beginTime + "'," 
					 + dupStyle + ","
					 + alarmStyle + ","
					 + "'" + content + "',"
					 + "'" + ( jsonInfo == null ? "" : jsonInfo ) + "'"
					 +")" + ";";

			getWritableDatabase().execSQL(sql);

			ans = true;

		} catch (Exception e)
		{
			// Errors are logged and surface only as a false return.
			Log.d("dbg", "" + e.getMessage());
		}

		return ans;
	}

	/* 获得 container in  [beginTime, endTime] */
	public Vector<ResultMap> getPlanListBet( final String beginTime, final String endTime)
	{
		Vector<ResultMap> ans = null;
		
		if( beginTime == null || beginTime.length() == 0
				|| endTime == null || endTime.length() == 0 )
			return null;
		
		String sql = MyFormat.GetSqlInsertSafeString(beginTime);
		String sql2 = MyFormat.GetSqlInsertSafeString(endTime);
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		try
		{
			ans = new Vector<ResultMap>();
			
			// Both bounds are inclusive and next_time is compared as text, so the bounds must use
			// the same format as the stored times for text order to match time order.
			sql = "select * from plan_list where next_time >='" 
					+ sql + "' and next_time<='" + sql2+"' order by next_time asc  "
					;
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);

			while (cursor != null && cursor.moveToNext())
			{
				ResultMap map = new ResultMap();

				// Same row-to-map mapping as the other plan readers; all ten columns are copied.
				map.put("id", cursor.getInt(0));
				map.put("begin_time", cursor.getString(1));
				map.put("next_time", cursor.getString(2));
				map.put("dup_style", cursor.getInt(3));
				map.put("alarm_style", cursor.getInt(4));
				map.put("content",cursor.getString(5));
				map.put("create_time", cursor.getString(6));
				
				map.put("level", cursor.getInt(7));
				map.put("json_info", cursor.getString(8));
				map.put("net_id", cursor.getInt(9));
				
				ans.add(map);
			}
			// An empty result becomes null, the same as a failure, so callers check for null
			// rather than size.
			if (ans.size() == 0)
			{
				ans = null;
			}
			if( cursor != null )
				cursor.close();
			// Closing here shuts the helper's shared connection; later calls reopen it through
			// getReadableDatabase.
			db.close();
			
		} catch (Exception e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.e("error", "" + e.getMessage());
			db.close();
			ans = null;
		}
		
		return ans;
	}
	/* 返回指定天的列表数据 Vector */
	public Vector<ResultMap> getPlanList(String dateStr, String etc)
	{
		Vector<ResultMap> ans = null;
		
		if( dateStr == null || dateStr.length() == 0)
			return null;
		
		String sql = MyFormat.GetSqlInsertSafeString(dateStr);
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		try
		{
			ans = new Vector<ResultMap>();
			
			// LIKE with a trailing % matches every next_time that starts with dateStr, so passing
			// only the date part returns that whole day. etc is inserted without escaping between
			// the WHERE condition and ORDER BY, so it must be empty or a complete extra condition
			// beginning with and.
			sql = "select * from plan_list where next_time like '" + sql + "%' " 
					+ etc + " order by next_time asc  "
					;
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);

			while (cursor != null && cursor.moveToNext())
			{
				ResultMap map = new ResultMap();

				map.put("id", cursor.getInt(0));
				map.put("begin_time", cursor.getString(1));
				map.put("next_time", cursor.getString(2));
				map.put("dup_style", cursor.getInt(3));
				map.put("alarm_style", cursor.getInt(4));
				map.put("content",cursor.getString(5));
				map.put("create_time", cursor.getString(6));
				
				map.put("level", cursor.getInt(7));
				map.put("json_info", cursor.getString(8));
				map.put("net_id", cursor.getInt(9));
				
				ans.add(map);
			}
			if (ans.size() == 0)
			{
				ans = null;
			}
			if( cursor != null )
				cursor.close();
			db.close();
			
		} catch (Exception e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.e("error", "" + e.getMessage());
			db.close();
			ans = null;
		}
		
		return ans;
	}

	/* update 相应Info */
	public boolean updatePlanInfo(int id, final String content,
			final String json_info,
			final String nextTime,
			final int dupStyle,
			final int alarmStyle)
	{
		boolean ans = false;
		
		// A negative id, dupStyle or alarmStyle, or an empty content or nextTime, returns false
		// before any SQL is built.
		if( id < 0 
				|| content == null 
				|| content.length() == 0
				|| nextTime == null
				|| nextTime.length() == 0 
				|| dupStyle < 0 || alarmStyle < 0)
		{
			return false;
		}
		String sql = "";
		SQLiteDatabase db = null;
		try
		{
			String sc = MyFormat.GetSqlInsertSafeString(content);
			String sj = MyFormat.GetSqlInsertSafeString(json_info);
			
			// create_time and begin_time are assigned to themselves, so only content, json_info,
			// next_time and both styles change.
			sql = "update plan_list set create_time =create_time" + 
					",begin_time=begin_time" +
			",content='" + sc + "',json_info='" + (sj == null ? "" : sj) 
									+ "',next_time='" 
									+ MyFormat.GetSqlInsertSafeString(nextTime)
									+ "',dup_style=" + dupStyle 
									+ ",alarm_style=" + alarmStyle
									+ " where id=" + id;
			
			db = getWritableDatabase();

			db.execSQL(sql);
			ans = true;
		} catch (Exception e)
		{
			Log.e("error", "" + e.getMessage());
			db.close();
		}
		
		return ans;
	}

	/* delete a item with id (指定id) */
	public boolean deletePlanInfo(int id)
	{
		boolean ans = false;
		
		if( id < 0 )
		{
			return false;
		}
		String sql = "";
		SQLiteDatabase db = null;
		try
		{
			// A missing id still returns true, since deleting zero rows is not an error.
			sql = "delete from plan_list where id=" + id;
			db = getWritableDatabase();
			db.execSQL(sql);
			ans = true;
		} catch (Exception e)
		{
			Log.e("error", "" + e.getMessage());
			db.close();
		}
		return ans;
	}
	/* 获得id指定的conatiner */
	public ResultMap getInfoById(int id)
	{
		ResultMap ans = null;
		
		String sql = null;
		SQLiteDatabase db = null;
		
		try
		{
			sql = "select * from plan_list  where id=" + id;
			db = getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			// Only the first row is read; id is the primary key, so there is at most one.
			if( cursor.moveToNext() )
			{
				ans = new ResultMap();
				ans.put("id", cursor.getInt(0));
				ans.put("begin_time", cursor.getString(1));
				ans.put("next_time", cursor.getString(2));
				ans.put("dup_style", cursor.getInt(3));
				ans.put("alarm_style", cursor.getInt(4));
				ans.put("content",cursor.getString(5));
				ans.put("create_time", cursor.getString(6));
				
				ans.put("level", cursor.getInt(7));
				ans.put("json_info", cursor.getString(8));
				ans.put("net_id", cursor.getInt(9));
				
				db.close();
			}
			else
			{
				ans = null;
				db.close();
			}
		} catch (Exception e)
		{
			Log.e("error", "" + e.getMessage());
			if( db != null )
				db.close();
			ans = null;
		}
		
		return ans;
	}
	/* 返回所有的日程计划列表 */
	public Vector<ResultMap> getAllPlanList()
	{
		Vector<ResultMap> ans = null;
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		try
		{
			ans = new Vector<ResultMap>();
			
			// Latest next_time first, the reverse of the other list queries.
			String sql = "select * from plan_list  order by next_time desc  "; 
					
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);

			while (cursor != null && cursor.moveToNext())
			{
				ResultMap map = new ResultMap();

				map.put("id", cursor.getInt(0));
				map.put("begin_time", cursor.getString(1));
				map.put("next_time", cursor.getString(2));
				map.put("dup_style", cursor.getInt(3));
				map.put("alarm_style", cursor.getInt(4));
				map.put("content",cursor.getString(5));
				map.put("create_time", cursor.getString(6));
				
				map.put("level", cursor.getInt(7));
				map.put("json_info", cursor.getString(8));
				map.put("net_id", cursor.getInt(9));
				
				ans.add(map);
			}
			if (ans.size() == 0)
			{
				ans = null;
			}
			if( cursor != null )
				cursor.close();
			db.close();
		} catch (Exception e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.e("error", "" + e.getMessage());
			db.close();
			ans = null;
		}
		
		return ans;
	}

	/* 返回了dateStr的下个有效时间 */
	public String getLastTime(final String dateStr)
	{
		String lastDate = null;
		
		String sql = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			String sql2 = MyFormat.GetSqlInsertSafeString(dateStr);
			
			// Sorting ascending and reading the first row gives the earliest next_time at or after
			// dateStr; null means nothing is due from that point on.
			sql = "select * from plan_list where next_time >='" + sql2
					+ "' order by next_time asc";
			
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToNext())
			{
				// Column 2 is next_time, so the result is a stored time string, not the whole row.
				lastDate = cursor.getString(2);
				cursor.close();
				db.close();
			} else
			{
				db.close();
				lastDate = null;
			}

		} catch (Exception exp)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.e("error", "" + exp.getMessage());
			if (db != null)
				db.close();
			lastDate = null;
		}
		
		return lastDate;
	}

	/* 获取相关nextTime=指定时间的列表数据 Vector */
	public Vector<ResultMap> getPlanListByTime(String timeStr)
	{
		Cursor cursor = null;
		Vector<ResultMap> ans = null;
		SQLiteDatabase db = null;
		
		try
		{
			
			timeStr = MyFormat.GetSqlInsertSafeString(timeStr);
			
			ans = new Vector<ResultMap>();

			// Exact text match on next_time; ordering by the autoincrement id returns plans that
			// share a time in the order they were saved.
			String sql = "select * from plan_list where next_time ='"
					+ timeStr + "' order by id asc";

			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);

			while (cursor != null && cursor.moveToNext())
			{
				ResultMap map = new ResultMap();

				map.put("id", cursor.getInt(0));
				map.put("begin_time", cursor.getString(1));
				map.put("next_time", cursor.getString(2));
				map.put("dup_style", cursor.getInt(3));
				map.put("alarm_style", cursor.getInt(4));
				map.put("content", cursor.getString(5));
				map.put("create_time", cursor.getString(6));
				map.put("level", cursor.getInt(7));
				map.put("json_info", cursor.getString(8));
				map.put("net_id", cursor.getInt(9));

				ans.add(map);
			}

			if (ans.size() == 0)
			{
				ans = null;
			}

			if (cursor != null)
			{
				cursor.close();
			}
			
			db.close();

		} catch (Exception exp)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			Log.e("error", "" + exp.getMessage());
			if (db != null)
				db.close();
			ans = null;
		}

		return ans;
	}

	/* 更新nextTime为一个新的时间 */
	public boolean updateNextTime(int id,final String nextTime)
	{
		boolean ans = false;
		
		if( id < 0 )
			return false;
		SQLiteDatabase db = null;
		try
		{
			// Only next_time changes; create_time is assigned to itself to keep its value, and the
			// connection is closed before true is returned.
			String sql = "update plan_list set create_time=create_time" 
					+ ",next_time='" + MyFormat.GetSqlInsertSafeString(nextTime)
					+ "' where id=" + id;
			db = getWritableDatabase();
			db.execSQL(sql);
			db.close();
			ans = true;
			
		} catch (Exception exp)
		{
			Log.e("error", ""+exp.getMessage() );
			if( db != null )
				db.close();
			ans = false;
		}

		return ans;
	}
}
