/*
 * Process-wide singleton around one android.hardware.Camera. openDriver opens it and starts the
 * preview, and closeDriver releases it. requestPreviewFrame and requestAutoFocus each store a
 * Handler and message id and arm a one-shot callback; the callback sends one message and clears
 * the handler field, so each request yields at most one message. stopPreview nulls both handler
 * fields, so callbacks that arrive later send nothing. init must run before get, or get returns
 * null.
 */
package com.zaldalia.alan.main.twocode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 摄像头管理：打开/关闭摄像头，按需取一帧预览数据，自动对焦
 */
public final class CameraManager {

	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	private static CameraManager cameraManager;

	private Camera camera;
	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/**
	 * The context is not used, and repeated calls keep the first instance.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager() {
	}

	/**
	 * 打开摄像头，设置预览画面并开始预览
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open() returns null when the device has no back-facing camera, hence the
			// check and the IOException.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void stopPreview() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
		}
	}

	/**
	 * 取下一帧预览数据，以 message(what, 宽, 高, 数据) 发给 handler
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * 对焦，完成后延时发 message 给 handler
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			camera.autoFocus(autoFocusCallback);
		}
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				// arg1 and arg2 carry the preview width and height and obj carries the raw frame
				// bytes, which is the layout the decode handler unpacks.
				previewHandler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// The 1.5 s delay spaces out focus attempts when the receiver re-requests focus
				// each time it gets this message.
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL);
				autoFocusHandler = null;
			}
		}
	};
}
