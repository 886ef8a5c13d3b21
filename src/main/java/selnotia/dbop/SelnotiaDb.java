/*
 * Keeps the app's local SQLite store: it creates the tables for notes, key/value settings, plans,
 * shop chat messages and life-service items, and offers insert, update, delete and query methods
 * over them. Writes mostly build SQL text. Free text goes through MyFormat.GetSqlInsertSafeString
 * and numeric ids are checked with MyFormat.isNumber. The chat-message inserts and the two
 * life-item time columns use bound ? arguments instead. Reads copy cursor columns by position into
 * ResultMap objects, so the column order in the CREATE statements must stay in step with the
 * getX(index) calls. Settings writes can go through forceSaveKeyValue, which looks a key up first
 * and then inserts or updates it.
 */
package selnotia.dbop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import selnotia.util.MyFormat;
import selnotia.util.ResultMap;

import java.util.Calendar;
import java.util.Vector;

/**
 * Opens the shared selnotia.shuiji.db file and wraps every table the app keeps locally: notes,
 * key/value settings, plans, shop chat messages and life-service items. Each method opens its own
 * connection and closes it before returning. List queries return null rather than an empty Vector,
 * so callers must check for null.
 */
public class SelnotiaDb extends SQLiteOpenHelper{
    
    // 继承SQLiteOpenHelper类，必须有构造函数
    
    // 当前类的tag，目前用于调试
    public static String tag = "SelnotiaDb-TAG";
 
    /**
     * Handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on existing
     * installs. onUpgrade only reruns the if-not-exists creation script, so missing tables are
     * added but existing tables keep their old columns.
     */
    private static final int DATABASE_VERSION = 10;              // 数据库版本
 
   /**
    * The helper opens or creates a file of this name in the app's database directory.
    */
   private static final String DATABASE_NAME = "selnotia.shuiji.db";  // 数据库名称

    /**
     * Upper bound passed to MyFormat.getHeadStr when a title is derived from note content. The
     * note_list title column is declared VARCHAR(30), but SQLite does not enforce declared
     * lengths.
     */
    public static final int MAX_TITLE_LEN = 23;
   
