/*
 * Holds the string keys under which the values of TokenSetEntity, TokenEntity, TokenActivityEntity
 * and TokenSoftUpdate are stored, with one group per entity marked by a comment. Every key is a
 * public static String, so callers read it straight off the class without making an instance. The
 * fields are not final, so an assignment anywhere in the program changes the key that every later
 * reader sees.
 */
package com.zaldalia.alan.util;

public class TablesColumnName {
	//***TokenSetEntity
	public static String TokenSetEntity_id="_id";
	public static String TokenSetEntity_server_url="token_server_url";
	public static String TokenSetEntity_difftime="token_server_difftime";
	public static String TokenSetEntity_reflash_time="token_reflash_time";
	public static String TokenSetEntity_servertime_or_mobiletime="token_use_servertime_or_mobiletime";
	
//	***TokenEntity
	public static String TokenEntity_id="_id";												//每一个token的唯一标识
	public static String TokenEntity_token_name="token_name";								//动态令牌名称
	public static String TokenEntity_token_order="token_order";								//动态令牌序号
	public static String TokenEntity_token_activity_type="token_activity_type";				//动态令牌激活类型
	public static String TokenEntity_token_seed="token_seed";								//动态令牌种子
	public static String TokenEntity_token_service_code="token_service_code";				//动态令牌服务代码
	public static String TokenEntity_token_create_time="token_create_time";					//令牌创建时间
	public static String TokenEntity_token_activity_time="token_activity_time";				//令牌激活时间
	public static String TokenEntity_token_activity_code="token_activity_code";				//令牌激活码
	public static String TokenEntity_token_is_show_server_code="token_is_show_server_code";
	public static String TokenEntity_token_key_disperse_factor="token_key_disperse_factor";
//	***TokenActivityEntity
	public static String TokenActivityEntity_id="_id";											//每一个动态令牌激活记录的唯一标识
	public static String TokenActivityEntity_activity_token_order="activity_token_order";		//动态令牌order
	public static String TokenActivityEntity_activity_token_activity_time="activity_token_activity_time";//令牌激活时间
	
//	***TokenSoftUpdate
	public static String TokenSoftUpdate_id="_id";
	public static String TokenSoftUpdate_file_name="file_name";
	/**
	 * The constant is named file_update_time, but its value is update_time, which is the field
	 * name used in TokenSoftUpdateEntity.
	 */
	public static String TokenSoftUpdate_file_update_time="update_time";
	public static String TokenSoftUpdate_apk_intner_url="apk_intner_url";
	public static String TokenSoftUpdate_img_intner_url="img_intner_url";
	public static String TokenSoftUpdate_apk_localhost_url="apk_localhost_url";
	public static String TokenSoftUpdate_img_localhost_url="img_localhost_url";
	public static String TokenSoftUpdate_img_http_url="img_http_url";
	public static String TokenSoftUpdate_apk_version="apk_version";
}
