/*
 * Serializable bean describing one update file: its file_name, apk_version and update_time, an
 * intner and a localhost location for both the apk and the img, and img_http_url. Its field names
 * match the TokenSoftUpdate keys in TablesColumnName one for one, including "_id". Values pass
 * through the accessors unchanged.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class TokenSoftUpdateEntity implements Serializable{
	private static final long serialVersionUID=-7655152486411816418L;
	/**
	 * This is a boxed Long, null until set_id is called, so code that unboxes it before an
	 * identifier is assigned throws NullPointerException.
	 */
	private Long _id;						//唯一标识
	private String file_name;			//存储用的apk名称
	private String apk_version;			//软件版本
	private String update_time;			//更新时间
	private String apk_intner_url;		//apk的服务器地址
	private String img_intner_url;		//img的服务器地址
	private String apk_localhost_url;	//apk本机路径
	private String img_localhost_url;	//img本机路径
	private String img_http_url;	//图片地址

	/**
	 * These accessors keep the underscore of _id instead of the camel-case form used by the other
	 * accessors in this class.
	 */
	public Long get_id() {
		return _id;
	}
	public void set_id(Long _id) {
		this._id = _id;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String fileName) {
		file_name = fileName;
	}
	public String getApk_version() {
		return apk_version;
	}
	public void setApk_version(String apkVersion) {
		apk_version = apkVersion;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String updateTime) {
		update_time = updateTime;
	}
	public String getApk_intner_url() {
		return apk_intner_url;
	}
	public void setApk_intner_url(String apkIntnerUrl) {
		apk_intner_url = apkIntnerUrl;
	}
	public String getImg_intner_url() {
		return img_intner_url;
	}
	public void setImg_intner_url(String imgIntnerUrl) {
		img_intner_url = imgIntnerUrl;
	}
	public String getApk_localhost_url() {
		return apk_localhost_url;
	}
	public void setApk_localhost_url(String apkLocalhostUrl) {
		apk_localhost_url = apkLocalhostUrl;
	}
	public String getImg_localhost_url() {
		return img_localhost_url;
	}
	public void setImg_localhost_url(String imgLocalhostUrl) {
		img_localhost_url = imgLocalhostUrl;
	}
	
	public String getImg_http_url() {
		return img_http_url;
	}
	public void setImg_http_url(String imgHttpUrl) {
		img_http_url = imgHttpUrl;
	}
}
