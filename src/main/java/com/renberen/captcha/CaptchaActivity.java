/*
 * Shows a math captcha, checks the typed answers and reports the outcome through a callback passed
 * in the launching intent. onCreate reads the intent extras, draws the first puzzle and starts a
 * five-minute CountDownTimer. Answers arrive from the Done button or the keyboard's Done action,
 * and both go to submitAnswer, which counts wrong tries and picks SUCCESS or FAILED. Close reports
 * FAILED and timer expiry reports TIMEOUT. Every path that reports sets the shared finished flag
 * first, so onDestroy, through CaptchaTimer.destroy, sends FAILED only when nothing was reported
 * yet.
 */
package com.renberen.captcha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pridevo.unifi.R;

import com.renberen.captcha.OnCaptchaResultCallback.CaptchaResult;
import com.renberen.log.Logger;

public class CaptchaActivity extends Activity {

	/**
	 * activity launch intent extra, string network name
	 */
	public static String EXTRA_NETWORKNAME = "com.renberen.captcha.EXTRA_NETWORKNAME";
	
	/**
	 * activity launch intent extra, parcelable OnCaptchaResultCallback
	 */
	public static String EXTRA_CAPTCHA_RESULT = "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
	
	/**
	 * activity launch intent extra, int max retries
	 */
	public static String EXTRA_MAXRETRY = "com.renberen.captcha.EXTRA_MAXRETRY";
	
	/**
	 * activity launch intent extra, parcelable Logger
	 */
	public static String EXTRA_LOGGER = "com.renberen.captcha.EXTRA_LOGGER";
	
