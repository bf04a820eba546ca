/*
 * Serializable bean carrying the stored values of one token, from its name and order through its
 * seed, service code, activation data and key disperse factor. Each field is a String that is set
 * and read through a plain getter and setter with no validation, so times, flags and codes all
 * travel as text, and every field is null until set. The field names match the TokenEntity keys in
 * TablesColumnName, except that token_id corresponds to the shared "_id" key.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class TokenEntity implements Serializable{
	/**
	 * Java serialization compares this fixed value when reading objects back, so changing it makes
	 * objects serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID=3384741054202522228L;
	private String token_id;  //每一个token的唯一标识
	private String token_name;     //动态令牌名称
	private String token_order; //动态令牌序号
	private String token_activity_type;   //动态令牌激活类型
	private String token_seed;     //动态令牌种子
	private String token_service_code;  //动态令牌服务代码
	private String token_create_time; //令牌创建时间
	private String token_activity_time; //令牌激活时间
	private String token_activity_code;  //令牌激活码
	/**
	 * This is a String rather than a boolean, so writers and readers must agree on which text
	 * means yes. It is null until set.
	 */
	private String token_is_show_server_code;  //是否显示服务代码
	private String token_key_disperse_factor;//key离散因子
	
	public String getToken_name() {
		return token_name;
	}
	public void setToken_name(String tokenName) {
		token_name = tokenName;
	}
	public String getToken_order() {
		return token_order;
	}
	public void setToken_order(String tokenOrder) {
		token_order = tokenOrder;
	}
	public String getToken_activity_type() {
		return token_activity_type;
	}
	public void setToken_activity_type(String tokenActivityType) {
		token_activity_type = tokenActivityType;
	}
	public String getToken_seed() {
		return token_seed;
	}
	public void setToken_seed(String tokenSeed) {
		token_seed = tokenSeed;
	}
	public String getToken_service_code() {
		return token_service_code;
	}
	public void setToken_service_code(String tokenServiceCode) {
		token_service_code = tokenServiceCode;
	}
	public String getToken_create_time() {
		return token_create_time;
	}
	public void setToken_create_time(String tokenCreateTime) {
		token_create_time = tokenCreateTime;
	}
	public String getToken_activity_time() {
		return token_activity_time;
	}
	public void setToken_activity_time(String tokenActivityTime) {
		token_activity_time = tokenActivityTime;
	}
	public String getToken_id() {
		return token_id;
	}
	public void setToken_id(String tokenId) {
		token_id = tokenId;
	}
	public String getToken_activity_code() {
		return token_activity_code;
	}
	public void setToken_activity_code(String tokenActivityCode) {
		token_activity_code = tokenActivityCode;
	}
	public String getToken_is_show_server_code() {
		return token_is_show_server_code;
	}
	public void setToken_is_show_server_code(String tokenIsShowServerCode) {
		token_is_show_server_code = tokenIsShowServerCode;
	}
	public String getToken_key_disperse_factor() {
		return token_key_disperse_factor;
	}
	public void setToken_key_disperse_factor(String tokenKeyDisperseFactor) {
		token_key_disperse_factor = tokenKeyDisperseFactor;
	}
	
}
