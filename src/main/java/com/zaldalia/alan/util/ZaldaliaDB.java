/*
 * Reads and writes the token, settings and software-update tables through the handle sd inherited
 * from ZaldaliaSqliteHelper, so open must have run before any method here is called. Token rows
 * are keyed by name for inserts, deletes and activation updates, and by the autoincrement id for
 * renames and clearServerCode; fromTokenNameOrID accepts either key. Rows are turned into entity
 * objects by column position, following the create-table order. selectAllToken also prunes: each
 * token whose order is empty is deleted from the table as it is read. For the settings and update
 * tables, only the first row is ever read.
 */
package com.zaldalia.alan.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ZaldaliaDB extends ZaldaliaSqliteHelper{
	
	/**
	 * 新增token到数据库
	 * @param entity
	 */
	public void  addToken(TokenEntity entity){
		// Only the name and create time are written; the id comes from the autoincrement key and
		// every other column starts null, which selectAllToken treats as not yet activated, so the
		// row is deleted on the next listing unless onlineActivity sets an order first.
		String sql = "insert into " + TABLE_NAME_TOKEN + " ("
		+TablesColumnName.TokenEntity_token_name
		+"," +TablesColumnName.TokenEntity_token_create_time
		+") values(?,?)";
		 sd.execSQL(sql, new Object[]{
				 entity.getToken_name(),
				 entity.getToken_create_time()
			});
	}
	
	
	/**
	 * Looks up a token by the name in tet, or by its id when the name is null or empty, and
	 * returns the first matching row as a new entity. Returns null when nothing matches or when
	 * neither key is set. The cursor is closed whenever one was opened.
	 */
	public TokenEntity fromTokenNameOrID(TokenEntity tet){
		TokenEntity te = null;
		Cursor c = getCursor(tet);
		if(c!=null&&c.moveToFirst()){
			te = new TokenEntity();
			// These indexes follow the column order of the create-table statement in
			// ZaldaliaSqliteHelper, because the query asks for all columns. Reordering that
			// schema shifts every index here.
			te.setToken_id(c.getString(0));
			te.setToken_name(c.getString(1));
			te.setToken_order(c.getString(2));
			te.setToken_activity_type(c.getString(3));
			te.setToken_seed(c.getString(4));
			te.setToken_service_code(c.getString(5));
			te.setToken_activity_code(c.getString(6));
			te.setToken_create_time(c.getString(7));
			te.setToken_activity_time(c.getString(8));
			te.setToken_is_show_server_code(c.getString(9));
			te.setToken_key_disperse_factor(c.getString(10));
		}
		if(c!=null){
			c.close();
		}
		return te;
	}
	
	/**
	 * Name takes priority over id. When both are null or empty no query runs and null is returned,
	 * which fromTokenNameOrID reports as not found.
	 */
	private Cursor getCursor(TokenEntity tet){
		Cursor c = null;
		if(tet.getToken_name()!=null&&!tet.getToken_name().equals("")){
			c = sd.query(TABLE_NAME_TOKEN, null,
					TablesColumnName.TokenEntity_token_name+"=?", new String[]{tet.getToken_name()},null, null, null);
		}else if(tet.getToken_id()!=null&&!tet.getToken_id().equals("")){
			c = sd.query(TABLE_NAME_TOKEN, null,
					TablesColumnName.TokenEntity_id+"=?", new String[]{tet.getToken_id()},null, null, null);
		}
		return c;
	}
	
	/**
	 * Loads every token row, then removes from both the list and the database each token whose
	 * order is null or empty, so the caller only gets activated tokens.
	 */
	public List<TokenEntity> selectAllToken(){
		List<TokenEntity> list =  new ArrayList<TokenEntity>();
		Cursor c = sd.query(TABLE_NAME_TOKEN, null, null, null, null, null, null, null);
		if(c.moveToFirst()){
			do{
				TokenEntity te = new TokenEntity();
				te.setToken_id(c.getString(0));
				te.setToken_name(c.getString(1));
				te.setToken_order(c.getString(2));
				te.setToken_activity_type(c.getString(3));
				te.setToken_seed(c.getString(4));
				te.setToken_service_code(c.getString(5));
				te.setToken_activity_code(c.getString(6));
				te.setToken_create_time(c.getString(7));
				te.setToken_activity_time(c.getString(8));
				te.setToken_is_show_server_code(c.getString(9));
				te.setToken_key_disperse_factor(c.getString(10));
				list.add(te);
			}while(c.moveToNext());
		}
		c.close();
		if(list!=null&&list.size()!=0){
			//判断是否已经激活token，没有数据就是没激活，将token删除
			for(int i=0;i<list.size();i++){
				TokenEntity te = list.get(i);
				if(te.getToken_order()==null||te.getToken_order().equals("")||te.getToken_order()==null||te.getToken_order().equals("")){
					Log.i("test", te.getToken_name()+"--del--"+te.getToken_order());
					list.remove(te);
					// The decrement rechecks index i, which now holds the next element; for
					// example, removing index 1 from three items moves the old index 2 to 1, and
					// that item is checked next.
					i--;
					// delToken matches by name, so any other row with the same name is deleted
					// too.
					delToken(te.getToken_name());
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the number of rows removed, 0 when no token has this name.
	 */
	public int delToken(String tokenName){
		return sd.delete(ZaldaliaSqliteHelper.TABLE_NAME_TOKEN, 
				TablesColumnName.TokenEntity_token_name+"=?",
				new String[]{
					tokenName
				});
	}
	
	/**
	 * Only the name column changes, on the row whose id matches te's id; the return is the count
	 * of rows updated.
	 */
	public int updateTokenName(TokenEntity te){
		ContentValues cv = new ContentValues();
		cv.put(TablesColumnName.TokenEntity_token_name, te.getToken_name());
		return sd.update(ZaldaliaSqliteHelper.TABLE_NAME_TOKEN, cv,
				TablesColumnName.TokenEntity_id+"=?", 
				new String[]{
					te.getToken_id()
				});
	}
	
	/**
	 * Stores the activation result on the row found by name. Every listed column is overwritten,
	 * with null where the getter returns null. A non-empty order written here is what keeps the
	 * token from being pruned by selectAllToken.
	 */
	public  int onlineActivity(TokenEntity entity ){
		ContentValues cv = new ContentValues();
		cv.put(TablesColumnName.TokenEntity_token_activity_time, entity.getToken_activity_time());
		cv.put(TablesColumnName.TokenEntity_token_activity_type, entity.getToken_activity_type());
		cv.put(TablesColumnName.TokenEntity_token_order, entity.getToken_order());
		
		cv.put(TablesColumnName.TokenEntity_token_service_code, entity.getToken_service_code());
		cv.put(TablesColumnName.TokenEntity_token_seed, entity.getToken_seed());
		cv.put(TablesColumnName.TokenEntity_token_activity_code, entity.getToken_activity_code());
		cv.put(TablesColumnName.TokenEntity_token_key_disperse_factor, entity.getToken_key_disperse_factor());
		cv.put(TablesColumnName.TokenEntity_token_is_show_server_code, entity.getToken_is_show_server_code());
		return sd.update(ZaldaliaSqliteHelper.TABLE_NAME_TOKEN, cv, 
				TablesColumnName.TokenEntity_token_name+"=?", new String[]{entity.getToken_name()});
	}
	
	/**
	 * True when at least one token row has this order value; the cursor is closed on both
	 * branches.
	 */
	public boolean isExistTokenOrder(String order){
		Cursor c = sd.query(TABLE_NAME_TOKEN, null,
				TablesColumnName.TokenEntity_token_order+"=?",new String[]{order},null, null, null);
		if(null==c||!c.moveToFirst()){
			if(c!=null){
				c.close();
			}
			return false;
		}else{
			c.close();
			return true;
		}
	}
	
	/**
	 * Sets the show-server-code flag to "1" on the row with this id; returns 0 when no row has the
	 * id.
	 */
	public int clearServerCode(String id){
		ContentValues cv = new ContentValues();
		cv.put(TablesColumnName.TokenEntity_token_is_show_server_code, "1");
		return sd.update(TABLE_NAME_TOKEN, cv,
				TablesColumnName.TokenEntity_id+"=?", new String[]{id});
	}
	
	/**
	 * Returns the first settings row, normally the one seeded at table creation, or null if the
	 * table is empty. Column 3 is read with getInt, so the seeded text '30' comes back as 30
	 * through SQLite's conversion.
	 */
	public TokenSetEntity getTokenSet(){
		TokenSetEntity tst = null; 
		Cursor c = sd.query(ZaldaliaSqliteHelper.TABLE_NAME_SET, null, null, null,  null, null, null, null);
		if(c.moveToFirst()){
			tst = new TokenSetEntity();
			tst.setToken_set_id(c.getString(0));
			tst.setToken_server_url(c.getString(1));
			tst.setToken_server_difftime(c.getString(2));
			tst.setToken_reflash_time(c.getInt(3));
			tst.setToken_use_servertime_or_mobiletime(c.getString(4));
		}
		c.close();
		return tst;
	}
	
	/**
	 * Writes only fields with a usable value: url and difftime when non-empty, and the time mode
	 * only when it is "0" or "1"; otherwise the stored column keeps its value. Refresh time is
	 * never written here. The row is chosen by the set id, so tst needs the id of an existing row,
	 * as getTokenSet provides.
	 */
	public void updateTokenSet(TokenSetEntity tst){
		ContentValues cv = new ContentValues();
		if(tst.getToken_server_url()!=null&&!tst.getToken_server_url().equals("")){
			cv.put(TablesColumnName.TokenSetEntity_server_url
					, tst.getToken_server_url());
		}
		if(tst.getToken_server_difftime()!=null&&!tst.getToken_server_difftime().equals("")){
			cv.put(TablesColumnName.TokenSetEntity_difftime
					, tst.getToken_server_difftime());
		}
		if(tst.getToken_use_servertime_or_mobiletime()!=null&&(
						tst.getToken_use_servertime_or_mobiletime().equals("0")||
							tst.getToken_use_servertime_or_mobiletime().equals("1"))){
			cv.put(TablesColumnName.TokenSetEntity_servertime_or_mobiletime,
					tst.getToken_use_servertime_or_mobiletime());
		}
		sd.update(TABLE_NAME_SET
				, cv, TablesColumnName.TokenSetEntity_id+"=?",
					new String[]{tst.getToken_set_id()});
	}
	
	/**
	 * Returns the first row of the update table as an entity, or null when the table is empty.
	 */
	public TokenSoftUpdateEntity getApkInfo(){
		TokenSoftUpdateEntity tsu = null;
		Cursor c = sd.query(TABLE_NAME_UPDATE, null, null, null, null, null, null);
		if(c.moveToFirst()){
			tsu = new TokenSoftUpdateEntity();
			tsu.set_id(c.getLong(0));
			tsu.setFile_name(c.getString(1));
			tsu.setUpdate_time(c.getString(2));
			tsu.setApk_localhost_url(c.getString(3));
			tsu.setApk_intner_url(c.getString(4));
			tsu.setImg_localhost_url(c.getString(5));
			tsu.setImg_intner_url(c.getString(6));
			tsu.setImg_http_url(c.getString(7));
			tsu.setApk_version(c.getString(8));
		}
		c.close();
		return tsu;
	}
	/**
	 * Returns the new row id, or -1 if the insert fails. The image http url column is passed as
	 * the null-column hack, which only takes effect when cv is empty.
	 */
	public long addSoftInfo(TokenSoftUpdateEntity tsu){
		ContentValues cv = new ContentValues();
		cv.put(TablesColumnName.TokenSoftUpdate_file_name, tsu.getFile_name());
		cv.put(TablesColumnName.TokenSoftUpdate_file_update_time, tsu.getUpdate_time());
		cv.put(TablesColumnName.TokenSoftUpdate_apk_localhost_url, tsu.getApk_localhost_url());
		cv.put(TablesColumnName.TokenSoftUpdate_apk_intner_url, tsu.getApk_intner_url());
		
		cv.put(TablesColumnName.TokenSoftUpdate_img_localhost_url, tsu.getImg_localhost_url());
		cv.put(TablesColumnName.TokenSoftUpdate_img_intner_url, tsu.getImg_intner_url());
		cv.put(TablesColumnName.TokenSoftUpdate_img_http_url, tsu.getImg_http_url());
		cv.put(TablesColumnName.TokenSoftUpdate_apk_version, tsu.getApk_version());
		
		return sd.insert(TABLE_NAME_UPDATE, TablesColumnName.TokenSoftUpdate_img_http_url, cv);
	}
	/**
	 * Sets only the fields that are non-null in tsu, on the row with tsu's id. It then rereads and
	 * returns the first row of the table, not necessarily the row that was updated.
	 */
	public TokenSoftUpdateEntity updateSoftInfo(TokenSoftUpdateEntity tsu){
		ContentValues cv = new ContentValues();
		if(tsu.getFile_name()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_file_name, tsu.getFile_name());
		}
		if(tsu.getUpdate_time()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_file_update_time, tsu.getUpdate_time());
		}
		if(tsu.getApk_localhost_url()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_apk_localhost_url, tsu.getApk_localhost_url());
		}
		if(tsu.getApk_intner_url()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_apk_intner_url, tsu.getApk_intner_url());		
		}
		if(tsu.getImg_localhost_url()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_img_localhost_url, tsu.getImg_localhost_url());
		}
		if(tsu.getImg_intner_url()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_img_intner_url, tsu.getImg_intner_url());			
		}
		if(tsu.getImg_http_url()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_img_http_url, tsu.getImg_http_url());
		}
		if(tsu.getApk_version()!=null){
			cv.put(TablesColumnName.TokenSoftUpdate_apk_version, tsu.getApk_version());		
		}
		
		sd.update(TABLE_NAME_UPDATE,
				cv,
				TablesColumnName.TokenSoftUpdate_id+"=?",
				new String[]{tsu.get_id()+""});
		
		return getApkInfo();
	}
	
	/**
	 * Calls UpdateSoftUtil's delImg and delApk first, then deletes every row of the update table,
	 * since a null where-clause matches all rows.
	 */
	public void delAllUpdateInfo(){
		UpdateSoftUtil.delImg();
		UpdateSoftUtil.delApk();
		sd.delete(TABLE_NAME_UPDATE, null, null);
	}
}
