package com.renberen.log;

import android.os.Parcelable;

/**
 * Where the captcha screen writes its log lines. Parcelable, so the launcher can hand its own
 * logger over in the launch intent.
 */
public interface Logger extends Parcelable {
	public void info(String msg);
}