    // 创建数据库中的各个表
    public void createDbAndTables(SQLiteDatabase db){

        // Runs from both onCreate and onUpgrade, so each CREATE TABLE carries if not exists. A
        // rerun then leaves tables that already exist, and their rows, untouched.
        String sql;

        // note_list
        // id:整形，主键，自增
        // title: 字符串，简易标题
        // content：内容 text
        // kind: 类型
        // create_time： 时间戳，默认为现在
        // etc0-1：特殊字段
        sql = "CREATE TABLE if not exists "
                + "[note_list] (" +
                "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                " [title] VARCHAR(30) NOT NULL, "+
                " [content] TEXT, "+
                " [create_time] TIMESTAMP NOT NULL DEFAULT " +
                "(datetime('now','localtime'))," +
                "[edite_time] DATETIME, " +
                "[kind] VARCHAR(12)," +
                "[level] INTEGER default 0," +
                "[json_info] TEXT," +
                "[net_id] INTEGER , " +
                "[md5_value] VARCHAR(32)," +
                "[etc0] INTEGER default 0, [etc1] VARCHAR(20)" +
                ");" +
                "CREATE INDEX [unique_title] ON [note_list] ([title]);" +
                "CREATE INDEX [ctime_index] " +
                "ON [note_list] ([create_time]);" +
                "CREATE INDEX [net_id_index] " +
                "ON [note_list] ([net_id]);";

        // This column order fixes the cursor indexes that getNoteList and queryNoteRecord use
        // after select *: id 0, title 1, content 2, create_time 3, level 6, json_info 7, net_id 8,
        // md5_value 9. Adding a column anywhere before md5_value would shift those reads.
        db.execSQL(sql);
        
        // 再次执行note_list建表语句
        sql = "CREATE TABLE if not exists  "
                + "[note_list] (" +
                "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                " [title] VARCHAR(30) NOT NULL, "+
                " [content] TEXT, "+
                " [create_time] TIMESTAMP NOT NULL DEFAULT " +
                "(datetime('now','localtime'))," +
                "[edite_time] DATETIME, " +
                "[kind] VARCHAR(12)," +
                "[level] INTEGER default 0," +
                "[json_info] TEXT," +
                "[net_id] INTEGER , " +
                "[md5_value] VARCHAR(32)," +
                "[etc0] INTEGER default 0, [etc1] VARCHAR(20)" +
                ");" +
                "CREATE INDEX [unique_title] ON [note_list] ([title]);" +
                "CREATE INDEX [ctime_index] " +
                "ON [note_list] ([create_time]);" +
                "CREATE INDEX [net_id_index] " +
                "ON [note_list] ([net_id]);";

        // The same note_list script again; because of if not exists, a table created by the
        // statement above is left as it is.
        db.execSQL(sql);

        // key_name is the primary key, so a second insert with the same key fails. That is why
        // forceSaveKeyValue queries first and then picks insert or update. queryKeyValue reads
        // these columns by position: key_name 0, info_value 1, int_value 2, json_info 3.
        sql = "CREATE TABLE if not exists "
                + "[system_info] (" +
                "[key_name] VARCHAR(20) NOT NULL PRIMARY KEY , " +
                " [info_value] VARCHAR(32) NOT NULL, "+
                " [int_value] INTEGER, "+
                " [json_info] TEXT, " +
                "[etc0] INTEGER default 0, [etc1] VARCHAR(10)" +
                ");" +
                "CREATE INDEX [unique_key_value] ON " +
                "[note_list] ([key_name],[info_value]);";

        db.execSQL(sql);

        //计划表
        sql =
                "create table if not exists "+
                        "["+
                        "plan_list"+
                        "]"+
                        "("+
                        "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        " [begin_time] TIMESTAMP not null, " +
                        "[next_time]  TIMESTAMP not null," +
                        "[dup_style] INTEGER not null , " +
                        "[alarm_style] INTEGER not null , " +
                        "  [content] TEXT not null, " +
                        " [create_time] TIMESTAMP NOT NULL DEFAULT " +
                        "(datetime('now','localtime')),"+
                        "[level] INTEGER default 0,"+
                        "[json_info] TEXT,"+
                        "[net_id] INTEGER "+
                        ");" +
                        "CREATE INDEX [unique_next_time] ON [plan_list] ([next_time]);" +
                        "CREATE INDEX [dup_style_index] ON [plan_list] ([dup_style]);" +
                        "CREATE INDEX [net_id_index] ON [note_list] ([net_id]);"

                ;

        // begin_time, next_time, dup_style, alarm_style and content are NOT NULL with no default,
        // so every insert into plan_list must supply all five.
        db.execSQL(sql);

        // 与商家聊天消息表
        sql = "CREATE TABLE if not exists "
                + "[shop_im_msg] (" +
                "[msg_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "[shop_id] INTEGER NOT NULL , " +
                " [phone_uid] INTEGER NOT NULL, "+
                " [from] varchar(10),"+
                "[type] varchar(10),"+
                "[msg] TEXT,"+
                "[save_time] INTEGER,"+
                "[send_time] TIMESTAMP NOT NULL DEFAULT " +
                "(datetime('now','localtime'))," +
                "[json_info] TEXT, " +
                "[etc0] INTEGER default 0, " +
                "[etc1] VARCHAR(10)" +
                ");" +
                "CREATE INDEX [from_to_value] "
                + "ON [shop_im_msg] ([shop_id],[phone_uid]);";
        // from is an SQL keyword, so it is bracketed here and backtick-quoted in the queries
        // below. msg_id is assigned by autoincrement when the first saveMsg omits it, and taken
        // from the caller in the overload that passes it. send_time defaults to the local time at
        // insert. The (shop_id, phone_uid) index matches the filter used by getMsgList and
        // getMoreMsgList.
        db.execSQL(sql);

        // 创建LifeItems商品表
        sql = "CREATE TABLE if not exists " +
                "[life_items]"+
                "("+
                "[life_id] INTEGER NOT NULL PRIMARY KEY , " +
                "[sort_id]  INTEGER NOT NULL,"+
                "[life_name] varchar(20),"+
                "[keywords] varchar(60),"+
                "[img_id] INTEGER NOT NULL,"+
                "[img_name] varchar(60),"+
                "[mod_version] INTEGER NOT NULL,"+
                "[save_time] varchar(20),"+
                "[save_time_i] INTEGER NOT NULL,"+
                "[del] INTEGER NOT NULL"+
                ")";

        // life_id is a plain primary key without autoincrement, so saveLifeItem must be given an
        // id that is not yet stored. Rows with del=1 stay in the table but are filtered out by
        // getLifeItemList; delLifeItem removes rows outright.
        db.execSQL(sql);
        
        
    }

    // 构造函数
    public SelnotiaDb(Context context) {
        
        // Does not open the file. SQLiteOpenHelper creates or upgrades it on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
  
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The framework calls this only when the database file has no tables yet at its version,
        // i.e. on first open.
        createDbAndTables(db);
        
    }
   
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // There is no per-version migration. Going from, say, 9 to 10 just reruns the creation
        // script below, which adds only the tables that are missing.
        Log.d("dbg", "update:"+oldVersion+" new:"+newVersion);
        
