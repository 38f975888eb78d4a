/*
 * Builds error placeholders by inflating one shared error layout into a parent group, filling its
 * image, title and optional description, and either wiring a retry button or hiding it. The
 * convenience methods choose an icon and strings and delegate to the five-argument addErrorLayout;
 * addLocationError then restyles the view it gets back. handleError shows a short toast instead,
 * choosing the connection or server message from current connectivity.
 */
package com.pridevo.unifi.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.pridevo.unifi.R;

import java.lang.ref.WeakReference;

public class ErrorLayouts {
    /**
     * Passes no description and no listener, so the retry button is hidden and only the image and
     * title show.
     */
    public static View addErrorLayout(ViewGroup parent, @DrawableRes int imageResource, @StringRes int titleStringResource) {
        return addErrorLayout(parent, imageResource, titleStringResource, -1, null);
    }

    /**
     * Restyles after inflation: the background is cleared and the title gets font style 1 and the
     * strong text color.
     */
    public static View addLocationError(ViewGroup parent, @StringRes int titleStringResource) {
        View view = addErrorLayout(parent, R.drawable.ic_error_location, titleStringResource);
        ViewCompat.setBackground(view, null);
        TextView title = view.findViewById(R.id.error_title);
        title.setTypeface(FontUtils.getFontTypeface(parent.getContext(), 1));
        title.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_strong));
        return view;
    }

    public static View addNoConnectionLayout(ViewGroup parent, RetryListener listener) {
        return addErrorLayout(parent, R.drawable.ic_error_connection, R.string.error_connection, R.string.error_connection_description, listener);
    }

    public static View addServerErrorLayout(ViewGroup parent, RetryListener listener) {
        return addErrorLayout(parent, R.drawable.ic_error_server, R.string.error_server, -1, listener);
    }

    /**
     * Only connectivity decides the toast text: offline gives the connection error, online gives
     * the server error; a null context shows nothing.
     */
    public static void handleError(Context context, String message) {
        if (context != null) {
            if (!NetworkUtils.isConnectedToInternet(context)) {
                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static View addErrorLayout(@Nullable ViewGroup parent,
                                      @DrawableRes int imageResource,
                                      @StringRes int titleStringResource,
                                      @StringRes int descriptionStringResource,
                                      final RetryListener listener) {
        // Without a parent nothing is inflated and callers receive null instead of a view.
        if (parent == null) return null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflating with attachToRoot false applies the parent's layout params without attaching,
        // so the addView at the end attaches the view exactly once.
        final View errorView = inflater.inflate(R.layout.error_layout, parent, false);

        ((ImageView) errorView.findViewById(R.id.error_image)).setImageResource(imageResource);
        ((TextView) errorView.findViewById(R.id.error_title)).setText(titleStringResource);
        // -1 means no description, and the description view then keeps whatever text the layout
        // defines.
        if (descriptionStringResource != -1) {
            ((TextView) errorView.findViewById(R.id.error_description)).setText(descriptionStringResource);
        }
        View retryButton = errorView.findViewById(R.id.error_retry);

        if (listener != null) {
            // The click listener holds parent only weakly, so the button does not keep it
            // reachable. If it is collected, the removal step of the click is skipped.
            final WeakReference<ViewGroup> parentReference = new WeakReference<>(parent);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentReference.get() != null) {
                        parentReference.get().removeView(errorView);
                    }
                    // onRetry runs after the removal attempt, whether or not the parent could
                    // still be reached.
                    listener.onRetry();
                }
            });
        } else {
            retryButton.setVisibility(View.GONE);
        }

        // The error view is appended as the parent's last child.
        parent.addView(errorView);
        return errorView;
    }

    /**
     * Callback for the retry button; it fires after the error view is taken out of its parent,
     * when that parent is still reachable.
     */
    public interface RetryListener {
        void onRetry();
    }
}
