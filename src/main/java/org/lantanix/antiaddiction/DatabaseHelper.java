/*
 * Keeps anti-addiction user records and holiday entries in a local SQLite database through
 * SQLiteOpenHelper. onCreate builds the user table with one "visitor" row plus an empty holiday
 * table, and stores the database handle in antiDB; initAntiDB sets that handle otherwise. Every
 * read and update method goes through antiDB, so one of these two must run first or the calls hit
 * a null handle. User rows are matched by userNumber, and the holiday table maps a start-day
 * string to a day count.
 */
package org.lantanix.antiaddiction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	/**
	 * The create statements in onCreate spell these table names literally, so a rename must change
	 * both places.
	 */
	private String tableUserInfo = "tableUserInfo";//用于存放用户信息
	private String tableFestival = "tableFestival";//用于存放节日信息
	
	//保存操作数据库需要的connection
	private SQLiteDatabase antiDB = null;
	
	//构造函数
	public DatabaseHelper(Context context, String name, 
			SQLiteDatabase.CursorFactory factory,int version) 
	{
		super(context, name, factory, version);
	}
	
	/**
	 * Needed when the database file already exists, because the framework calls onCreate only for
	 * a new file and antiDB would stay null.
	 */
	public void initAntiDB(SQLiteDatabase db){
		this.antiDB = db;
	}
	

	/**
	 * Each table is created only if haveTable finds it missing, so the seed "visitor" row is
	 * inserted only together with a newly built user table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{	
		//判断是否已经存在用户信息表
		if(!haveTable(db, tableUserInfo)){
			//没有则创建用户信息表
			db.execSQL("create table tableUserInfo"
					+"(userNumber varchar(64), "//用户账号
					+"userVerifyState int, "//用户的实名认证状态
					+"userOnLineTime int,"//用户在线时间
					+"userOnLineDay int,"
					+"userExpTime int,"
					+"userExpDay long,"
					+"antiOnOffTime long, "//防沉迷下线时间
					+"antiOnOffState int, "//防沉迷下线原因
					+"antiSession varchar(32), "//防沉迷Session
					+"totalConsumer float, "//累计消费
					+"consumerWeek int)");//本周消费
			
			//插入初始数据
			ContentValues values=new ContentValues();
			values.put("userNumber", "visitor");
			values.put("userVerifyState", -1);
			values.put("userOnLineTime", 0);
			// Day of year, for example 45 on 14 February.
			values.put("userOnLineDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			values.put("userExpTime", 0);
			// Epoch milliseconds, unlike userOnLineDay above, so the two day columns use different
			// units; the log-on/off and session columns are left null.
			values.put("userExpDay", System.currentTimeMillis());
			values.put("totalConsumer", 0);
			values.put("consumerWeek", 0);
			db.insert(tableUserInfo, null, values);
		}
		
		//判断是否已经存在节日表
		if(!haveTable(db, tableFestival)){
			db.execSQL("create table tableFestival"
					+"(startDay varchar(12), "
					+"lastDay int)");
		}
		
		//保存db连接
		this.antiDB = db;
	}
	
	

	/**
	 * Empty, so raising the version keeps the old schema and rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	
	
	//判断某个table是否存在
	public boolean haveTable(SQLiteDatabase db, String tableName)
	{
		boolean have = false;
		// Lists all table names and compares them in Java with exact, case-sensitive matching.
		Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' ",null);
		while(cursor.moveToNext())
		{ //遍历出表名
		    String name = cursor.getString(0);
		    // No break after a match, so every row is scanned; the result is true if any name
		    // matches.
		    if(tableName.equals(name))
		    	have=true;
		}
		//关闭cursor
		cursor.close();
		return have;
	}
	
	
	
	//获取用户信息
	public HashMap getAntiUserInfo(String userNumber)
	{
		//定义返回信息
		HashMap userInfo = new HashMap<String, Object>();
		//数据库查询对象
		Cursor cursor = antiDB.query(
				tableUserInfo, //表名
				new String[]{"userNumber","userVerifyState","userOnLineTime","userOnLineDay",
						"userExpTime","userExpDay","antiOnOffTime","antiOnOffState",
						"antiSession","totalConsumer","consumerWeek"},//需要返回的列 null表示全部
				"userNumber=?",//查询的条件，使用占位符？表示
				new String[]{userNumber}, //查询条件参数值，一组String
				null, //分组语句
				null, //having语句
				null);//排序语句
		//遍历cursor，取出结果
		while(cursor.moveToNext())
		{
			//将结果组成一个HashMap返回
			userInfo.put("userNumber", cursor.getString(cursor.getColumnIndex("userNumber")));
			// If several rows share this userNumber, each pass overwrites the same keys and the
			// map ends with the last row read; if none match, the map is empty, so callers must
			// check before reading keys.
			userInfo.put("userVerifyState", cursor.getInt(cursor.getColumnIndex("userVerifyState")));
			userInfo.put("userOnLineTime", cursor.getInt(cursor.getColumnIndex("userOnLineTime")));
			userInfo.put("userOnLineDay", cursor.getInt(cursor.getColumnIndex("userOnLineDay")));
			userInfo.put("userExpTime", cursor.getInt(cursor.getColumnIndex("userExpTime")));
			userInfo.put("userExpDay", cursor.getLong(cursor.getColumnIndex("userExpDay")));
			userInfo.put("antiOnOffTime", cursor.getLong(cursor.getColumnIndex("antiOnOffTime")));
			userInfo.put("antiOnOffState", cursor.getInt(cursor.getColumnIndex("antiOnOffState")));
			userInfo.put("antiSession", cursor.getString(cursor.getColumnIndex("antiSession")));
			userInfo.put("totalConsumer", cursor.getFloat(cursor.getColumnIndex("totalConsumer")));
			userInfo.put("consumerWeek", cursor.getInt(cursor.getColumnIndex("consumerWeek")));
		}
		//关闭cursor
		cursor.close();
		return userInfo;
	}
	
	
	
	
	
	//更新用户实名状态
	public void updateRealNameState(AntiUserInfo userInfo)
	{
		//准备值map
        ContentValues values = new ContentValues();  
        // Only the verification state changes; if no row has this userNumber, nothing is updated
        // and no error is raised.
        values.put("userVerifyState", userInfo.userVerifyState);  
        //更新
        antiDB.update(tableUserInfo, values,	"userNumber=?", new String[]{userInfo.userNumber});
	}
	
	
	//更新用户时间
	public void updateOnLineTime(AntiUserInfo userInfo)
	{
		//准备值map
		ContentValues values = new ContentValues();  
		// Writes the four time columns together and leaves the consumption and log-on/off columns
		// alone.
		values.put("userOnLineTime", userInfo.userOnLineTime);  
		values.put("userOnLineDay", userInfo.userOnLineDay);  
		values.put("userExpDay", userInfo.userExpDay);  
		values.put("userExpTime", userInfo.userExpTime);  
		//更新
        antiDB.update(tableUserInfo, values,	"userNumber=?", new String[]{userInfo.userNumber});

	}
	
	
	
	//更新消费信息
	public void updateConsumerInfo(String userNumber, int consumerWeek, float totalConsumer)
	{
		//准备值map
        ContentValues values = new ContentValues();  
        // Replaces the stored totals instead of adding to them, so callers pass already
        // accumulated amounts.
        values.put("consumerWeek", consumerWeek);  
        values.put("totalConsumer", totalConsumer);
        //更新
        antiDB.update(tableUserInfo, values, "userNumber=?", new String[]{userNumber});
	}
	
	
	
	//更新用户登入登出信息
	public void updateLogOnOffInfo(String userNumber, long antiOnOffTime, int antiOnOffState, String antiSession)
	{
		//准备值map
        ContentValues values = new ContentValues();  
        // Same three columns as the AntiUserInfo overload below, taken from separate arguments.
        values.put("antiOnOffTime", antiOnOffTime);  
        values.put("antiOnOffState", antiOnOffState);
        values.put("antiSession", antiSession);
        //更新
        antiDB.update(tableUserInfo, values, "userNumber=?", new String[]{userNumber});
	}
	
	
	//更新用户登入登出信息
	public void updateLogOnOffInfo(AntiUserInfo userInfo)
	{
		//准备值map
        ContentValues values = new ContentValues();  
        values.put("antiOnOffTime", userInfo.antiOnOffTime);  
        values.put("antiOnOffState", userInfo.antiOnOffState);
        values.put("antiSession", userInfo.antiSession);
        //更新
        antiDB.update(tableUserInfo, values, "userNumber=?", new String[]{userInfo.userNumber});
	}
	
	
	
	//插入一条新的用户信息记录
	public void updateUserLoginInfo(AntiUserInfo userInfo)
	{
		//准备值map
		ContentValues values=new ContentValues();
		// Always inserts rather than updates, so calling it twice for one userNumber leaves
		// duplicate rows; consumption and log-on/off columns start null.
		values.put("userNumber", userInfo.userNumber);
		values.put("userVerifyState", userInfo.userVerifyState);
		values.put("userOnLineTime", userInfo.userOnLineTime);
		values.put("userOnLineDay", userInfo.userOnLineDay);
		values.put("userExpTime", userInfo.userExpTime);
		values.put("userExpDay", userInfo.userExpDay);
		//插入
		antiDB.insert(tableUserInfo, null, values);
	}
	
	
	
	//获取节日信息
	public HashMap loadFestivalInfo(){
		//准备返回值
		HashMap festivalMap = new HashMap<String, Object>();
		//查询数据库
		Cursor cursor = antiDB.query(
				tableFestival, //表名
				new String[]{"startDay","lastDay"},//需要返回的列 null表示全部
				null,//查询的条件，使用占位符？表示
				null, //查询条件参数值，一组String
				null, //分组语句
				null, //having语句
				null);//排序语句
		//遍历cursor，组合结果
		while(cursor.moveToNext()){
			//获取每一个节日信息，组成一个map，作为结果返回
			festivalMap.put(cursor.getString(cursor.getColumnIndex("startDay")), 
					cursor.getInt(cursor.getColumnIndex("lastDay")));
		}
		//关闭cursor
		cursor.close();
		// Keys are startDay strings and values Integer day counts; duplicate startDay rows
		// collapse to the last one read.
		return festivalMap;
	}
	
	//插入节日数据
	public void updateFestivalInfo(HashMap festivalMap)
	{
		//准备值map
        ContentValues values = new ContentValues();
        //循环插入数据
        Iterator iterator = festivalMap.keySet().iterator();
        // One ContentValues is reused, which is sound only because both keys are overwritten every
        // pass; rows are appended, so saving the same map twice duplicates them.
        while(iterator.hasNext())
        {
        	String startDay = (String) iterator.next();
        	// Values must be Integer: another type throws ClassCastException and a null value
        	// fails on unboxing.
        	int lastDay = (Integer)festivalMap.get(startDay);
        	//准备插入的值
        	values.put("startDay", startDay);
        	values.put("lastDay", lastDay);
        	antiDB.insert(tableFestival, null, values);
        }
	}
}
