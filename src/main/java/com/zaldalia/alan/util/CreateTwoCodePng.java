/*
 * Turns a string into a 300x300 QR PNG saved under UpdateSoftUtil.apk_path and returns its
 * absolute path. The encoded text is the content 3DES-encrypted to hex, then a comma, then the
 * content's MD5. The key is computed from that MD5 alone, so anyone holding the trailing MD5 can
 * rebuild it. Any failure is logged and yields null.
 */
package com.zaldalia.alan.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 生成令牌信息二维码图片（TwoDimensionalCodeActivity.handleDecode 能解析的格式）。
 */
public class CreateTwoCodePng {

	// 返回PNG的绝对路径，失败返回null
	public static String createTwoCodePng(String content, String name) {
		try {
			String mac = CryptUtils.encryptToMD5(content);
			// 与扫描端相同：由校验码派生密钥
			long l = Long.parseLong(mac.substring(0, 8), 16) ^ Long.parseLong(mac.substring(24, 32), 16);
			String text = DES3Utils.encryptMode(Long.toBinaryString(l), content) + "," + mac;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			int w = m.getWidth(), h = m.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Set modules become black and others white, stored row-major as setPixels
					// expects with stride w.
					pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			File dir = new File(UpdateSoftUtil.apk_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A file with the same name is overwritten.
			File f = new File(dir, name + ".png");
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return f.getAbsolutePath();
		} catch (Exception e) {
			Log.i("test", "生成二维码失败：" + e);
			return null;
		}
	}
}
