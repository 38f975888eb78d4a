/*
 * Starts CaptchaActivity the way the SDK does and checks what the screen reports back: the test
 * first confirms that the action resolves, then passes a network name and a Parcelable callback.
 * Every Results instance adds to the static `results` list, which `launch` clears. Reports
 * therefore land in one place even if the activity works with a copy of the callback taken from
 * the Intent. Tests type answers through `answer` and read the right one from the activity's
 * private `captcha` field.
 */
package com.renberen.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevo.unifi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The maths captcha the SDK starts by its action accepts the right sum and refuses others. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {
    static final List<OnCaptchaResultCallback.CaptchaResult> results = new ArrayList<>();

    /** Plays the SDK's side (HumanVerifyState's listener): keeps the results the screen reports. */
    static class Results implements OnCaptchaResultCallback {
        /**
         * Results holds no state: writeToParcel writes nothing and describeContents is 0, so a
         * copy made from the Intent still reports into the same list.
         */
        public void onCaptchaResult(CaptchaResult result) { results.add(result); }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel dest, int flags) { }
    }

    private ActivityController<CaptchaActivity> launch() {
        results.clear();
        // as HumanVerifyState: the action must resolve before the screen is started
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        // The action must be declared so that PackageManager resolves it; setClass then makes the
        // intent explicit.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        intent.setClass(RuntimeEnvironment.getApplication(), CaptchaActivity.class);
        intent.putExtra(CaptchaActivity.EXTRA_NETWORKNAME, "CafeNet");
        intent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new Results());
        return Robolectric.buildActivity(CaptchaActivity.class, intent).setup();
    }

    private static void answer(CaptchaActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.inputTextView1)).setText(text);
        activity.findViewById(R.id.buttonDone).performClick();
    }

    private static String shownAnswer(CaptchaActivity activity) throws Exception {
        // Reads the private field by reflection; renaming the field makes this throw
        // NoSuchFieldException.
        Field captcha = CaptchaActivity.class.getDeclaredField("captcha");
        captcha.setAccessible(true);
        return ((CaptchaImage) captcha.get(activity)).answer;
    }

    @Test
    public void refusesWrongAnswerThenAcceptsTheRightOne() throws Exception {
        ActivityController<CaptchaActivity> controller = launch();
        CaptchaActivity activity = controller.get();

        answer(activity, "-1");   // sums are never below zero
        TextView error = activity.findViewById(R.id.errorTextView);
        // A wrong sum shows a non-empty error, reports nothing and keeps the screen open.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(error.getText().toString().isEmpty());
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        answer(activity, shownAnswer(activity));
        // The right sum reports SUCCESS first and finishes the screen.
        assertEquals(OnCaptchaResultCallback.CaptchaResult.SUCCESS, results.get(0));
        assertTrue(activity.isFinishing());
        controller.destroy();   // no second (FAILED) result on the way out
        assertEquals(1, results.size());
    }

    @Test
    public void repeatedWrongAnswersEndFailed() {
        CaptchaActivity activity = launch().get();
        // Gives at most five wrong answers, stopping as soon as the screen starts finishing.
        for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
            answer(activity, "-1");
        }
        assertTrue(activity.isFinishing());
        // The list's string form must show exactly one result, FAILED.
        assertEquals("[FAILED]", results.toString());
    }
}
