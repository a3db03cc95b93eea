/*
 * Keeps plugin-center data in a local SQLite database: a server table whose record has SERVER_ID
 * 1, and a plugin table of plugin metadata and download state whose rows are matched by plugin
 * code plus the uid from ProfileDO.getInstance(). getInstance hands out one shared object. Its
 * helper, kept in a static field, runs inserts, updates, deletes and queries on the writable
 * database under one lock. The instance methods build ContentValues and where clauses, wrap their
 * database work in try/catch and return -1, null, false or a status constant on failure. Cursors
 * come back open for the caller to close, and getPluginFromCursor turns one full row into a
 * PluginInfo.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;
import com.evrerel.smackx.XMPPLoginConfig;

public class SafRCSFrameworkDB {

    private final Context mContext;

	private static MyLogger sLogger = MyLogger.getLogger(SafRCSFrameworkDB.class.getSimpleName());

	/**
	 * Created by the first getInstance call that has a non-null context and never reset in this
	 * class, so contexts passed in later calls are ignored.
	 */
	private static SafRCSFrameworkDB sSafRCSFrameworkDB = null;
	
	/**
	 * Shared by all calls; it is built in the constructor and rebuilt by any public method that
	 * finds it null. As an inner class it reads mContext from the SafRCSFrameworkDB that created
	 * it.
	 */
	private static SafRCSFrameworkDBHelper sSafRCSFrameworkDBHelper = null;
	
	/**
	 * Reached only through getInstance. Building the helper opens the writable database at once,
	 * so onCreate or onUpgrade runs inside this constructor on first use.
	 */
	private SafRCSFrameworkDB(Context context) {

        sLogger.d("Get in SafRCSFrameworkDB...");
		mContext = context;

		// Instance field initializers run before the constructor body, so obj is already set here
		// even though it is declared further down.
		synchronized (obj) {
            sLogger.d("currentThread>>>" + Thread.currentThread().getName());
            if(sSafRCSFrameworkDBHelper == null){
                sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
            }
		}
	}

    /**
     * Lock for helper creation in the constructor. Being an instance field, each SafRCSFrameworkDB
     * has its own; the one-instance rule comes from getInstance being synchronized on the class.
     */
    Object obj = new Object();

	/**
	 * Synchronized on the class, so two threads making the first call cannot both build an
	 * instance and open the database twice.
	 */
	public static synchronized SafRCSFrameworkDB getInstance(Context context) {

        sLogger.d("Get in SafRCSFrameworkDB instance ...mSafRCSFrameworkDB: " + sSafRCSFrameworkDB);

		// A null context yields null even when the instance already exists, so callers must check
		// the result.
		if (context == null) {
			return null;
		}

		if (sSafRCSFrameworkDB == null) {
            sLogger.d("make a new SafRCSFrameworkDB object...");
			sSafRCSFrameworkDB = new SafRCSFrameworkDB(context);
		}

		return sSafRCSFrameworkDB;
	}

	// -------------------------------- server table column begin --------------------------------
	/**
	 * 插件服务器版本号
	 */
	public static final String SERVER_VERSION = "server_version";
	/**
	 * 插件服务器地址
	 */
	public static final String SERVER_URL = "server_check_url";
	/**
	 * 插件服务器ID
	 */
	public static final String SERVER_ID = "server_id";


	// -------------------------------- server table column end --------------------------------

	// -------------------------------- plugin table column begin --------------------------------
	/**
	 * 插件Code，key值
	 */
	public static final String PLUGIN_CODE = "plugin_code";
	/**
	 * Stored in both tables. Plugin rows are filtered on it with the ProfileDO uid, so the same
	 * plugin code can have one row per uid.
	 */
	public static final String PLUGIN_UID = "plugin_uid";

	public static final String PLUGIN_ACTION = "plugin_action";
	public static final String PLUGIN_NAME = "plugin_name";
	public static final String PLUGIN_VERSION_NAME = "plugin_version_name";
	public static final String PLUGIN_VERSION = "plugin_version";
	public static final String PLUGIN_SIZE = "plugin_size";
	/**
	 * The stored column name is this exact string. Existing databases keep their column names
	 * until onUpgrade recreates the tables, so changing any column value here also needs a
	 * DATABASE_VERSION bump.
	 */
	public static final String PLUGIN_DESCRIPTION = "plugin_descreption";
	public static final String PLUGIN_DESC_SHORT = "plugin_desc_short";
    public static final String PLUGIN_DESC_DETAIL = "plugin_desc_detail";
    public static final String PLUGIN_TYPE = "plugin_type";
	public static final String PLUGIN_URL = "plugin_url";
	public static final String UPDATE_OPTION = "update_option";

    public static final String PLUGIN_INSTALLED_ICON_URL =
	            "plugin_installed_icon_url";
	public static final String PLUGIN_NOT_INSTALLED_ICON_URL =
	            "plugin_not_installed_icon_url";

	public static final String PLUGIN_DIGEST = "plugin_digest";
	public static final String PLUGIN_SORT = "plugin_sort";
	
	/**
	 * 插件包名
	 */
	public static final String PLUGIN_PACKAGE = "plugin_package";
	/**
	 * 插件MD5
	 */
	public static final String PLUGIN_MD5 = "plugin_md5";
	/**
	 * 补丁URL
	 */
	public static final String PLUGIN_PATCHURL
				= "plugin_patch_url";
	/**
	 * 补丁SIZE
	 */
	public static final String PLUGIN_PATCHSIZE
	            = "plugin_patch_size";
	/**
	 * 补丁可用基版本
	 */
    public static final String PLUGIN_PATCHBASEVERSION
	            = "plugin_patch_base_version";

    /**
	 * 某些插件定制需要做定制操作
	 */
	public static final String PLUGIN_Option = "plugin_option";
	
	/**
	 * 最新插件描述图
	 */
	public static final String PLUGIN_DescImgUrl = "plugin_desc_img_url";
	/**
	 * 最新版本号
	 */
    public static final String PLUGIN_VERSION_LATEST
            = "plugin_version_latest";

	// -------------------------------- plugin table column end --------------------------------

	// -------------------------------- plugin table download file info begin --------------------------------
	
	public static final String DOWNLOADEDFILENAME = "downloadedfile_name";
	/**
	 * Written by updateDownloadFileInfo and by the update branch of insertPluginInfo;
	 * getDownloadFileVersion and getPluginFromCursor read the version back.
	 */
	public static final String DOWNLOADEDFILEVERSION = "downloadedfile_version";
	/**
	 * Holds one of the ISDOWNLOADING_* values below as an INTEGER.
	 */
	public static final String ISDOWNLOADING = "isdownloading";
	// -------------------------------- plugin table download file info end --------------------------------


    public static final int ISDOWNLOADING_TRUE = 1;
	/**
	 * insertPluginInfo writes NOT_START for a new row, updateDownloadFileInfo writes FALSE once a
	 * file is recorded, and updateDownloadState writes whatever the caller passes. isDownloading
	 * returns INVALID when no row matches or the read fails.
	 */
	public static final int ISDOWNLOADING_FALSE = 0;
	public static final int ISDOWNLOADING_INVALID = -1;
	public static final int ISDOWNLOADING_NOT_START = 2;
    public static final int ISDOWNLOADING_ERROR = 3;



	public static final int MANDATORY_UPDATE_FALSE = 0;
	public static final int MANDATORY_UPDATE_TRUE = 1;

    /**
	 * 安装包文件标识
	 */
	public static final int PLUGIN_ICON_TYPE_APK_FILE = 100030;
	/**
	 * 已安装标识
	 */
    public static final int PLUGIN_ICON_TYPE_INSTALLED = 100010;
	/**
	 * 未安装标识
	 */
    public static final int PLUGIN_ICON_TYPE_NOT_INSTALLED = 100020;
	public static final int PLUGIN_ICON_TYPE = 100040;


	// ///////////////////////////////////////////////////////////////////////////////////

	// -------------------------------- Database table and insert begin------------------------

    private static final String TABLE_NAME_SERVERINFO = "SafRCSServerInfo";
    /**
     * Public so callers can pass it to the overloads that take a table; the overloads without a
     * table argument default to it.
     */
    public static final String TABLE_NAME_PLUGININFO = "SafRCSPluginInfo";


	/**
	 * An inner, non-static class, because its constructor passes the outer mContext to
	 * SQLiteOpenHelper. Its data methods take mStartDbLock before touching the database, so helper
	 * calls from different threads run one at a time.
	 */
	private class SafRCSFrameworkDBHelper extends SQLiteOpenHelper {
		
		/**
		 * SQLite数据库的名字
		 */
		private static final String DATABASE_NAME = "SafRcsFramework.db";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
		 * and recreates both tables.
		 */
		private static final int DATABASE_VERSION = 9;
		/**
		 * Guards every database call in the helper. Java monitors are reentrant, so the nested
		 * blocks reached from getWritableDatabase in the constructor do not block the thread that
		 * already holds this lock.
		 */
		private final Object mStartDbLock = new Object();

		public SafRCSFrameworkDBHelper() {
			super(mContext, DATABASE_NAME, null, DATABASE_VERSION);

			sLogger.v("get writable database");

			synchronized (mStartDbLock) {
				// Opening here forces table creation or upgrade when the helper is constructed,
				// not on the first query.
				getWritableDatabase();
			}		
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			sLogger.v("SafRCSFrameworkDB create tables! .... ");

			// Runs once for a new database file, during the open started by getWritableDatabase.
			onCreateTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Ignores oldVersion and newVersion. Both tables are dropped and rebuilt by
			// onCreateTable, so every stored plugin row is lost and the server row is seeded again
			// with version 1. The drops use IF EXISTS, so a missing table does not fail the
			// upgrade.
			synchronized (mStartDbLock) {
				if (db != null) {
					db.execSQL("drop table if exists "
							+ TABLE_NAME_PLUGININFO
							);
				}
			}
		
			synchronized (mStartDbLock) {
				if (db != null) {
					db.execSQL("drop table if exists "
							+ TABLE_NAME_SERVERINFO
							);
				}
			}

			sLogger.d("onUpgrade()");
			
			//on create table
			onCreateTable(db);
		}

		/**
		 * Builds both tables and seeds the server row. Any exception is caught and logged here, so
		 * it does not propagate out of onCreate or onUpgrade.
		 */
		private void onCreateTable(SQLiteDatabase db){
			
			sLogger.d("create table = " + TABLE_NAME_PLUGININFO
							+ " and table = " + TABLE_NAME_SERVERINFO
							);

			try {
				// ----------------------------- plugin table begin -------------
				synchronized(mStartDbLock){
					if(db != null){
						// The plugin table declares no key. insertPluginInfo checks for an
						// existing row with the same PLUGIN_CODE and PLUGIN_UID before it inserts.
						db.execSQL("CREATE table "
								+ TABLE_NAME_PLUGININFO
								+ " ("
								+ PLUGIN_ACTION + " text,"
								+ PLUGIN_NAME + " text,"
								+ PLUGIN_CODE + " INTEGER,"
								+ PLUGIN_UID + " text,"
								+ PLUGIN_VERSION_NAME + " text,"
								+ PLUGIN_VERSION + " INTEGER,"
								+ PLUGIN_SIZE + " text,"
								+ PLUGIN_DESCRIPTION + " text,"
								+ PLUGIN_TYPE + " text,"
								+ UPDATE_OPTION + " INTEGER,"
								+ ISDOWNLOADING + " INTEGER,"
                                + PLUGIN_INSTALLED_ICON_URL + " text,"
                                + PLUGIN_URL + " text,"
								+ DOWNLOADEDFILENAME + " text,"
								+ DOWNLOADEDFILEVERSION + " INTEGER,"
								+ PLUGIN_VERSION_LATEST + " INTEGER,"
								+ PLUGIN_SORT + " INTEGER,"
								+ PLUGIN_PACKAGE + " text,"
								+ PLUGIN_MD5 + " text,"
								+ PLUGIN_PATCHURL + " text,"
								+ PLUGIN_PATCHSIZE + " text,"
								+ PLUGIN_PATCHBASEVERSION + " INTEGER,"
								+ PLUGIN_Option + " INTEGER,"
								+ PLUGIN_DescImgUrl + " text,"
                                + PLUGIN_NOT_INSTALLED_ICON_URL + " text,"
                                + PLUGIN_DIGEST + " text,"
                                + PLUGIN_DESC_SHORT + " text,"
                                    + PLUGIN_DESC_DETAIL + " text"
                                + ");");
					}
				}
				// ----------------------------- plugin table end -------------
				//--------------------------- server table begin --------------
                synchronized(mStartDbLock){
					if(db != null){
						// The server table keeps its own PLUGIN_UID column beside the server id,
						// URL and version.
						db.execSQL("CREATE table "
								+ TABLE_NAME_SERVERINFO
								+ " ("
								+ PLUGIN_UID + " text,"
								+ SERVER_ID + " INTEGER,"
								+ SERVER_URL + " text,"
								+ SERVER_VERSION +" INTEGER);"
                                );
					}
				}
				// ----------------------------- server table end ---------------

				sLogger.d("create Table Success!");

				//1  insert framework info
				ContentValues cv = new ContentValues();
				// The seeded row uses SERVER_ID 1, the id that checkServerVersion and
				// updateServerVersion filter on, and starts at version 1.
				cv.put(SERVER_ID, 1);
                // The URL is read from XMPPLoginConfig when the table is created; no method in
                // this class writes SERVER_URL afterwards.
                cv.put(SERVER_URL, XMPPLoginConfig.getInstance().getAppCenterAddress());
				cv.put(SERVER_VERSION,1);

				// Stays -1 if db is null, and SQLiteDatabase.insert also returns -1 when the
				// insert fails.
				long id = -1;
                synchronized(mStartDbLock){
					if(db != null){
						id = db.insert(TABLE_NAME_SERVERINFO, null, cv);
					}
				}

                sLogger.v("insert framework info result: "
						+ id);

			} catch (Exception e) {
				sLogger.e("SAF-A Exception:"
						+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_INIT_CREATETABLE_ERROR");
				MyLogger.getLogger("all").e("", e);
			}	
		}

        /**
		 * insert a row into sqlite DB
		 */
        private long insert(String table,String nullColumnHack, ContentValues values) throws Exception{
			
		    sLogger.v("insert....table: "
					+ table);

			// Returns the new rowid from SQLiteDatabase.insert, or -1 if the insert failed or no
			// database was returned.
			long id = -1;

			synchronized (mStartDbLock) {
				SQLiteDatabase db = this.getWritableDatabase();
				if(db != null){
					sLogger.v("exec insert");
					id = db.insert(table, nullColumnHack, values);
				}
			}

			return id;
		}

		/**
		 * Returns the number of rows changed. SQLiteDatabase.update throws
		 * IllegalArgumentException for empty ContentValues, and the public callers catch it, so an
		 * update with nothing to set ends as -1.
		 */
		private long update(String table,ContentValues cv,String where,String[] whereArgs) throws Exception{
			
			sLogger.v("update...where: " + where);

			long id = -1;

			synchronized (mStartDbLock) {
				SQLiteDatabase db = this.getWritableDatabase();
				if(db != null){
					sLogger.v("exec update");
					id = db.update(table, cv, where, whereArgs);
				}
			}

			return id;
		}

		/**
		 * Returns the number of rows removed, so 0 means nothing matched rather than a failure.
		 */
		private long delete(String table,String whereClause,String[] whereArgs) throws Exception{
			
			sLogger.v("delete...where: " + whereClause);

			long id = -1;

			synchronized (mStartDbLock) {
				SQLiteDatabase db = this.getWritableDatabase();
				if(db != null){
					sLogger.v("exec delete");
					id = db.delete(table, whereClause, whereArgs);
				}
			}

			return id;
		}

		/**
		 * The returned Cursor is still open and the caller owns it; it is null only if no database
		 * was returned.
		 */
		private Cursor query(String table,String[] columns,String selection,String[] selectionArgs,
                String groupBy,String having,String orderBy) throws Exception{
			
			sLogger.v("query...where: " + selection);

            synchronized (mStartDbLock) {
				
				SQLiteDatabase db = this.getWritableDatabase();

                Cursor cursor = null;
                if(db != null){
					cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
					// getCount makes the cursor run its query now, while mStartDbLock is still
					// held, and not later on the caller's thread outside the lock.
					sLogger.v(new StringBuilder().append("query().exec.count:").append(cursor == null ? 0 : cursor.getCount()).toString());
				}

				return cursor;
			}
		}

		/**
		 * Same as the query above, plus a SQL limit string; selectAll(int, int) uses it for
		 * paging.
		 */
		private Cursor query(String table,String[] columns,String selection,String[] selectionArgs,
                String groupBy,String having,String orderBy,String limit) throws Exception{

            sLogger.v("query...where: " + selection);

			synchronized (mStartDbLock) {
				
				SQLiteDatabase db = this.getWritableDatabase();

				Cursor cursor = null;
				if(db != null){
					cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,limit);
					sLogger.v(new StringBuilder().append("query().exec.count:").append(cursor == null ? 0 : cursor.getCount()).toString());
				}

				return cursor;
			}
		}

		
		/**
		 * Runs a complete SQL string with optional bind params; getAllPluginsNumber is its only
		 * caller here.
		 */
		private Cursor rawQuery(String sql,String[] params){

			sLogger.v("query...rawQuery: ");
			
			synchronized (mStartDbLock) {
				
				SQLiteDatabase db = this.getWritableDatabase();

				Cursor cursor = null;
				if(db != null){
					cursor = db.rawQuery(sql, params);
					sLogger.v(new StringBuilder().append("query().exec.count:").append(cursor == null ? 0 : cursor.getCount()).toString());
				}

				return cursor;
			}
			
		}


	}
	/**
	 * 插件中心获取插件服务器版本号
	 * @return 版本信息
     */
	public int checkServerVersion(){

        // Starts at -1, which is returned when no server row matches both the id and the uid, or
        // when the query fails.
        int checkresult = -1;

		// Each instance method that reaches the helper directly repeats this check, so it still
		// works if the static helper is null.
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		try {
			// SERVER_ID is an INTEGER column, so SQLite turns the quoted '1' into the number 1
			// before comparing, and the row with id 1 matches.
			cursor = sSafRCSFrameworkDBHelper.query(TABLE_NAME_SERVERINFO,null,SERVER_ID +" = '1' and "
					+ PLUGIN_UID + " ='" + ProfileDO.getInstance().uid + "'",null,null,null,null);

			if(cursor != null 
						&& cursor.getCount() > 0 
						&& cursor.moveToFirst()){
				
				// Only the SERVER_VERSION of the first matching row is returned.
				checkresult = cursor.getInt(cursor.getColumnIndexOrThrow(SERVER_VERSION));


                if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}else{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_INSERTPLUGININFO_ERROR");
			MyLogger.getLogger("all").e("", e);
		}
		
		return checkresult;
	}
	/**
	 * 更新插件服务器版本号
	 * @param serverversion 版本号
     */
	public long updateServerVersion(int serverversion){
		
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		long result = -1;

		try {

			ContentValues cv = new ContentValues();
			// A version of 0 or less leaves the values empty. The update then throws, the catch
			// logs it, and -1 is returned.
			if(serverversion > 0){
				cv.put(SERVER_VERSION, serverversion);
			}
			// Matches on SERVER_ID only, with no uid condition, so every row with id 1 gets the
			// new version. The result is the number of rows changed.
			result = sSafRCSFrameworkDBHelper.update(
						TABLE_NAME_SERVERINFO,
						cv, 
						SERVER_ID  + " ='1'",
						null);

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "update TABLE_NAME_SERVERINFO version failed!");
			MyLogger.getLogger("all").e("", e);
		}	
		
		return result;
	}

	/***
	 * 插件中心更新插件版本号
	 * @param pluginCode 插件Code
	 * @param version 版本号
     */
	public long updatePluginVersion(long pluginCode,int version){
		// Defaults to the plugin table.
		return updatePluginVersion(TABLE_NAME_PLUGININFO, pluginCode, version);
	}

	public long updatePluginVersion(String table,long pluginCode,int version){

		// Negative codes are rejected before any database work.
		if(pluginCode < 0){
			return -1;
		}

		long result = -1;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		try {

			ContentValues cv = new ContentValues();
			// As in updateServerVersion, a version of 0 or less leaves nothing to set, and the
			// call returns -1.
			if(version > 0){
				cv.put(PLUGIN_VERSION, version);
			}

			// Example: pluginCode 12 with uid u gives plugin_code ='12' and plugin_uid ='u'. The
			// quoted 12 matches the INTEGER column through SQLite's numeric affinity.
			String where = PLUGIN_CODE + " ='" + pluginCode +"'"
					+ " and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

			result = sSafRCSFrameworkDBHelper.update(
					table,
                    cv, 
                    where,
                    null);
			
			sLogger.d("updateDownloadFileInfo()"
					+ ".pluginCode:" + pluginCode
					+ ",pluginversion:" + version
					+ ",result:" + result);

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_UPDATEPLUGINVERSION_ERROR");
			MyLogger.getLogger("all").e("", e);
		}	

		return result;
	}
	
	/**
	 * 更新表中任意字段以及值，慎用
	 */
	public long updateDataByField(int pluginCode,String field,String value){
		
		// Writes value as text into the column named by field, for this code and uid. field goes
		// into the SQL as a column name, so a name that is not a column makes the update fail and
		// -1 is returned.
		if(pluginCode < 0){
			return -1;
		}

		long result = -1;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		try {

			ContentValues cv = new ContentValues();
			// A null or empty value leaves nothing to set, which also ends in -1.
			if(!TextUtils.isEmpty(value)){
				cv.put(field, value);
			}

			String where = PLUGIN_CODE + " ='" + pluginCode +"'"
					+ " and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

			result = sSafRCSFrameworkDBHelper.update(
					TABLE_NAME_PLUGININFO,
                    cv, where, null);
			
			sLogger.d("updateDownloadFileInfo()"
					+ ".pluginCode:" + pluginCode
					+ ",field:" + field
					+ ",value:" + value
					);

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_UPDATEPLUGINVERSION_ERROR");
			MyLogger.getLogger("all").e("", e);
		}	

		return result;
	}
	/**
	 * 更新插件的下载状态
	 * @param pluginCode 插件Code
	 * @param state 插件下载的状态
     */
	public long updateDownloadState(int pluginCode,int state){
		
		// Writes state into ISDOWNLOADING for this code and uid without checking that it is one of
		// the ISDOWNLOADING_* constants.
		if(pluginCode < 0){
			return -1;
		}

		long result = -1;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		try {

			ContentValues cv = new ContentValues();
            // The values always hold this one entry, so the update is never rejected for being
            // empty.
            cv.put(ISDOWNLOADING, state);

			String where = PLUGIN_CODE + " ='" + pluginCode +"'"
					+ " and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

			result = sSafRCSFrameworkDBHelper.update(
					TABLE_NAME_PLUGININFO,
                    cv, 
                    where,
                    null);
			

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_UPDATEPLUGINVERSION_ERROR");
			MyLogger.getLogger("all").e("", e);
		}	

		return result;
	}

	/**
	 * 获取下载文件的版本号
	 * @param pluginCode 插件code
	 * @param filename 文件
     */
	public int getDownloadFileVersion(long pluginCode,String filename){

		// Returns DOWNLOADEDFILEVERSION from the first row for this code and uid, or -1 for a
		// negative code, no matching row, or an exception.
		if(pluginCode < 0){
			return -1;
		}
		

		int result = -1;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		try {

			String where = PLUGIN_CODE + " ='" + pluginCode +"'"
					+ " and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

			cursor = sSafRCSFrameworkDBHelper.query(TABLE_NAME_PLUGININFO
					, new String[]{DOWNLOADEDFILEVERSION}
					, where
					, null,
                    null,
                    null,
                    null);
			
			if(cursor != null && cursor.moveToFirst()){
				result = cursor.getInt(0);
			}
			

		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			result = -1;
		}	finally{
			// The finally block closes the cursor on both success and error.
			if(cursor != null){
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * 更新插件下载信息
	 * @param pluginCode 插件的ID 
	 * @param filename 文件名 
	 * @param fileversion 下载的文件版本
     * @return 更新的结果
     */
	public long updateDownloadFileInfo(long pluginCode , String filename ,int fileversion){
		// Defaults to the plugin table.
		return updateDownloadFileInfo(TABLE_NAME_PLUGININFO, pluginCode, filename, fileversion);
	}

	/**
	 * 更新插件下载信息
	 * @param table 数据库Table名字
	 * @param pluginCode 插件的ID 
	 * @param filename 文件名 
	 * @param fileversion 下载的文件版本
     * @return 更新的结果
     */
	public long updateDownloadFileInfo(
				String table,
				long pluginCode,
				String filename,
                int fileversion){
		
		if(pluginCode < 0){
			return -1;
		}

		long result = -1;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		try {

			ContentValues cv = new ContentValues();
			// An empty filename, or a version of 0 or less, leaves that column unchanged.
			// ISDOWNLOADING is always set, so the values are never empty, and the update can run
			// with only the state change.
			if(!TextUtils.isEmpty(filename)){
				cv.put(DOWNLOADEDFILENAME, filename);
			}

			if(fileversion > 0)
				cv.put(DOWNLOADEDFILEVERSION, fileversion);
			cv.put(ISDOWNLOADING, ISDOWNLOADING_FALSE);//false means download is finished.


			String where = PLUGIN_CODE + " ='" + pluginCode +"'"
					+ " and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

			// Returns the number of rows changed, or 0 when no row has this code and uid.
			result = sSafRCSFrameworkDBHelper.update(table
                    , cv, where, null);
			
			sLogger.d("updateDownloadFileInfo()" +
							".pluginCode:" + pluginCode +
							",fileName:" + filename +
							",fileversion:" + fileversion +
							",result:" + result);

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_UPDATEPLUGINVERSION_ERROR");
			MyLogger.getLogger("all").e("", e);
		}	

		return result;
	}
	
	public int checkDownloadedApk(int pluginCode){
		
		if(pluginCode < 0){
			return ISDOWNLOADING_INVALID;
		}
		
		return ISDOWNLOADING_TRUE;
	}

	/**
	 * 当前用户的插件表中是否存在该包名的插件
	 * @param pkg 包名
	 */
	public boolean isPluginExist(String pkg){

		// Checks for a row with this package under the ProfileDO uid. The two-column projection is
		// enough, because only whether a row exists is used.
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		try {
			cursor = sSafRCSFrameworkDBHelper.query(
					TABLE_NAME_PLUGININFO,
					new String[]{PLUGIN_CODE,PLUGIN_UID},
					PLUGIN_PACKAGE + " = ? and " + PLUGIN_UID + " = ?",
					new String[]{String.valueOf(pkg), String.valueOf(ProfileDO.getInstance().uid)},
					null,
					null,
					null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				return true;
			}

		} catch (Exception e) {
			// An exception returns false without logging, and the finally block still closes the
			// cursor.
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Insert plugin information to DB, or update it if the plugin already exists.
	 * 
	 * @return The row ID of the inserted row, 0 if an existing row was updated, or -1 on failure.
	 */
	public long insertPluginInfo(PluginInfo info){
		
		// Uses the plugin table both for the existence check and for the write.
		return insertPluginInfo(info, TABLE_NAME_PLUGININFO);
	}
	/**
	 * 提供数据库插入数据使用
	 * @param info 应用的Info对象
	 * @param table 默认表名
	 * @return 结果
     */
	public long insertPluginInfo(PluginInfo info,String table){
		
		// info is read before the try, so a null info throws instead of returning -1.
		long pluginCode = info.getPlugincode();
		

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		long result = -1;
		try {
			// The existence check always reads TABLE_NAME_PLUGININFO, while the insert or update
			// below targets table.
			cursor = sSafRCSFrameworkDBHelper.query(
					TABLE_NAME_PLUGININFO,
					new String[]{PLUGIN_CODE,PLUGIN_UID},
					PLUGIN_CODE + " = '"
						+ pluginCode 
    						+ "' and " 
                    		+ PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'",
					null,
                    null,
                    null,
                    null);

			// update
			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToFirst()) {

				sLogger.v("insertPluginInfo()"
						+ ".update plugin:"
						+ pluginCode
						+ ", and return...");

				// Set to 0 before the update runs. The update's own catch logs any failure, so
				// this branch returns 0 even if no row changed.
				result = 0;

				// The update values leave out PLUGIN_CODE, PLUGIN_UID and ISDOWNLOADING, so the
				// row keeps its identity and its download state. The downloaded file name and
				// version are overwritten from info.
				ContentValues cv = new ContentValues();
                cv.put(PLUGIN_ACTION, info.getPluginActionName());
                cv.put(PLUGIN_NAME, info.getPluginName());
                cv.put(PLUGIN_VERSION_NAME, info.getPluginVersionName());
                cv.put(PLUGIN_VERSION, info.getPluginVersion());
                cv.put(PLUGIN_SIZE, info.getPluginSize());
                cv.put(PLUGIN_DESCRIPTION, info.getPluginVersionDescription());
				cv.put(PLUGIN_DESC_SHORT, info.getPluginDescShort());
				cv.put(PLUGIN_DESC_DETAIL, info.getPluginDescDetail());
				cv.put(PLUGIN_TYPE, info.getPluginUpdateType());
				cv.put(PLUGIN_URL, info.getPluginUrl());

				cv.put(PLUGIN_INSTALLED_ICON_URL, info.getPluginInstalledIconUrl());
                cv.put(PLUGIN_NOT_INSTALLED_ICON_URL, info.getPluginUninstalledIconDownloadUrl());

				cv.put(PLUGIN_DIGEST, info.getPluginDigest());
				cv.put(PLUGIN_SORT, info.getPluginsort());
				cv.put(PLUGIN_PACKAGE, info.getPluginPackage());
				
				cv.put(PLUGIN_MD5, info.getPluginMD5());
				cv.put(PLUGIN_PATCHURL, info.getPluginPatchUrl());
				cv.put(PLUGIN_PATCHSIZE, info.getPluginPatchSize());
				cv.put(PLUGIN_PATCHBASEVERSION, info.getPluginPatchBaseVersion());
				cv.put(PLUGIN_Option, info.getPluginOption());
				cv.put(PLUGIN_DescImgUrl, info.getPluginDescImgUrl());
				cv.put(PLUGIN_VERSION_LATEST, info.getPluginVersionLatest());
				cv.put(DOWNLOADEDFILENAME, info.getPluginFileName());
				cv.put(DOWNLOADEDFILEVERSION, info.getPluginFileVersion());
				
				if(cv.size() > 0){

                    String where = PLUGIN_CODE + " ='" + pluginCode +"'"
                            + " and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

					// A failing update is caught here, not by the outer catch that would set the
					// result to -1.
					try {
						sSafRCSFrameworkDBHelper.update(table, cv,
                                where
                                , null);
					} catch (Exception e) {
						
						MyLogger.getLogger("all").e("", e);
					}
				}
				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				
			} else {
				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				
				//1.has no matched row and insert new one
				sLogger.v("insertPluginInfo()"
						+ ".inseart new plugin ...");
				// A new row gets its code and uid from here and ISDOWNLOADING as NOT_START. No
				// values are set for PLUGIN_PATCHBASEVERSION, DOWNLOADEDFILENAME or
				// DOWNLOADEDFILEVERSION.
				ContentValues cv = new ContentValues();

				cv.put(PLUGIN_ACTION, info.getPluginActionName());
				cv.put(PLUGIN_CODE, pluginCode);
				cv.put(PLUGIN_UID, ProfileDO.getInstance().uid);
				cv.put(PLUGIN_NAME, info.getPluginName());
				cv.put(PLUGIN_VERSION_NAME, info.getPluginVersionName());
				cv.put(PLUGIN_VERSION, info.getPluginVersion());
				cv.put(PLUGIN_SIZE, info.getPluginSize());
				cv.put(PLUGIN_DESCRIPTION, info.getPluginVersionDescription());
				cv.put(PLUGIN_DESC_SHORT, info.getPluginDescShort());
				cv.put(PLUGIN_DESC_DETAIL, info.getPluginDescDetail());
				cv.put(PLUGIN_TYPE, info.getPluginUpdateType());
				cv.put(PLUGIN_URL, info.getPluginUrl());

				cv.put(PLUGIN_INSTALLED_ICON_URL, info.getPluginInstalledIconUrl());
				cv.put(PLUGIN_NOT_INSTALLED_ICON_URL, info.getPluginUninstalledIconDownloadUrl());
				
				cv.put(PLUGIN_DIGEST, info.getPluginDigest());
				cv.put(ISDOWNLOADING, ISDOWNLOADING_NOT_START);//isDownloding
				
				cv.put(PLUGIN_PACKAGE, info.getPluginPackage());
				
				cv.put(PLUGIN_MD5, info.getPluginMD5());
				cv.put(PLUGIN_PATCHURL, info.getPluginPatchUrl());
				cv.put(PLUGIN_PATCHSIZE, info.getPluginPatchSize());
				cv.put(PLUGIN_Option, info.getPluginOption());
				cv.put(PLUGIN_DescImgUrl, info.getPluginDescImgUrl());
				cv.put(PLUGIN_VERSION_LATEST, info.getPluginVersionLatest());
				cv.put(PLUGIN_SORT, info.getPluginsort());

				// Returns the new rowid, or -1 if the insert failed.
				result = sSafRCSFrameworkDBHelper.insert(table, "", cv);
			}

		} catch (Exception e) {
			
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_INSERTPLUGININFO_ERROR");
			MyLogger.getLogger("all").e("", e);
			// Any exception during the lookup or the insert sets the result to -1.
			result = -1;
		}
	
		return result;
	}

	/**
	 * Return a Cursor over all apps info in the framework table.
	 * 返回数据
	 * @return Cursor over all apps.
	 */
	public Cursor selectAll(){

		// Returns every plugin row for the ProfileDO uid, highest PLUGIN_SORT first, or null after
		// an exception. The caller must close the cursor.
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		try {
			cursor = sSafRCSFrameworkDBHelper.query(
						TABLE_NAME_PLUGININFO,
                        null, 
                        PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'",
                        null,
                        null,
                        null,
                        PLUGIN_SORT + " DESC");
			
			sLogger.d(new StringBuilder().append("selectAll().cursor counts:").append(cursor == null ? 0:cursor.getCount()).toString());

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_SELECTALL_ERROR");
			MyLogger.getLogger("all").e("", e);
			cursor = null;
		}	

        return cursor;
	}
	/**
	 * Counts plugin rows for the ProfileDO uid, and returns 0 when there are none or the query
	 * fails.
	 */
	public int getAllPluginsNumber(){
		int plugin_counts=0;
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;
		// Example: with three rows for the uid, count(*) yields a single row whose first column is
		// 3.
		String sql = "select count("+"*"+")"+" from "+TABLE_NAME_PLUGININFO+" where "

				+ PLUGIN_UID + " ='" + ProfileDO.getInstance().uid + "'";
		try {
			cursor = sSafRCSFrameworkDBHelper.rawQuery(sql, null);
			if (cursor != null&&cursor.moveToFirst()) {
				plugin_counts=cursor.getInt(0);
				cursor.close();
			}
		} catch (Exception e) {
			sLogger.e("SAF-A Exception:");
			MyLogger.getLogger("all").e("", e);
			plugin_counts=0;
		}
		return plugin_counts;
	}
	/**
	 * Paged form of selectAll(), with the same uid filter and the same order.
	 */
	public Cursor selectAll(int start, int maxResult) {
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;
		try {
			// The limit "start,maxResult" is SQLite's offset-then-count form: start 20 and
			// maxResult 10 give "20,10", which skips 20 rows and returns up to the next 10.
			cursor = sSafRCSFrameworkDBHelper.query(
					TABLE_NAME_PLUGININFO,
					null,
					PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'",
					null,
					null,
					null,
					PLUGIN_SORT + " DESC",
					start+","+maxResult);
			sLogger.d(new StringBuilder().append("selectAll().cursor counts:").append(cursor == null ? 0:cursor.getCount()).toString());

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_SELECTALL_ERROR");
			MyLogger.getLogger("all").e("", e);
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Defaults to the plugin table.
	 */
	public Cursor select(String where){
		return select(TABLE_NAME_PLUGININFO, where);
	}

	/**
	 * Runs where exactly as given, with no uid condition added, so rows of every uid can come
	 * back; a null where selects all rows. Returns null after an exception.
	 */
	public Cursor select(String table,String where){

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		try {
			cursor = sSafRCSFrameworkDBHelper.query(
						table,
						null, 
						where,
						null, 
						null, 
						null, 
						null);
			
			sLogger.d(new StringBuilder().append("selectAll().cursor counts:").append(cursor == null ? 0:cursor.getCount()).toString());

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_SELECTALL_ERROR");
			MyLogger.getLogger("all").e("", e);
			cursor = null;
		}	

        return cursor;
	}

	/**
	 * 删除当前用户的所有插件信息
	 * */
	public boolean clearPluginDB(){
		// Deletes the plugin rows of the ProfileDO uid one code at a time through
		// deletePluginsInfo, while walking a cursor over them.
		Cursor cursor = null;

		long mPLUGIN_CODE = -1;
		boolean result = false;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		try {
			cursor = sSafRCSFrameworkDBHelper.query(
					TABLE_NAME_PLUGININFO,
					null,
					PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'",
					null,
					null,
					null,
					null);

			sLogger.d(new StringBuilder().append("selectAll().cursor counts:").append(cursor == null ? 0:cursor.getCount()).toString());

			// Set before the loop, so a uid with no rows returns true.
			result = true;

			if (cursor != null && cursor.moveToFirst()) {

				do {
					mPLUGIN_CODE = cursor
							.getLong(cursor.getColumnIndexOrThrow(PLUGIN_CODE));

					// Only a negative return counts as failure. deletePluginsInfo gives -1 for a
					// negative code or an exception, and 0 when no row matched, which still counts
					// as success.
					if (deletePluginsInfo(mPLUGIN_CODE) < 0) {
						result = false;
					}

				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_SELECTALL_ERROR");
			MyLogger.getLogger("all").e("", e);
			result = false;
		}

		return result;

	}
	/**
	 * 删除对应插件code的插件信息
	 * @param PluginCode
	 * @return -1 或者 result
	 */
	public long deletePluginsInfo(Long PluginCode){

		// PluginCode is a boxed Long, so a null argument throws on unboxing here, before the try.
		if(PluginCode < 0){
			return -1;
		}

		long result = -1;

		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		try {

			String where = PLUGIN_CODE + "='" + PluginCode
					+ "' and " + PLUGIN_UID +" ='" + ProfileDO.getInstance().uid + "'";

			// Deletes every row with this code and uid, and returns how many were removed.
			result = sSafRCSFrameworkDBHelper.delete(
						TABLE_NAME_PLUGININFO, 
                        where, null);

		} catch (Exception e) {
			sLogger.e("SAF-A Exception:"
					+ "Constants.EXCEPTION_SAF_FRAMEWORKDB_DELETEPLUGINSINFO_ERROR");
			MyLogger.getLogger("all").e("", e);
		}	

		return result;
	}

	/**
	 * 通过cursor构造插件信息
	 * @param context 应用上下文
	 * @param mSafRCSFrameworkDB 插件数据库
     * @param cursor 插件游标
     * @return 插件的Info对象
     */
	public static PluginInfo getPluginFromCursor(Context context,
            SafRCSFrameworkDB mSafRCSFrameworkDB, Cursor cursor){

		// The cursor must sit on a row and include every column read here, as the cursors from
		// selectAll and select do. getColumnIndexOrThrow throws IllegalArgumentException for a
		// missing column.
		long mPLUGIN_CODE = cursor.getLong(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_CODE));
		String mPLUGIN_UID = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_UID));

		String mPLUGIN_ACTION = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_ACTION));

		String mPLUGIN_NAME = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_NAME));
		int mPLUGIN_VERSION = cursor.getInt(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_VERSION));
		String mPLUGIN_VERSION_NAME = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_VERSION_NAME));

		String mPLUGIN_SIZE = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_SIZE));

		String mPLUGIN_DESCRIPTION = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_DESCRIPTION));

		String mPLUGIN_DESC_SHORT = cursor.getString(cursor
				.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_DESC_SHORT));

        String mPLUGIN_DESC_DETAIL = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_DESC_DETAIL));

        String mPLUGIN_TYPE = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_TYPE));

		String mPLUGIN_URL = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_URL));

		String mPLUGIN_INSTALLED_ICON_URL = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_INSTALLED_ICON_URL));

		String mPLUGIN_NOT_INSTALLED_ICON_URL = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_NOT_INSTALLED_ICON_URL));

		String mPLUGIN_DIGEST = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_DIGEST));

		int mPLUGIN_SORT = cursor.getInt(cursor
				.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_SORT));

		int mPluginPatchBaseVersion = cursor.getInt(cursor
				.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_PATCHBASEVERSION));
		
		int mPluginVersionLatest = cursor.getInt(cursor
				.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_VERSION_LATEST));
		
		String mPLUGIN_PACKAGE = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_PACKAGE));
		
		String mPLUGIN_MD5 = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_MD5));
		
		String mPLUGIN_PATCHURL = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_PATCHURL));
		
		String mPLUGIN_PATCHSIZE = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_PATCHSIZE));
		
		int mPLUGIN_OPTION = cursor.getInt(cursor
				.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_Option));
		
		String mPLUGIN_DESCIMGURL = cursor.getString(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_DescImgUrl));

		// The downloaded file version is read into the result, but the downloaded file name is
		// not.
		int pluginFileVersion = cursor.getInt(cursor
                .getColumnIndexOrThrow(SafRCSFrameworkDB.DOWNLOADEDFILEVERSION));
		
		int mPluginInstalled_version = -1;
		
		mPluginInstalled_version = PackageUtil.getPackageVersion(context, mPLUGIN_PACKAGE);
		// keep the stored version in step with a newer installed package
		if (mPluginInstalled_version != -1 && mPluginInstalled_version > mPLUGIN_VERSION) {
			// The row gets the installed version, but the PluginInfo below is still built from the
			// value read earlier: with stored 3 and installed 5, the row stores 5 while info
			// carries 3.
			mSafRCSFrameworkDB.updatePluginVersion(mPLUGIN_CODE, mPluginInstalled_version);
		}
		
		// isHasUpdate runs another query, finding the plugin again by package and uid.
		boolean isHasUpdate = mSafRCSFrameworkDB.isHasUpdate(mPLUGIN_ACTION, mPLUGIN_PACKAGE);

		PluginInfo info = new PluginInfo(mPLUGIN_ACTION, mPLUGIN_CODE, mPLUGIN_UID,
                mPLUGIN_NAME, mPLUGIN_VERSION, mPLUGIN_VERSION_NAME, mPLUGIN_SIZE, mPLUGIN_DESCRIPTION,
				mPLUGIN_DESC_SHORT, mPLUGIN_DESC_DETAIL, mPLUGIN_TYPE, mPLUGIN_URL,
                mPLUGIN_INSTALLED_ICON_URL, mPLUGIN_NOT_INSTALLED_ICON_URL, mPLUGIN_DIGEST,
                mPLUGIN_SORT, mPLUGIN_PACKAGE, mPLUGIN_MD5, mPLUGIN_PATCHURL,
                mPLUGIN_PATCHSIZE, mPLUGIN_OPTION, mPLUGIN_DESCIMGURL,isHasUpdate);
		info.setPluginPatchBaseVersion(mPluginPatchBaseVersion);
		info.setPluginVersionLatest(mPluginVersionLatest);
		info.setPluginFileVersion(pluginFileVersion);

		return info;
	}
	/**
	 * 是否存在可更新版本
	 * @param actionName 插件action名
	 * @param packageName 包名
	 * @return true 存在更新版本； false 无更新版本
	 */
	public boolean isHasUpdate(String actionName,String packageName){

		// Compares PLUGIN_VERSION_LATEST with the installed package version when the package is
		// installed, and with the stored PLUGIN_VERSION otherwise.
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		boolean result = false;

		try {
			// Finds the plugin by package and ProfileDO uid; only the first matching row is read.
			cursor = sSafRCSFrameworkDBHelper.query(
					TABLE_NAME_PLUGININFO,
					null, 
					PLUGIN_PACKAGE
						+ " = ? and " 
							+ PLUGIN_UID +" = ?",
					new String[]{String.valueOf(packageName), String.valueOf(ProfileDO.getInstance().uid)},
                    null, null, null);
			
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				
				sLogger.v("isHasUpdate().name:"
						+ actionName
						+ ",count:" + cursor.getCount());
				
				int versionLatest = cursor.getInt(cursor
						.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_VERSION_LATEST));
				int version = cursor.getInt(cursor
						.getColumnIndexOrThrow(SafRCSFrameworkDB.PLUGIN_VERSION));

				// The install check uses mContext, while the version comes from
				// RCSApp.getInstance().
				if (PackageUtil.isComponentsInstalled(mContext, packageName)) {
					version = PackageUtil.getPackageVersion(RCSApp.getInstance(),packageName);
				}
				
				sLogger.d("isHasUpdate()"
						+ ".....versionLatest is:"
						+ versionLatest + ",version is:"
						+ version);

				// Example: latest 7, stored 5 and installed 7 give false. The same row with the
				// package not installed compares 7 with 5 and gives true.
				if (versionLatest > version) {
					
					result = true;
				}
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			
			MyLogger.getLogger("all").e("", e);
			// An exception gives false.
			result = false;
		}

		return result;
	}
	/**
	 * Returns the ISDOWNLOADING value of the first row with this action under the ProfileDO uid,
	 * or ISDOWNLOADING_INVALID when none matches or the read fails.
	 */
	public int isDownloading(String actionName){
        int result = ISDOWNLOADING_INVALID;
		if(sSafRCSFrameworkDBHelper == null){
			sSafRCSFrameworkDBHelper = new SafRCSFrameworkDBHelper();
		}

		Cursor cursor = null;

		try {

			// A null actionName becomes the text "null" through String.valueOf, so it only matches
			// a row that stores that text.
			cursor = sSafRCSFrameworkDBHelper.query(
						TABLE_NAME_PLUGININFO, 
						null, 
						PLUGIN_ACTION + " = ? and " + PLUGIN_UID +" = ?",
						new String[]{String.valueOf(actionName), String.valueOf(ProfileDO.getInstance().uid)},
                        null, null, null);
			
			if(cursor != null 
						&& cursor.getCount() > 0 
						&& cursor.moveToFirst()){
				
				sLogger.v("isHasUpdate().name:"
						+ actionName
						+ ",count:" + cursor.getCount());

				// The stored value is returned unchanged, so it can be any state written through
				// updateDownloadState.
				result = cursor.getInt(cursor.getColumnIndexOrThrow(SafRCSFrameworkDB.ISDOWNLOADING));
				sLogger.v("the plugin (" +actionName + ") isDownloading status is :" + result);				
			}
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			result = ISDOWNLOADING_INVALID;
		}
		return result;		
	}
	
}
