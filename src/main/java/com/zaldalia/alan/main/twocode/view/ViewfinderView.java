/*
 * Draws a centred green square outline. After drawResultBitmap it also draws the captured frame
 * scaled into that square, and drawViewfinder clears the frame and redraws the empty outline.
 */
package com.zaldalia.alan.main.twocode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描框，识别成功后在框内显示该帧
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();
	private Bitmap resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The side is three quarters of the shorter edge. For example, a 1080x1920 view gives side
		// 810, left (1080-810)/2 = 135 and top (1920-810)/2 = 555.
		int side = Math.min(width, height) * 3 / 4;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		Rect frame = new Rect(left, top, left + side, top + side);
		if (resultBitmap != null) {
			// A null source rect scales the whole bitmap into frame, and the outline is drawn
			// afterwards so it stays on top.
			canvas.drawBitmap(resultBitmap, null, frame, null);
		}
		canvas.drawRect(frame, paint);
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
