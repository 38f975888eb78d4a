/*
 * Base for captcha images: it holds a bitmap, its size and the expected answer, checks typed input
 * against that answer, and shares one static logger across all instances.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;

import com.renberen.log.Logger;

public abstract class CaptchaImage {

	protected String answer = "";
	protected Bitmap bitmap;
	public int width;		
	public int height;
	protected int reserved1 = 0;
	protected int reserved2 = 0;
	
	// Logs through the static logger set with setLogger; the logger argument is not used.
	protected static void onLogInfo(Logger logger, String msg) {
		if (CaptchaImage.logger != null) {
			CaptchaImage.logger.info(msg);
		}
	}
	
	protected static Logger logger;
	public static void setLogger(Logger aLogger) {
		logger = aLogger;
	}

	/**
	 * Exact, case-sensitive comparison, so surrounding spaces make an answer wrong.
	 */
	public boolean checkAnswer(String userInput) {
        return userInput.equals(answer);
	}
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Keeps values from 1 to 9999; anything else, such as 0 or 10000, becomes 300.
	 */
	public void setWidth(int width) {
		if ((width > 0) && (width < 10000)) {
			this.width = width;
		} else {
			this.width = 300;
		}
	}
}
