/*
 * Receives the captcha outcome; being Parcelable lets it travel in an Intent extra.
 */
package com.renberen.captcha;

import android.os.Parcelable;

public interface OnCaptchaResultCallback extends Parcelable {
	public static enum CaptchaResult {
        SUCCESS,
        FAILED,
        TIMEOUT
	}
	
	public void onCaptchaResult(CaptchaResult result);
}
