/*
 * Keeps notes in a SQLite table named note_list and offers insert, update, delete, paged listing
 * and single-row lookup on it. Every write builds its SQL by concatenation, so text values pass
 * through MyFormat.GetSqlInsertSafeString before they are quoted into the statement. Reads turn
 * each row into a ResultMap keyed by column name but read the columns by position, so those
 * positions depend on the column order in onCreate. The file name and version match Plan2Db's, so
 * both helpers open one database file, and SQLiteOpenHelper runs onCreate only when that file does
 * not yet exist.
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

public class Note2Db extends SQLiteOpenHelper
{
	// 数据库名字
	private static final String DATABASE_NAME = "selnotia.shuiji.db";
	// 数据库版本号
	private static final int DATABASE_VERSION = 10;

    // 笔记标题最大长度
    public static final int MAX_TITLE_LEN = 23;
	/**
	 * 创建表
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String s = "";
		
		// Columns by position are id 0, title 1, content 2, create_time 3, edite_time 4, kind 5,
		// level 6, json_info 7, net_id 8, md5_value 9; the readers below rely on this order.
		// create_time fills itself with the local time on insert.
		s += "CREATE TABLE [note_list] "
				+ "([id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  "
				+ "[title] VARCHAR(30) NOT NULL,  "
				+ "[content] TEXT,  "
				+ "[create_time] TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"
				+ "[edite_time] DATETIME, " 
				+ "[kind] VARCHAR(12)," 
				+ "[level] INTEGER default 0,"
				+ "[json_info] TEXT,"
				+ "[net_id] INTEGER , "
				+ "[md5_value] VARCHAR(32),"
				+ "[etc0] INTEGER default 0, "
				+ "[etc1] VARCHAR(20)"
				+ ");"
				+ "CREATE INDEX [unique_title] ON [note_list] ([title]);"
				+ "CREATE INDEX [ctime_index] ON [note_list] ([create_time]);"
				+ "CREATE INDEX [net_id_index] ON [note_list] ([net_id]);";
		db.execSQL(s);

	}

	/**
	 * 构造函数，创建数据库
	 * 
	 * @param context
	 *            上下文
	 */
	public Note2Db(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 数据库版本变化时调用，不做处理
	 * 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	
	}

	/**
	 * 保存日记到数据库 idx
	 * 传入的数据由调用方把关 make sure (data effective)
	 * 
	 * @return
	 */
	public boolean saveNoteRecord(String title,
			String content,
			String json_info)
	{
		String sql = "";
		boolean ans = false;

		try
		{
			// Only title and content are required; a null json_info is stored as an empty string
			// instead of NULL.
			if (title == null || content == null)
			{
				return false;
			}
			// 特殊字符转義
			//Eg: "It's a nice day!\\r\\n We  go to school!\\r\\n" 
			title = MyFormat.GetSqlInsertSafeString(title);
			content = MyFormat.GetSqlInsertSafeString(content);
			if( json_info == null ){ json_info = ""; }
			json_info = MyFormat.GetSqlInsertSafeString(json_info);

			// Only three columns are named, so create_time takes its default, id comes from
			// AUTOINCREMENT, and edite_time stays empty until updateNoteRecord runs.
			sql = "insert into note_list(title, content, json_info) values('"
					 + title + "','" 
					 + content + "','" 
					 + json_info + "' )" + ";";

			getWritableDatabase().execSQL(sql);

			ans = true;

		} catch (Exception e)
		{
			// Any failure, including a database error, is logged and reported as false rather than
			// thrown.
			Log.d("error", "" + e.getMessage());
		}

		return ans;
	}



	/**
	 * No try block here: a database error propagates to the caller, while an id with no row simply
	 * deletes nothing.
	 */
	public void deleteRecord( int id ){
		
		String sql = "delete from note_list where id = " + id;
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL(sql);
		
		return; 
	}
	
	public Vector<ResultMap> getNoteList( int iBegin, int iNum )
	{
		Cursor cursor = null;
		Vector<ResultMap> ret = null;
		try
		{
			ret = new Vector<ResultMap>();
			
			// SQLite reads LIMIT a,b as skip a rows and then return at most b, so iBegin 20 and
			// iNum 10 yield the 21st to 30th newest notes.
			String sql = "select * from note_list order by create_time desc " 
							+ " limit " + " " + iBegin + "," + iNum;
		
			SQLiteDatabase db = getReadableDatabase();
			
			cursor = db.rawQuery(sql, null);

			while (cursor != null && cursor.moveToNext())
			{

				ResultMap map = new ResultMap();

				// edite_time and kind, at positions 4 and 5, are not copied into the map.
				map.put("id", cursor.getInt(0));
				map.put("title", cursor.getString(1));
				map.put("content", cursor.getString(2));
				map.put("create_time", cursor.getString(3));
				map.put("level", cursor.getInt(6));
				map.put("json_info", cursor.getString(7));
				map.put("net_id", cursor.getInt(8));
				map.put("md5_value", cursor.getString(9));

				ret.add(map);
			}

			// Callers get null, not an empty Vector, both when no row matches and when the query
			// fails.
			if (ret.size() == 0)
			{
				ret = null;
			}

			if (cursor != null)
			{
				cursor.close();
			}

		} catch (Exception e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			ret = null;
			Log.e("error", "" + e.getMessage());
		}

		return ret;
	}



	public ResultMap queryNoteRecord(int id)
	{
		String sql = "";
		Cursor cursor = null;
		ResultMap map = null;

		try
		{
			sql = "select * from note_list where id=" + id;
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			// id is the primary key, so at most one row can match; no match leaves map null.
			if (cursor != null && cursor.moveToNext())
			{
				map = new ResultMap();

				map.put("id", cursor.getInt(0));
				map.put("title", cursor.getString(1));
				map.put("content", cursor.getString(2));
				map.put("create_time", cursor.getString(3));
				map.put("level", cursor.getInt(6));
				map.put("json_info", cursor.getString(7));
				map.put("net_id", cursor.getInt(8));
				map.put("md5_value", cursor.getString(9));
			}

			cursor.close();

		} catch (Exception e)
		{
			map = null;
			if (cursor != null)
			{
				cursor.close();
			}
			Log.e("error", "" + e.getMessage());
		}

		return map;
	}

	/**
	 * 更新日记记录
	 * 参数的正确性需包用方把关make sure(they are available)
	 * 
	 * @return
	 */
	public boolean updateNoteRecord( int id,
			String title,
			String content,
			final String json_info)
	{
		// sql语句
		String sql = "";
		boolean ans = false;

		try
		{
			// 特殊字符转義
			title = MyFormat.GetSqlInsertSafeString(title);
			content = MyFormat.GetSqlInsertSafeString(content);
			String jsonInfo = json_info;
			if( jsonInfo == null ){ jsonInfo = ""; }
			jsonInfo = MyFormat.GetSqlInsertSafeString(jsonInfo);
			
			// Empty title or content and negative ids are rejected after escaping, so the lengths
			// checked are those of the escaped text.
			if (title == null 
					|| content == null 
					|| title.length() == 0
					|| content.length() == 0
					|| id < 0)
			{
				Log.d("updateRecord", "input error!");
				return false;
			}

			// create_time=create_time leaves the creation stamp unchanged, while edite_time is set
			// to the current local time on every update.
			sql = "update note_list set title='" + title
					 + "', content='" 
					 + content 
					 + "' ,json_info='"
					 + ( jsonInfo == null ? "" : jsonInfo )
					 + "',create_time=create_time" 
					 + ",edite_time=(datetime('now','localtime'))" 
					 +" where id=" + id;

			SQLiteDatabase db = getWritableDatabase();

			db.execSQL(sql);

			ans = true;

		} catch (Exception e)
		{
			Log.d("updateRecord", e.getMessage());
		}

		return ans;
	}

	/* 获得笔记标题 */
	public final static String getTitleOnNoteContent(String content)
	{
		String ans = null;

		if (content == null)
		{
			return ans;
		}

		// 取第一行的前 MAX_TITLE_LEN 个字符
		{
			int newlinePos = content.indexOf("\n");

			// Cuts at the first newline only when it is past position 0, so content that starts
			// with a newline goes whole to getHeadStr; for Shopping followed by a newline and
			// milk, newlinePos is 8 and only Shopping is passed on.
			if (newlinePos > 0)
			{
				content = content.substring(0, newlinePos);
			}

			ans = MyFormat.getHeadStr(content,
					Note2Db.MAX_TITLE_LEN);
		}

		return ans;
	}

	

}
