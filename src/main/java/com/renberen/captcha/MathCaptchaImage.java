package com.renberen.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A captcha asking for the result of a small sum, drawn as text over noise lines. The answer is
 * the result in decimal digits.
 */
public class MathCaptchaImage extends CaptchaImage {
	public static enum Mode {
		// One addition or subtraction of two numbers from 1 to 20, never below zero.
		PLUS_MINUS
	}

	private final Random random = new Random();

	public MathCaptchaImage(int width, int height, Mode mode) {
		setWidth(width);
		this.height = height > 0 ? height : 100;
		int a = 1 + random.nextInt(20);
		int b = 1 + random.nextInt(20);
		String question;
		if (random.nextBoolean()) {
			question = a + " + " + b + " = ?";
			answer = String.valueOf(a + b);
		} else {
			question = Math.max(a, b) + " - " + Math.min(a, b) + " = ?";
			answer = String.valueOf(Math.max(a, b) - Math.min(a, b));
		}
		draw(question);
		onLogInfo(logger, "new captcha (" + mode + ")");
	}

	private void draw(String question) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(2);
		for (int i = 0; i < 8; i++) {
			paint.setColor(Color.rgb(120 + random.nextInt(120), 120 + random.nextInt(120), 120 + random.nextInt(120)));
			canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
		}
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(height * 0.45f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(question, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
