/*
 * Runs the scan loop between the camera, a background decode thread and the activity. This
 * main-thread handler asks CameraManager for one preview frame addressed to decodeHandler. The
 * decode thread runs ZXing on the frame and replies decode_succeeded, with a thumbnail, or
 * decode_failed; on failure another frame is requested. Focus messages come back here and re-arm
 * focus only while state is PREVIEW. quitSynchronously sets DONE, stops the preview and joins the
 * decode thread, and it must be called before the activity goes away.
 */
package com.zaldalia.alan.main.twocode.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zaldalia.alan.main.R;
import com.zaldalia.alan.main.TwoDimensionalCodeActivity;
import com.zaldalia.alan.main.twocode.camera.CameraManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫描界面的主线程 handler：向摄像头要预览帧，交给解码线程，解码成功后回调 activity.handleDecode
 */
public final class CaptureActivityHandler extends Handler {

	private static final String BARCODE_BITMAP = "barcode_bitmap";

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final TwoDimensionalCodeActivity activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	public CaptureActivityHandler(TwoDimensionalCodeActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// With no formats given, only QR codes are tried.
		if (decodeFormats == null) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		multiFormatReader.setHints(hints);

		// 解码线程
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// decodeHandler runs on the decode thread's looper, so decode and the shared
		// multiFormatReader are used only off the main thread.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					Looper.myLooper().quit();
				}
			}
		};

		// state starts as SUCCESS so that restartPreviewAndDecode's guard passes and the first
		// frame and the first focus are requested at once.
		state = State.SUCCESS;
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			// After a hit (SUCCESS) or a quit (DONE), the focus loop ends here because no new
			// focus is requested.
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
		} else if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			// SUCCESS stops the focus loop and lets a later restart_preview resume scanning.
			state = State.SUCCESS;
			Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
		} else if (message.what == R.id.decode_failed) {
			// 没识别出来，取下一帧
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		// quit stops the decode looper, and join then waits for the thread, so no decode runs
		// after this method returns.
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
		}
		// Results already queued before the quit are dropped, so the activity is not called back
		// after shutdown.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.auto_focus);
	}

	private void restartPreviewAndDecode() {
		// The method restarts only after a success; while PREVIEW or DONE it does nothing, so
		// duplicate restart messages do not double the frame and focus requests.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}

	/**
	 * 在解码线程中识别一帧 NV21 数据（取其亮度部分）
	 */
	private void decode(byte[] data, int width, int height) {
		// Only the first width*height bytes, the Y plane of NV21, are read as luminance, over the
		// whole frame with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				width, height, 0, 0, width, height, false);
		Result rawResult = null;
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
		} finally {
			// reset clears the state that decodeWithState keeps between calls, after both success
			// and failure.
			multiFormatReader.reset();
		}
		if (rawResult != null) {
			Message message = Message.obtain(this, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			int w = source.getThumbnailWidth();
			int h = source.getThumbnailHeight();
			// The thumbnail is a downscaled greyscale render of the frame. It travels in the
			// message's Bundle, and handleMessage reads it with the same key.
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), 0, w, w, h, Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}
}
