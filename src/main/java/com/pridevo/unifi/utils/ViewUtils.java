/*
 * Small view helpers: a short toast, hiding the soft keyboard, and restyling a text view's links.
 * The activity overload picks a view, and the view overload uses that view's window token to close
 * the keyboard.
 */
package com.pridevo.unifi.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class ViewUtils {
    public static void displayToast(Context context, @StringRes int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Hides the keyboard shown for the activity's focused view, if any. */
    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window's token, so the keyboard
        // can still be closed.
        hideSoftKeyboard(focused != null ? focused : activity.getWindow().getDecorView());
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Keeps the text's links but draws them without underline. */
    public static void stripUnderlines(TextView textView) {
        // Copies the text into an editable SpannableString; plain text that has no spans makes the
        // loop run zero times.
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // Start and end are read before removeSpan, because a removed span no longer has a
            // position; the replacement keeps the same URL and range.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setUnderlineText(false);
                }
            }, start, end, 0);
        }
        textView.setText(text);
    }
}
