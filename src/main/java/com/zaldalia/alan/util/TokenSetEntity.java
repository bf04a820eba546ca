/*
 * Serializable bean for the token settings: a server address, the time difference between server
 * and local clock, the choice between server and mobile time, and the reflash time value. Values
 * are stored exactly as given, with no parsing. The time difference stays a String, while the
 * reflash value is an Integer.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class TokenSetEntity implements Serializable{
	private static final long serialVersionUID=-8801602164061573193L;
	private String token_set_id;                           		//用户设置的唯一标识
	private String token_server_url;							//后台服务访问地址
	private String token_server_difftime;                       	//服务器与本地时差
	private String token_use_servertime_or_mobiletime;				//当前系统在用手机时间还是服务器时间
	/**
	 * This is a boxed Integer, so it is null until set. Unboxing it into an int while it is null
	 * throws NullPointerException.
	 */
	private Integer token_reflash_time;							//动态令牌刷新时间值
	
	public String getToken_server_url() {
		return token_server_url;
	}
	public void setToken_server_url(String tokenServerUrl) {
		token_server_url = tokenServerUrl;
	}
	public String getToken_server_difftime() {
		return token_server_difftime;
	}
	public void setToken_server_difftime(String tokenServerDifftime) {
		token_server_difftime = tokenServerDifftime;
	}
	public String getToken_use_servertime_or_mobiletime() {
		return token_use_servertime_or_mobiletime;
	}
	public void setToken_use_servertime_or_mobiletime(
			String tokenUseServertimeOrMobiletime) {
		token_use_servertime_or_mobiletime = tokenUseServertimeOrMobiletime;
	}
	public String getToken_set_id() {
		return token_set_id;
	}
	public void setToken_set_id(String tokenSetId) {
		token_set_id = tokenSetId;
	}
	public Integer getToken_reflash_time() {
		return token_reflash_time;
	}
	public void setToken_reflash_time(Integer tokenReflashTime) {
		token_reflash_time = tokenReflashTime;
	}
	
	
}