	private ImageView refreshButton;
	private ImageView captchaImage;
	private ImageView doneButton;
	private ImageView closeButton;
	private EditText answerInput;
	private CaptchaTimer timer;
	private MathCaptchaImage captcha;
	/**
	 * Five is the default for maxRetries, the attemptCount that ends in FAILED.
	 */
	private int maxAttempts = 5;
	private int maxRetries;
	/**
	 * Starts at 1 and rises once for each wrong answer that gets a fresh puzzle.
	 */
	private int attemptCount = 1;
	/**
	 * Set once a callback has received a result, so that destroy does not send a second, FAILED,
	 * result.
	 */
	private boolean finished = false;
	private TextView errorText;
	private Logger logger;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captcha_view);
		captchaImage = (ImageView)this.findViewById(R.id.imageView1);
		doneButton = (ImageView)this.findViewById(R.id.buttonDone);
		closeButton = (ImageView)this.findViewById(R.id.buttonClose);
		errorText = (TextView)this.findViewById(R.id.errorTextView);
		answerInput = (EditText)this.findViewById(R.id.inputTextView1);
		refreshButton = (ImageView)this.findViewById(R.id.buttonRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	refreshCaptcha();  
            }
        });
		
		setTitle(R.string.captcha);
		
		Intent intent = getIntent();
		String networkName = intent.getStringExtra(EXTRA_NETWORKNAME);
		
		TextView txtDescription = (TextView) findViewById(R.id.text_description);
		// Without this, String.format would print a missing name as the text null.
		if (networkName == null) {
			networkName = "";
		}
		
		String txtFormat = getString(R.string.captcha_description);
		String str = String.format(txtFormat, networkName);
		txtDescription.setText(str);
		
		// May be null; every report below checks for that, and without a callback the screen just
		// finishes.
		final OnCaptchaResultCallback callback = 
			(OnCaptchaResultCallback) intent.getParcelableExtra(EXTRA_CAPTCHA_RESULT);
		// Falls back to maxAttempts, which is 5, when the extra is absent.
		maxRetries = intent.getIntExtra(EXTRA_MAXRETRY, maxAttempts);
		logger = (Logger)intent.getParcelableExtra(EXTRA_LOGGER);
		// The logger is static on CaptchaImage, so it applies to all captcha images made
		// afterwards, not only to this screen's.
		CaptchaImage.setLogger(logger);
		
		
		// Must run before any answer is checked, because submitAnswer reads captcha.
		refreshCaptcha();
		
		answerInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Other IME actions return false, so the default handling still applies to them.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (v == answerInput){
			            submitAnswer(callback);
			            hideKeyboard();
			        }
		            handled = true;
				}
				return handled;
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	logMessage(logger, "user clicked (Close)");
            	hideKeyboard();
            	// finished is set only when a result is actually delivered, which keeps destroy
            	// from sending FAILED again.
            	if (callback != null) {
            		timer.cancel();
            		callback.onCaptchaResult(OnCaptchaResultCallback.CaptchaResult.FAILED);
            		finished = true;
            	}
                finish();  
            }
        });
		
		doneButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
	            submitAnswer(callback);
	            hideKeyboard();
	        }
		});

		// Created last, yet the handlers above can use it, since clicks and editor actions are
		// only dispatched after onCreate returns.
		timer = new CaptchaTimer(IDLE_TIMEOUT_INTERVAL, TICK_INTERVAL, callback);
		timer.start();

	}
	
	@Override
    protected void onDestroy() {
        logMessage(logger, "onDestroy");
        // Sends FAILED if no result went out yet, for example when the system destroys the screen
        // while a puzzle is open, then cancels the countdown.
        timer.destroy();
		super.onDestroy();
	}
	
	private void refreshCaptcha() {
		// Each refresh replaces the puzzle, so an answer to the old image no longer matches.
		captcha = new MathCaptchaImage(300, 100, MathCaptchaImage.Mode.PLUS_MINUS);
		captchaImage.setImageBitmap(captcha.bitmap);
		// Lays the image out at twice the captcha's own width and height.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(captcha.width * 2, captcha.height * 2);
		parms.gravity = Gravity.CENTER;
		captchaImage.setLayoutParams(parms);
	}
	
	/**
	 * With maxRetries 2, the first wrong answer raises attemptCount from 1 to 2, and 2 >= 2 then
	 * gives FAILED; a correct answer at any point gives SUCCESS.
	 */
	private void submitAnswer(OnCaptchaResultCallback callback) {
		String input = answerInput.getText().toString();
		boolean answerOK = captcha.checkAnswer(input);
		logMessage(logger, "user input answer is " + input);
        // With maxRetries at 5, the fourth wrong answer raises attemptCount to 5 and the check
        // below ends with FAILED.
        if (!answerOK && attemptCount <= maxRetries) {
        	 errorText.setVisibility(View.VISIBLE);
        	 answerInput.getText().clear();
        	 refreshCaptcha();
        	 ++attemptCount;
		}
        // Staying null means the session goes on, with a new puzzle and the error text showing.
        CaptchaResult result = null;
        if (answerOK) {
        	logMessage(logger, "captcha success");
     		timer.cancel();
     		result = CaptchaResult.SUCCESS;
        } else if (attemptCount >= maxRetries) {
        	logMessage(logger, "captcha failed after max attempts");
        	timer.cancel();
        	result = CaptchaResult.FAILED;
        }
        
        if (result != null) {
        	errorText.setVisibility(View.INVISIBLE);
            if (callback != null) {
            	callback.onCaptchaResult(result);
            	finished = true;
            }
            CaptchaActivity.this.finish();
        }
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
	}
	
	private void logMessage(Logger logger, String msg) {
		if (logger != null) {
			logger.info(msg);
		}
	}
	
	/**
	 * onTick does nothing, so this interval only sets how often the timer wakes up.
	 */
	private final static long TICK_INTERVAL = 20 * 1000;

	/* 
	 * Time in millis to wait for Captcha success before timing out.
	 * 60 seconds * 5 = 300000 msec = 5 min.
	 */
	private final static long IDLE_TIMEOUT_INTERVAL = 5 * 60 * 1000;

	/**
	 * Counts down once from onCreate and is never restarted by answers or refreshes, so it limits
	 * the whole session to five minutes, not idle time.
	 */
	private class CaptchaTimer extends CountDownTimer {
		private OnCaptchaResultCallback callback;
		
		private CaptchaTimer(long aMillisInFuture, long aCountDownInterval, OnCaptchaResultCallback aCallback) {
			super(aMillisInFuture, aCountDownInterval);
			callback = aCallback;
		}

		public void onTick(long aMillisUntilFinished) {
		}

		/**
		 * Runs only if no answer or Close cancelled the timer first; it sets finished so the
		 * destroy that follows finish sends no FAILED.
		 */
		public void onFinish() {
			if (callback != null) {
				callback.onCaptchaResult(CaptchaResult.TIMEOUT);
				finished = true;
			}
			logMessage(logger, "captcha timeout, finishing activity");
			CaptchaActivity.this.finish();
		}
		
		private void destroy() {
			if ((callback != null) && !finished) {
				logMessage(logger, "captcha destroyed, sending failed result");
				callback.onCaptchaResult(CaptchaResult.FAILED);
			}
			cancel();
		}
	}
	
	/**
	 * Back cannot dismiss the screen, so it ends only by an answer, Close, timeout or destruction
	 * by the system.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing.
	}
}
