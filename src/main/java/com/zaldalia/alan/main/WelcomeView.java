/*
 * Draws a full-screen welcome image whose start graphic blinks once a second. Each onDraw scales
 * both bitmaps to the canvas size and records that size in PublicStaticType. The first draw starts
 * a single FlashThread, which flips the shared frame field and requests redraws. Detaching from
 * the window stops and drops that thread.
 */
package com.zaldalia.alan.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

import com.zaldalia.alan.util.PublicStaticType;

public class WelcomeView extends View {
	private Bitmap bd=null;
	private Bitmap bstart=null;
	private Canvas ca=null;
	Matrix matrix;
	PointF mid = new PointF();
	FlashThread ft=null;//闪烁线程，只开一个
	/**
	 * 0 draws the background plus the start image, 1 the background only.
	 */
	int frame=0;//当前要画的帧
	
	public WelcomeView(Context context) {
		super(context);
		bd=BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		bstart=BitmapFactory.decodeResource(getResources(), R.drawable.start);
	}
	
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		ca=canvas;
		initMatrix();
		PublicStaticType.view_width=canvas.getWidth();
		PublicStaticType.view_height=canvas.getHeight();
		if(ft==null){
			ft=new FlashThread();
			ft.start();
		}
		drawBD(frame);
	}
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(ft!=null){
			ft.isflash=false;
			ft.interrupt();
			ft=null;
		}
	}
	
	public void initMatrix(){
		matrix = new Matrix();
		float s1 = PublicStaticType.view_height/PublicStaticType.height;//高度缩放比例
		float s2 = PublicStaticType.view_width/PublicStaticType.width;//宽度缩放比例
		// Scales from the base size in PublicStaticType to the view size, pivoting at mid, which
		// stays at the origin.
		matrix.postScale(s2, s1, mid.x, mid.y);
	}
	
	public void drawBD(int i){
		
		if(i==0){
			ca.drawBitmap(bd, matrix, null);
			ca.drawBitmap(bstart, matrix, null);
		}else{
			ca.drawBitmap(bd, matrix, null);
		}
	}
	
	class FlashThread extends Thread {
		/**
		 * Volatile so the stop set on the UI thread in onDetachedFromWindow is seen by this loop.
		 */
		volatile boolean isflash=true;//是否开启线程
		int indexCount=0;//测试
		int i=0;
		public void run() {
			while (isflash) {
				if(i==0){
					frame=0;
					i=1;
				}else{
					frame=1;
					i=0;
				}
				//只在UI线程的onDraw里画
				postInvalidate();
				// An interrupt from onDetachedFromWindow ends the sleep early; the loop then sees
				// isflash false and exits.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				indexCount++;
			}
		}
	}
}
