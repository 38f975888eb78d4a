/*
 * Holds nothing: the package-private constructor accepts a Context and discards it.
 */
package app.preferences;

import android.content.Context;

public class AppContextHolder {
    AppContextHolder(Context context) {
    }
}
