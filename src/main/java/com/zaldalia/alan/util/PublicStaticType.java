/*
 * Resizes views in proportion to the device screen. saveSet stores the screen width and height in
 * private preferences. Each setter reads them back, divides them by the 480x800 design size to get
 * two factors, and multiplies fixed design dimensions by those factors. saveSet must run first, or
 * the 0 defaults give factors of 0 and zero-sized views. initDisplayPro separately writes the size
 * into a properties stream.
 */
package com.zaldalia.alan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/***
 * 
 *	描     述：<p>系统公用静态类型、静态方法
 *
 */

public class PublicStaticType {
	//保存设备大小的文件名
	private static String FILE_NAME = "set_data";
	//读取保存的设备宽度高度时的默认值
	 public static float view_width = 0;
	 public static float view_height = 0;
	//UI界面宽度百分比的相对值、高度百分比的相对值、默认为1
	public static float  scale_height = 1;
	/**
	 * Shared by the TextView and Button setters, which overwrite both fields before use; if
	 * reading preferences throws, the earlier values remain.
	 */
	public static float  scale_width = 1;
	public static float touch_len = 40;
		
	//UI界面初始化宽度
	public static float width = 480;
	//UI界面初始化高度
	public static float height = 800;
	
	//首页顶部按钮宽度
	public static float top_btn_width = 74;
	//首页顶部按钮高度
	public static float top_btn_height = 60;
	//首页顶部选择令牌的按钮宽度
	public static float big_top_btn_width = 150;
	//首页底部按钮高度
	public static float bottom_btn_height = 75;
	//首页底部按钮宽度
	public static float bottom_btn_width = 160;
	/**
	 * 描述：按照屏幕大小调整 TITLE 高度（标题）
	 * @param btn
	 * @param context
	 */
	public static void setTitleHeightWidth(TextView btn,Context context){
		try {
			SharedPreferences spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			// Example: a saved height of 1600 gives 1600/800 = 2.0, and a saved width of 720 gives
			// 720/480 = 1.5.
			scale_height = spf.getFloat("height", view_height)/height;
			scale_width =  spf.getFloat("width", view_width)/width;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The view must already have layout params; the int cast truncates, so a factor of 1.33
		// gives 60*1.33 = 79.8, stored as 79.
		btn.getLayoutParams().height = (int)(scale_height*60);
		Log.i("test","标题："+(scale_height*60));
	}
	
	/**
	 * 描述：按照屏幕大小调整 Button 高度及宽度（首页各功能按钮）
	 * @param btn
	 * @param context
	 */
	public static void setButtonHeightWidth(Button btn,Context context){
		try {
			SharedPreferences spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			scale_height = spf.getFloat("height", view_height)/height;
			scale_width =  spf.getFloat("width", view_width)/width;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With factors 2.0 and 1.5 this gives 60*2.0 = 120 high and 74*1.5 = 111 wide; the big
		// button below differs only in its width base of 150.
		btn.getLayoutParams().height = (int)(top_btn_height*scale_height);
		btn.getLayoutParams().width = (int)(top_btn_width*scale_width);
	}
	
	/**
	 * 描述：按照屏幕大小调整 Button 高度及宽度（首页选择令牌按钮）
	 * @param btn
	 * @param context
	 */
	public static void setBigButtonHeightWidth(Button btn,Context context){
		try {
			SharedPreferences spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			scale_height = spf.getFloat("height", view_height)/height;
			scale_width =  spf.getFloat("width", view_width)/width;
		} catch (Exception e) {
			e.printStackTrace();
		}
		btn.getLayoutParams().height = (int)(top_btn_height*scale_height);
		btn.getLayoutParams().width = (int)(big_top_btn_width*scale_width);
	}
	
	public static void setRLHeightWidth(RelativeLayout rl)
	{
	}
	
	
	/**
	 * Shared by all calls; matrix is replaced on each call, and mid, the scaling pivot, starts at
	 * (0,0).
	 */
	static Matrix matrix;
	static PointF mid = new PointF();
	/**
	 * 描述：按照屏幕大小调整 ImageButton 高度及宽度，并缩放其图片
	 * @param btn
	 * @param context
	 */
	public static void setImageButtonHeightWidth(ImageButton btn,Context context){
		matrix = new Matrix();
		
		// Local factors leave the static scale fields untouched; if preferences cannot be read
		// they stay 0, and the image and the button shrink to nothing.
		float scale_h = 0;
		float scale_w = 0;
		try {
			SharedPreferences spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			scale_h = spf.getFloat("height", view_height)/height;
			scale_w =  spf.getFloat("width", view_width)/width;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ImageView applies this image matrix only when its scale type is MATRIX.
		matrix.postScale(scale_w, scale_h, mid.x, mid.y);    // 缩放比例
		btn.setImageMatrix(matrix);
		
		btn.getLayoutParams().height = (int)(bottom_btn_height*scale_h);
		btn.getLayoutParams().width = (int)(bottom_btn_width*scale_w);
	}
	
	
	
	/**
	 * 描述：设备初始化,保存设备长宽
	 * @param width
	 * @param height
	 * @param in
	 * @param out
	 */
	public static void initDisplayPro(int width,int height,InputStream in, OutputStream out){
		// Reads the existing entries from in and rewrites them to out with the size and
		// is_first=false. A failed load skips the three entries, but store still runs. The caller
		// owns both streams.
		Properties props = new Properties();
		try {
			props.load(in);
			props.setProperty("d_width", width+"");
			props.setProperty("d_height", height+"");
			props.setProperty("is_first", "false");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			props.store(out, "Update is_first value");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}

	/**
	 * 
	 * 描述：保存设备长宽
	 * @param width
	 * @param height
	 * @param context
	 */
	public static void saveSet(float width,float height,Context context){
		// These keys match the ones the setters read; commit writes synchronously, and its result
		// is ignored.
		SharedPreferences spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = spf.edit();
		ed.putFloat("width", width);
		ed.putFloat("height", height); 
		ed.commit();
	
	}
	
}
