/*
 * Generates an image captcha. Each getBitmap call picks a new four-character code, draws it on a
 * white 120 by 48 bitmap and overwrites the stored code, so getCode matches only the latest
 * bitmap. The single instance from getInstance shares that code among all callers. Before the
 * first getBitmap, getCode returns the initial empty string.
 */
package com.dallerio.wifiservice.util;

import java.util.Random;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 图形验证码: 每次getBitmap()生成新的随机码并画出来, getCode()返回它。
 */
public class VerifyCode {
	private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final int CODE_LENGTH = 4;
	private static final int WIDTH = 120;
	private static final int HEIGHT = 48;

	private static VerifyCode instance;

	private final Random random = new Random();
	private String code = "";

	public static synchronized VerifyCode getInstance() {
		if (instance == null) {
			instance = new VerifyCode();
		}
		return instance;
	}

	public Bitmap getBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			// Each character is picked uniformly from the 55 characters in CHARS.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		code = sb.toString();

		Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(HEIGHT * 0.6f);
		paint.setFakeBoldText(true);
		for (int i = 0; i < CODE_LENGTH; i++) {
			// Channels below 150 give dark glyphs on the white ground. With text size 28.8, the
			// integer math i*100/4 places glyphs at x 10, 35, 60 and 85. The baseline varies from
			// 29.6 to 36.6.
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			canvas.drawText(String.valueOf(code.charAt(i)), 10 + i * (WIDTH - 20) / CODE_LENGTH,
					HEIGHT * 0.7f + random.nextInt(8) - 4, paint);
		}
		// Three lines in any color, with random endpoints, are drawn over the text.
		for (int i = 0; i < 3; i++) {
			paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bmp;
	}

	public String getCode() {
		return code;
	}
}
