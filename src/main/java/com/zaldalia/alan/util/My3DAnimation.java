/*
 * Rotates a view about its vertical axis between two angles while moving it in depth, pivoting on
 * a given centre point.
 */
package com.zaldalia.alan.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class My3DAnimation extends Animation //动画
{
	private float startDegrees;
	private float endDegrees;
	private boolean isReverse;

	private Camera camera;           //3D的摄像头  

	private float centerX;           //3D的中心坐标，也就是要旋转View的中心
	private float centerY;
	private float centerZ;

	public My3DAnimation(float startDegrees, float endDegrees, float centerX,                   //各种参数获得
			float centerY, float centerZ, boolean isReverse) 
	{
		this.startDegrees = startDegrees;
		this.endDegrees = endDegrees;

		this.centerX = centerX;
		this.centerY = centerY;
		this.centerZ = centerZ;

		this.isReverse = isReverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) 
	{
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created here, so applyTransformation needs initialize to have run first,
		// which the Animation framework does.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) //应用转换，本动画的
	{
		final float startDegrees = this.startDegrees;
		// Linear interpolation between the two angles: from 0 to 90 degrees at interpolatedTime
		// 0.5 gives 45.
		float degrees = startDegrees + ((endDegrees - startDegrees) * interpolatedTime); //旋转角度
		final float centerX = this.centerX, centerY = this.centerY;
		Camera camera = this.camera;                   //引用摄像头
		final Matrix matrix = t.getMatrix(); //获得矩阵

		camera.save();                   //照相：以便以后回复照时的状态

		// The depth offset runs from 0 up to centerZ when isReverse is set, and from centerZ down
		// to 0 otherwise.
		if (this.isReverse)    //要反转  
		{
			camera.translate(0, 0, centerZ * interpolatedTime);
		} 
		else                  //平移
		{
			camera.translate(0, 0, centerZ * (1 - interpolatedTime));
		}

		camera.rotateY(degrees);       //Y轴旋转
		camera.getMatrix(matrix);      //把摄像头的变换复制到matrix
		// Undoes translate and rotateY so the next frame starts from the saved state.
		camera.restore();              //回复照相（照像机）

		// Moves the centre to the origin before the camera transform and back afterwards, so the
		// rotation pivots on (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);  //沿平面移动图像
		matrix.postTranslate(centerX, centerY);
	}
}
