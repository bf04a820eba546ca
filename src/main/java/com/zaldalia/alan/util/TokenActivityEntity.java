/*
 * Serializable holder for one activation record of a token: an order, a type value and an
 * activation time, all kept as plain strings with no checks or conversion.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class TokenActivityEntity implements Serializable{
	private static final long serialVersionUID=3327030949807456146L;
	private String activity_token_order;			//动态令牌序号
	/**
	 * TablesColumnName has keys for this record's order and time but none for this type field.
	 */
	private String activity_token_activity_type; 	//类型状态
	private String activity_token_activity_time;	//激活时间
	public String getActivity_token_order() {
		return activity_token_order;
	}
	public void setActivity_token_order(String activityTokenOrder) {
		activity_token_order = activityTokenOrder;
	}
	public String getActivity_token_activity_type() {
		return activity_token_activity_type;
	}
	public void setActivity_token_activity_type(String activityTokenActivityType) {
		activity_token_activity_type = activityTokenActivityType;
	}
	public String getActivity_token_activity_time() {
		return activity_token_activity_time;
	}
	public void setActivity_token_activity_time(String activityTokenActivityTime) {
		activity_token_activity_time = activityTokenActivityTime;
	}
}