            createDbAndTables(db);
    }

    // 保存当前的info信息
    public synchronized boolean  saveKeyValue(String key, String info, String json_info){

       // Returns true only when the insert ran without an exception. A null or empty key or info
       // returns false before any connection opens, and a null json_info is stored as an empty
       // string.
       boolean bRet = false;
       SQLiteDatabase db  = null;

       try{

            if(null == key || null == info
                    || key.length()==0 || info.length() == 0){
                return bRet;
            }

            if(null == json_info) json_info = "";

            // Values are embedded as quoted literals after escaping. If the key already exists,
            // the insert throws on the primary key and the catch below turns that into false.
            String sql = "insert into system_info(key_name, info_value," +
                    "json_info) values('"
                    + MyFormat.GetSqlInsertSafeString(key) + "','"
                    + MyFormat.GetSqlInsertSafeString(info) + "','"
                    + MyFormat.GetSqlInsertSafeString(json_info) + "'"
                    + " );";

            db = getWritableDatabase();
            db.execSQL(sql);
            db.close();
            bRet = true;

        }catch (Exception e){

            Log.d("error", ""+e.getMessage());
            if(db != null)
                db.close();
        }

        return bRet;

    }

    public synchronized void deleteRecord(String key){

        // Deleting a key with no row is not an error; the statement just matches nothing. There is
        // no try/catch here, so a database exception reaches the caller.
        String sql =
                "delete from system_info where key_name = '"+
                        MyFormat.GetSqlInsertSafeString(key)+"'";

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    // 用key查询info内容
    public ResultMap queryKeyValue(String key){

        // Returns null for a null or empty key, for a key with no row, or on any exception.
        // Otherwise it returns a ResultMap holding all four stored columns.
        ResultMap result = null;
        Cursor c = null;

        SQLiteDatabase db = null;

        try{

            if(null == key || key.length()==0){
                return result;
            }

            String sql = "select * from system_info where key_name='"
                    + MyFormat.GetSqlInsertSafeString(key) + "'";

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            // At most one row can match, because key_name is the primary key.
            if (c != null && c.moveToNext()) {

                result = new ResultMap();

                result.put("key_name", c.getString(0));
                result.put("info_value", c.getString(1));
                result.put("int_value", c.getInt(2));
                result.put("json_info", c.getString(3));
            }

            if(null != c) c.close();
            if(null != db) db.close();

        }catch (Exception e){

            if(c != null)
                c.close();
            if(db != null)
                db.close();

            Log.e("error", ""+e.getMessage());
            result = null;
        }

        return result;
    }

        // 用key查询info内容
        public synchronized String  queryOnlyValue(String key){

            // Returns only info_value. It returns null when the key is null, empty or absent, or
            // when the query throws. forceSaveKeyValue takes that null to mean the key must be
            // inserted.
            String result = null;
            Cursor c = null;
            SQLiteDatabase db = null;

            try{

                if(null == key || key.length()==0){
                    return result;
                }

                String sql = "select info_value from system_info where key_name='"
                        + MyFormat.GetSqlInsertSafeString(key) + "'";

                db = this.getReadableDatabase();
                c = db.rawQuery(sql, null);

                if(c != null) {

                    if (c.moveToNext()) {

                        result = c.getString(0);
                    }
                }


                // 操作结束均关闭打开的内容
                if(c != null) c.close();
                if(db != null) db.close();

            }catch (Exception e){

                if(null != c) c.close();

                Log.e(tag, ""+(e==null?"null":e.getMessage()));
                result = null;
            }

            return result;
        }

    public synchronized boolean updateKeyValue(String key, String value,
                                                            String json_info){
        // Returns true once the update statement runs, even if no row had that key, since execSQL
        // reports no affected-row count. A null or empty key or value returns false without
        // touching the database.
        boolean bRet = false;

        SQLiteDatabase db = null;

        try {
            if (null == key || null == value || key.length()==0 || value.length() == 0) {

                Log.d("updateRecord","input error!");
                return bRet;
            }

            if(json_info == null) {

                json_info = "";
            }

            // The key is escaped once here and then concatenated as is. The value and json_info
            // are escaped inline in the statement below.
            key = MyFormat.GetSqlInsertSafeString(key);

            String sql = "update system_info set info_value='"
                    + MyFormat.GetSqlInsertSafeString(value) + "', json_info='"
                    + MyFormat.GetSqlInsertSafeString(json_info) + "'  where key_name='" + key
                    + "';";

            db = this.getWritableDatabase();
            db.execSQL(sql);
            db.close();
            bRet = true;

        } catch (Exception e) {

            Log.d("updateRecord",e.getMessage());

            if (null != db)
                db.close();
        }

        return bRet;
    }

    public synchronized boolean forceSaveKeyValue(
            String key, String value, String json_info){

        // Upsert. A null lookup leads to an insert, anything else to an update. info_value is NOT
        // NULL, so a stored row always yields a non-null string and an existing key takes the
        // update branch. A lookup that throws also yields null and so leads to an insert attempt.
        // The nested methods are synchronized on this same instance, which Java locks allow
        // re-entering, so no other synchronized method can run between the lookup and the write.
        if(null == queryOnlyValue(key)){

            return saveKeyValue(key, value, json_info);
        }else {

            return updateKeyValue(key,value,json_info);
        }
    }

    //---------------------note_list  操作---------------------------

    // 保存笔记记录
    public boolean  saveNoteRecord(String title,
                                   String content, String json_info){
        
       // Only title, content and json_info are supplied; id, create_time, level and etc0 come from
       // column defaults. A null title or content returns false, but empty strings are accepted
       // here, unlike in updateNoteRecord.
       boolean bRet = false;
       SQLiteDatabase db = null;
       
       try{

            if(null == title || null == content){
                return bRet;
            }

            title = MyFormat.GetSqlInsertSafeString(title);
            content = MyFormat.GetSqlInsertSafeString(content);
            if(null == json_info) json_info = "";
            json_info = MyFormat.GetSqlInsertSafeString(json_info);

            String sql = "insert into note_list(title, content, json_info) values('"
                    + title + "','"
                    + content + "','"
                    + json_info + "'"
                    + " );";

            db = getWritableDatabase();
            db.execSQL(sql);
            db.close();
            bRet = true;
        
        }catch (Exception e){
        
            Log.d("error", ""+e.getMessage());
            if(db != null) db.close();
        }    

        return bRet;
        
    }
    
    // 根据id删除笔记
    public void deleteRecord(int id){
        
        // Overloads the settings deleteRecord by parameter type and targets note_list by id. The
        // int is concatenated directly because it cannot carry quotes.
        String sql = "delete from note_list where id = "+id;

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    // 获取note列表
    public Vector<ResultMap> getNoteList(int iBegin, int iNum){
        
        // Pages newest first. iBegin is the number of rows skipped and iNum the page size, in
        // SQLite's LIMIT offset,count form. For example, iBegin 20 and iNum 10 return the 21st to
        // 30th newest notes.
        Vector<ResultMap> result = null;
        Cursor c = null;
        SQLiteDatabase db = null;
        
        try{
            
            result = new Vector<ResultMap>(); 
            String sql = "select * from note_list " +
                    "order by create_time desc "+
                    " limit  "+iBegin+ "," + iNum;

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            while(c != null && c.moveToNext()){
                
                ResultMap m = new ResultMap();
                m.put("id", c.getInt(0));
                m.put("title", c.getString(1));
                m.put("content", c.getString(2));
                m.put("create_time", c.getString(3));
                m.put("level", c.getInt(6));
                m.put("json_info", c.getString(7));
                // 下面两个可能为空
                m.put("net_id", c.getInt(8));
                m.put("md5_value", c.getString(9));
                result.add(m);
            }
            
            // An empty page is returned as null, the same value as a failure, so callers cannot
            // tell the two apart.
            if(result.size() == 0) result=null; 
            
            if(c != null) c.close();
            if(db != null) db.close();
            
        }catch (Exception e){
            
            if(null != c) c.close();
            if(null != db) db.close();
            
            Log.e("error", ""+e.getMessage());
            result = null;
        }
        
        return result;
    }    
    
    // 根据id查询笔记
    public ResultMap queryNoteRecord(int id){
        
        // Returns null when no note has that id or when the query throws.
        ResultMap result = null;     
        Cursor c = null;
        
        try{

            // 查询id为整形，无需转义
            String sql = "select * from note_list" 
                    + " where id=" + id;
            
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            if(c.moveToNext()){
                
                result = new ResultMap();
                result.put("id", c.getInt(0));
                result.put("title", c.getString(1));
                result.put("content", c.getString(2));
                result.put("create_time", c.getString(3));
                result.put("level", c.getInt(6));
                result.put("json_info", c.getString(7));
                result.put("net_id", c.getInt(8));
                result.put("md5_value", c.getString(9));
            }
            
            if(null != c) c.close();
            
        }catch (Exception e){
            
            if(null != c) c.close();
            Log.e("error", ""+e.getMessage());
            result = null;
        }
        
        return result;
    }

    public boolean updateNoteRecord(int id, String title,
                                        String content, String json_info){
        // Title, content and json_info are escaped first, then checked. A negative id or an empty
        // title or content returns false before any connection opens.
        boolean bRet = false;

        try{
            
            title = MyFormat.GetSqlInsertSafeString(title);
            content = MyFormat.GetSqlInsertSafeString(content);
            if(json_info == null) json_info = "";
            json_info = MyFormat.GetSqlInsertSafeString(json_info);
            
            if(null == title || null == content 
                    || title.length()==0 || content.length() == 0
                    || id<0){
                
                Log.d("updateRecord","input error!");
                return bRet;
            }
            
            // create_time=create_time keeps the original timestamp, while edite_time is set to
            // SQLite's local now. The method returns true even when no note has that id.
            String sql = "update note_list set title='"
                    + title +"', "
                    + "content='"
                    + content + "' "+
                    ",json_info='" + (json_info==null ? "" : json_info) + "'" +
                    ",create_time=create_time" +
                    ",edite_time= "+
                    "(datetime('now','localtime')) "+
                    "where id="+id;

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(sql);
            bRet = true;
            
        }catch (Exception e){
            
            Log.d("updateRecord",e.getMessage());
        }
        
        return bRet;
    }

    // 根据笔记内容获取标题（实时）
    public final static String getTitleOnNoteContent(String content){

        // The title is the text before the first newline, or the whole content when there is none.
        // For example, "Shopping\nmilk" gives "Shopping". Null content returns null.
        String title = null;

        if(null == content){
            return title;
        }

        int iPos = content.indexOf("\n");

        // The test is iPos>0, so content that starts with a newline (iPos 0) is kept whole instead
        // of giving an empty title. "\nabc" is passed on unchanged to the length cut.
        if(iPos>0){
            title = content.substring(0, iPos);
        } else {
            title = content;
        }

        // 保证标题长度不超过MAX_TITLE_LEN
        title = MyFormat.getHeadStr(title, MAX_TITLE_LEN);

        return title;

    }

    //////////////////与商家聊天消息增删查改函数////////////////////////////

    // 保存聊天消息
    public boolean  saveMsg(String shop_id, String phone_uid, String msg,
                                String from,
                                String type,
                                String json_info){

        // Returns false for a null shop_id or phone_uid, or for a null or empty msg or from. type
        // and json_info default to empty strings.
        boolean bRet = false;
        SQLiteDatabase db = null;

        try{

            if(null == shop_id || null == phone_uid ||
                    null == msg || msg.length() == 0 ||
                    null == from || from.length() == 0
                    ){
                return bRet;
            }

            if(null == json_info) json_info = "";
            if(null == type) type = "";

            // Seconds since the epoch: a time of 1700000000123 ms becomes 1700000000 after the
            // integer division.
            long nowTime = Calendar.getInstance().getTimeInMillis() / 1000;

            // All values are bound arguments, so no escaping is needed. msg_id is omitted, so
            // SQLite assigns the next autoincrement id.
            String sql = "insert into shop_im_msg(shop_id,phone_uid," +
                    "`from`,msg,type,json_info," +
                    "save_time) "
                    + "values(?,?,?,?,?,?,?)";


            db = getWritableDatabase();
            db.execSQL(sql, new Object[]{shop_id, phone_uid, from, msg,
                    type, json_info, nowTime});
            db.close();
            bRet = true;

        }catch (Exception e){

            Log.d("updateRecord", ""+e.getLocalizedMessage());
            if(db != null) db.close();
        }

        return bRet;

    }

    public boolean isMsgIdExists(String msgid){

        // Only numeric ids are queried. Any other input, null included, returns false without
        // opening the database.
        boolean result = false;
        SQLiteDatabase db = null;
        Cursor c = null;

        try{
           if(msgid != null && MyFormat.isNumber(msgid)){

               String sql = "select msg_id from shop_im_msg where msg_id="
                       + msgid;

               db = this.getReadableDatabase();
               c = db.rawQuery(sql, null);

               result = (c != null && c.moveToNext());

               // 操作结束均关闭打开的内容
               if(c != null) c.close();
               if(db != null) db.close();

           }

        }catch (Exception e){

            Log.d("updateRecord", ""+e.getMessage());
            if(db != null) db.close();

            result = false;
        }

        return result;
    }

    // 保存聊天消息（指定msg_id和save_time）
    public boolean  saveMsg(String msg_id, String shop_id,
                                String phone_uid, String msg,
                                String from,
                                String type,
                                String json_info,
                                String save_time){

        // Stores a message under a caller-chosen msg_id and save_time. A msg_id that is already
        // stored breaks the primary key, and the method returns false.
        boolean bRet = false;
        SQLiteDatabase db = null;

        try{

            if(null == msg_id || null == shop_id || null == phone_uid ||
                    null == msg || msg.length() == 0 ||
                    null == from || from.length() == 0
                    ){
                return bRet;
            }

            if(null == json_info) json_info = "";
            if(null == type) type = "";

            // msg_id,shop_id,phone_uid,`from`, msg, type, json_info, save_time
            String sql = "insert into shop_im_msg(msg_id,shop_id,phone_uid," +
                    "`from`,msg,type,json_info," +
                    "save_time) "
                    + "values(?,?,?,?,?,?,?,?)";


            db = getWritableDatabase();
            // save_time is bound here as the caller's string, where the other overload binds a
            // long. SQLite's INTEGER affinity stores numeric text as an integer, so both end up in
            // the same form.
            db.execSQL(sql, new Object[]{msg_id, shop_id, phone_uid, from,
                    msg, type, json_info, save_time});
            db.close();
            bRet = true;

        }catch (Exception e){

            Log.d("updateRecord", ""+(e==null ? "null" :e.getMessage()));
            if(db != null) db.close();
        }

        return bRet;

    }


    // 获取商家发来消息中最大的msg_id
    public int getMaxMsgid(String phone_uid){

        // -1 means phone_uid was not numeric or the query threw. Only rows whose from is 'shop'
        // count toward the maximum.
        int ans = -1;

        if(!MyFormat.isNumber(phone_uid)){

            return ans;
        }

        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            String sql = "select max(msg_id)  from shop_im_msg " +
                    "where phone_uid="+phone_uid +
                    " and `from`='shop'";

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            // max() over no matching rows still returns one row, holding NULL, so this branch runs
            // even when the user has no shop messages.
            if (c != null && c.moveToNext()) {

                ans = c.getInt(0);
            }

            if(null != c) c.close();
            if(null != db) db.close();


        }catch (Exception e){

            if(null != c) c.close();
            Log.e("error", ""+e.getLocalizedMessage());

            if(null != db) db.close();
        }

        return ans;
    }



    // 获取与某商家的消息列表，按msg_id升序
    public Vector<ResultMap> getMsgList(String shop_id, String phone_uid,
                                        int iBegin, int iNum){

        // Both ids must be numeric text because they are concatenated unquoted into the query;
        // otherwise the method returns null without opening the database.
        Vector<ResultMap> result = null;

        if(shop_id == null ||  !MyFormat.isNumber(shop_id) ||
                shop_id==null || !MyFormat.isNumber(phone_uid)){

            return result;
        }

        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            // The inner query takes a page of the newest messages by sorting msg_id descending
            // with LIMIT iBegin,iNum. The outer query puts that page back in ascending order for
            // display. With ids 1 to 50, iBegin 0 and iNum 10 select 50..41 and return 41..50;
            // iBegin 10 returns 31..40.
            String sql = "select `from`,msg,save_time," +
                    "msg_id  from " +
                    "(select msg_id,`from`,msg,save_time from shop_im_msg" +
                    " where shop_id ="+shop_id+
                    " and phone_uid="+phone_uid+
                    " order by msg_id desc limit " + iBegin +
                    "," + iNum +
                    ") a" +
                    " order by msg_id asc";


            result = new Vector<ResultMap>();

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            while (c != null && c.moveToNext()) {

                ResultMap m = new ResultMap();
                m.put("from", c.getString(0));
                m.put("msg", c.getString(1));
                m.put("save_time", c.getString(2));
                result.add(m);
            }

            if (result.size() == 0) result = null;

            if(null != c) c.close();
            if(null != db) db.close();


        }catch (Exception e){

            if(null != c) c.close();
            Log.e("error", ""+e.getLocalizedMessage());

            if(null != db) db.close();

            result = null;
        }

        return result;
    }

    // 获取msg_id大于minMsgId的消息列表
    public Vector<ResultMap> getMoreMsgList(String shop_id, String phone_uid,
                                            int minMsgId){

        // Returns every message of the shop/user pair newer than minMsgId, oldest first, with no
        // page limit. minMsgId is an int, so it is concatenated without a numeric check.
        Vector<ResultMap> result = null;

        if(shop_id == null ||  !MyFormat.isNumber(shop_id) ||
                shop_id==null || !MyFormat.isNumber(phone_uid)){

            return result;
        }

        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            String sql = "select `from`,msg,save_time," +
                    "msg_id  from " +
                    "(select msg_id,`from`,msg,save_time from shop_im_msg" +
                    " where shop_id ="+shop_id+
                    " and phone_uid="+phone_uid+
                    " and msg_id>" + minMsgId +
                    " order by msg_id desc "+
                    ") a" +
                    " order by msg_id asc";


            result = new Vector<ResultMap>();

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            while (c != null && c.moveToNext()) {

                ResultMap m = new ResultMap();
                m.put("from", c.getString(0));
                m.put("msg", c.getString(1));
                m.put("save_time", c.getString(2));
                result.add(m);
            }

            if (result.size() == 0) result = null;

            if(null != c) c.close();
            if(null != db) db.close();

        }catch (Exception e){

            if(null != c) c.close();
            Log.e("error", ""+e.getLocalizedMessage());

            if(null != db) db.close();

            result = null;
        }

        return result;
    }

    // 获取有消息往来的商家列表，每个商家一条
    public Vector<ResultMap> getMsgShopList(String phone_uid,
                                        int iBegin, int iNum){

        // phone_uid must be numeric text because it is concatenated unquoted; otherwise the method
        // logs and returns null.
        Vector<ResultMap> result = null;

        if(phone_uid==null || !MyFormat.isNumber(phone_uid)){

            Log.e(tag,"getShopList  param input " +
                    "error!phone_uid:"+ phone_uid);

            return result;
        }

        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            // The GROUP BY yields one row per shop_id. Shops are then ordered by the msg_id
            // carried in that row, highest first, and paged with LIMIT iBegin,iNum.
            String sql = "select * from " +

                    "(select shop_id, msg, save_time," +
                    "msg_id " +
                    "from shop_im_msg" +
                    " where phone_uid ="+phone_uid+
                    "  " +
                    " order by msg_id asc)a " +
                    "group by shop_id order by  msg_id desc " +
                    "limit "+iBegin + "," + iNum;


            result = new Vector<ResultMap>();

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            while (c != null && c.moveToNext()) {

                ResultMap m = new ResultMap();
                m.put("shop_id", c.getString(0));
                m.put("msg", c.getString(1));
                m.put("save_time", c.getString(2));
                result.add(m);
            }

            if (result.size() == 0) result = null;

            if(null != c) c.close();
            if(null != db) db.close();


        }catch (Exception e){

            if(null != c) c.close();
            Log.e("error", e.getMessage());

            db.close();

            result = null;
        }

        return result;
    }

    public boolean isLiteItemExists(String life_id){

        // Null or non-numeric ids return false without a query. saveLifeItem fails for an id that
        // is already stored, so this check tells an insert case from an update case.
        boolean ans = false;

        if(life_id==null || !MyFormat.isNumber(life_id)){

            return false;
        }

        SQLiteDatabase db = null;

        try{

            String sql = "select life_id from life_items where life_id="+life_id;

            db = this.getReadableDatabase();
            Cursor c = db.rawQuery(sql, null);

            ans = (c != null && c.moveToNext());

            if(c != null) c.close();
            if(db != null) db.close();

        }catch (Exception e){

            Log.d(tag, ""+(e == null ? "null" : e.getMessage()));
            if(db != null) db.close();

            ans = false;
        }

        return ans;
    }

    // 保存生活服务项
    public boolean  saveLifeItem(String life_id, String sort_id,
                                   String life_name, String keywords,
                                   String img_id, String img_name,
                                   String version,
                                   String save_time, String save_time_i,
                                 boolean del){

        // Numeric fields are checked with MyFormat.isNumber and then concatenated unquoted. Text
        // fields are escaped, save_time and save_time_i are bound, and del is stored as 1 or 0. A
        // non-numeric id, sort, image id or version returns false before any connection opens.
        boolean bRet = false;
        SQLiteDatabase db = null;

        if (!MyFormat.isNumber(life_id) ||
                !MyFormat.isNumber(sort_id) ||
                !MyFormat.isNumber(img_id) ||
                !MyFormat.isNumber(version)){

            return false;
        }

        // 安全转义处理
        life_name = MyFormat.GetSqlInsertSafeString(life_name);
        keywords = MyFormat.GetSqlInsertSafeString(keywords);
        img_name = MyFormat.GetSqlInsertSafeString(img_name);

        try{

            // With life_id 5, sort_id 2 and del false, the statement ends in
            // values(5,2,'name','keys',img_id,'img_name',version,?,?,0), and the two ? are filled
            // from save_time and save_time_i.
            String sql =
                    "insert into " +
                    "life_items" +
                    "(life_id,sort_id,life_name,"+
                    "keywords,img_id,img_name,"+
                    "mod_version,save_time,save_time_i,del)"+
                    " values"+
                    "("+life_id+","+sort_id+","+
                    "'"+life_name+"','"+keywords+"',"+
                    img_id+",'"+
                    img_name+"',"+
                    version+","+
                    "?,"+
                    "?,"+
                    (del==true ? 1 : 0) +
                    ");";



            db = getWritableDatabase();
            // save_time_i goes into an INTEGER NOT NULL column. A null argument binds as NULL,
            // which makes the insert throw and the method return false.
            db.execSQL(sql, new Object[]{save_time, save_time_i});
            db.close();
            bRet = true;

        }catch (Exception e){

            Log.d("error", ""+e.getMessage());
            if(db != null) db.close();
        }

        return bRet;
    }

    // 更新生活服务项
    public boolean  updateLifeItem(String life_id, String sort_id,
                                 String life_name, String keywords,
                                 String img_id, String img_name,
                                 String version,
                                 String save_time, String save_time_i,
                                 boolean del){

        // Overwrites every column except life_id for the row with this id. It returns true even
        // when no row matches, since execSQL gives no row count.
        boolean bRet = false;
        SQLiteDatabase db = null;

        if (!MyFormat.isNumber(life_id) ||
                !MyFormat.isNumber(sort_id) ||
                !MyFormat.isNumber(img_id) ||
                !MyFormat.isNumber(version)){

            return false;
        }

        // 安全转义处理
        life_name = MyFormat.GetSqlInsertSafeString(life_name);
        keywords = MyFormat.GetSqlInsertSafeString(keywords);
        img_name = MyFormat.GetSqlInsertSafeString(img_name);

        try{

            String sql =
                    "update " +
                            "life_items" +
                            " set sort_id="+sort_id+
                            ","+"life_name='"+life_name+"'"+
                            ","+"keywords='"+keywords+"'"+
                            ","+"img_id="+img_id+
                            ","+"img_name='"+img_name+"'"+
                            ","+"mod_version="+version+
                            ","+"save_time=?"+
                            ","+"save_time_i=?"+
                            ","+"del="+(del==true ? 1 : 0)+
                            " where life_id="+life_id;


            db = getWritableDatabase();
            db.execSQL(sql, new Object[]{save_time, save_time_i});
            db.close();
            bRet = true;

        }catch (Exception e){

            Log.d("error", ""+e.getMessage());
            if(db != null) db.close();
        }

        return bRet;
    }

    // 获取生活服务项列表
    public Vector<ResultMap> getLifeItemList(){

        Vector<ResultMap> result = null;
        Cursor c = null;
        SQLiteDatabase db = null;

        try{
            result = new Vector<ResultMap>();
            // Rows with del=1 are skipped. GROUP BY life_name keeps a single row per name, so two
            // items sharing a name appear once. Sorting is by sort_id, then life_id.
            String sql =
                    "select life_name,keywords," +
                            "img_id,img_name " +
                            "from life_items "+
                            "where del!=1  " +
                            "group by life_name  " +
                            "order by sort_id asc,life_id asc";

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);

            while(c != null && c.moveToNext()){

                ResultMap m = new ResultMap();
                m.put("life_name", c.getString(0));
                m.put("keywords", c.getString(1));
                // img_id is read with getString, so the map holds its text form rather than an
                // Integer.
                m.put("img_id", c.getString(2));
                m.put("img_name", c.getString(3));
                result.add(m);
            }

            // An empty list is returned as null, like a failure.
            if(result.size() == 0) result=null;

            if(c != null) c.close();
            if(db != null) db.close();

        }catch (Exception e){

            if(null != c) c.close();
            Log.e("error", ""+e.getLocalizedMessage());

            if(db != null) db.close();
            result = null;
        }

        return result;
    }

    // 获取保存的商品最大的版本号
    public int getMaxLifeItemsVersion(){

        // -1 means the query threw. An empty table still gets one row back from max(), holding
        // NULL.
        int result = -1;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            String sql = "select max(mod_version) from life_items ";

            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);


            if (c != null && c.moveToNext()) {

                result = c.getInt(0);
            }

            if(null != c) c.close();
            if(null != db) db.close();


        }catch (Exception e){

            if(null != c) c.close();
            Log.e("error", ""+e.getLocalizedMessage());

            if(null != db) db.close();
        }

        return result;
    }

    public boolean delLifeItem(String lifeId){

        String sql =
                "delete from life_items where life_id = "+lifeId;

        boolean ans = false;

        // The statement text is built above, but it runs only after this check. A non-numeric id
        // returns false without opening a connection. Otherwise the method returns true whether or
        // not a row matched, and a database exception reaches the caller because there is no
        // catch.
        if(!MyFormat.isNumber(lifeId)){

            return ans;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
        ans = true;
        return ans;
    }


}
