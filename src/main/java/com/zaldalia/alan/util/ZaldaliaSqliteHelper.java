/*
 * Holds the table and database names and the open database handle that ZaldaliaDB inherits by
 * extending this class. open builds a SQLiteOpenHelper whose schema version is the app's
 * versionCode and keeps the resulting database in sd. When the file is first created, the nested
 * helper makes four tables and seeds one settings row. close releases the helper, after which open
 * must run again before more queries.
 */
package com.zaldalia.alan.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ZaldaliaSqliteHelper {

	public static final String TABLE_NAME_TOKEN = "tbl_token";
	public static final String TABLE_NAME_SET = "tbl_set";
	public static final String TABLE_NAME_TOKEN_ACTIVITY="tbl_token_activity";
	public static final String TABLE_NAME_UPDATE="version_update";
	
	public static final String DB_NAME = "zaldalia.db";

	/**
	 * Used by every query in ZaldaliaDB; it is null until open succeeds.
	 */
	public SQLiteDatabase sd = null;

	/**
	 * Kept so close can release the helper; null before open.
	 */
	private ZaldaliaDataBaseHelper dataBase = null;

	public static class ZaldaliaDataBaseHelper extends SQLiteOpenHelper {
		Context context;

		public ZaldaliaDataBaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file does not exist yet, so schema
		 * changes here do not reach installs that already have the file.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		/**
		 * Called when the version passed by open, the app's versionCode, is higher than the stored
		 * one. It does nothing, so existing tables and rows stay as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}

		/**
		 * Apart from the ids, columns have no declared type, so SQLite keeps each value in the
		 * type it was given. The column order here is what ZaldaliaDB's index-based reads depend
		 * on.
		 */
		public void createTable(SQLiteDatabase db) {
			Log.i("test", "开始创建数据库");
			String create_set_table_sql = "create table "
					+ TABLE_NAME_SET
					+ " ("+TablesColumnName.TokenSetEntity_id
					+" integer primary key autoincrement,"
					+TablesColumnName.TokenSetEntity_server_url+","
							+TablesColumnName.TokenSetEntity_difftime+","
							+TablesColumnName.TokenSetEntity_reflash_time+","
							+TablesColumnName.TokenSetEntity_servertime_or_mobiletime+")";
			db.execSQL(create_set_table_sql);
			// Seeds the single settings row that ZaldaliaDB.updateTokenSet updates and
			// getTokenSet reads. Without it, both find no row. Difftime starts empty, refresh time
			// at 30 and mode at "1".
			String insert_data_set_table_sql = "insert into "+
						TABLE_NAME_SET
						+"("
						+TablesColumnName.TokenSetEntity_server_url+","
						+TablesColumnName.TokenSetEntity_difftime+","
						+TablesColumnName.TokenSetEntity_reflash_time+","
						+TablesColumnName.TokenSetEntity_servertime_or_mobiletime
					+")"+" values('http://www.token-server.example/service/','','30','1')";
			db.execSQL(insert_data_set_table_sql);
			
			//用于存储token信息的表
			String create_token_table_sql = "create table "
					+ TABLE_NAME_TOKEN 
					+ " ("+ TablesColumnName.TokenEntity_id
					+" integer primary key autoincrement,"
					+TablesColumnName.TokenEntity_token_name+","
							+TablesColumnName.TokenEntity_token_order+","
							+TablesColumnName.TokenEntity_token_activity_type+","
							+TablesColumnName.TokenEntity_token_seed+","
							+TablesColumnName.TokenEntity_token_service_code+","
							+TablesColumnName.TokenEntity_token_activity_code+","
							+TablesColumnName.TokenEntity_token_create_time+","
							+TablesColumnName.TokenEntity_token_activity_time+","
							+TablesColumnName.TokenEntity_token_is_show_server_code+","
							+TablesColumnName.TokenEntity_token_key_disperse_factor+ ")";
			db.execSQL(create_token_table_sql);
			
			//用于记录是否在线激活了token的
			String create_token_activity_table_sql = "create table "
					+ TABLE_NAME_TOKEN_ACTIVITY 
					+ " ("+ TablesColumnName.TokenActivityEntity_id+","
					+TablesColumnName.TokenActivityEntity_activity_token_order+","
							+TablesColumnName.TokenActivityEntity_activity_token_activity_time+")";
			db.execSQL(create_token_activity_table_sql);
			
			// getApkInfo reads these columns by index, from 0 for the id to 8 for the apk version.
			String token_soft_update_sql = "create table "
					+TABLE_NAME_UPDATE
					+" ("+TablesColumnName.TokenSoftUpdate_id
					+" integer primary key autoincrement,"+
					TablesColumnName.TokenSoftUpdate_file_name+","
					+TablesColumnName.TokenSoftUpdate_file_update_time+","
					+TablesColumnName.TokenSoftUpdate_apk_localhost_url+","
					+TablesColumnName.TokenSoftUpdate_apk_intner_url+","
					+TablesColumnName.TokenSoftUpdate_img_localhost_url+","
					+TablesColumnName.TokenSoftUpdate_img_intner_url+","
					+TablesColumnName.TokenSoftUpdate_img_http_url+","
					+TablesColumnName.TokenSoftUpdate_apk_version+")";
			db.execSQL(token_soft_update_sql);
		}
	}

	/**
	 * Passes the app's versionCode as the database version so SQLiteOpenHelper can compare it with
	 * the stored one. If the package lookup fails, the version stays 1.
	 */
	public void open(Context context) {
		PackageManager pm = context.getPackageManager();
		int version = 1;
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;
			Log.i("test", "程序版本号"+version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Failures while opening are only logged, so on a first open sd remains null.
		try {
			dataBase = new ZaldaliaDataBaseHelper(context, DB_NAME, null,
					version);
			// getReadableDatabase normally returns a writable database, and the inserts and
			// updates in ZaldaliaDB depend on that.
			sd = dataBase.getReadableDatabase();
		} catch (Exception e) {
			Log.i("test", "读取数据失败");
		}
	}

	/**
	 * Closing the helper also closes the database held in sd, but sd is not reset, so open must
	 * run again before further queries.
	 */
	public void close() {
		if (dataBase != null) {
			dataBase.close();
		}
	}

}
