/*
 * Reports whether the bundled raw profile resource has any content. isNonEmptyProfilePresent opens
 * R.raw.open_mobile_profile and reads up to 4096 bytes once. A null context, a null stream or any
 * exception yields false. The stream is closed in finally, and errors on close are only logged.
 */
package app.preferences;

import android.content.Context;
import android.content.res.Resources;

import com.pridevo.unifi.R;
import app.util.Logger2;

import java.io.InputStream;

public class ProvisionUtil {

    private static String logTag = "OM.ProvisionUtil";

    public static boolean isNonEmptyProfilePresent(Context context) {
        boolean isNonEmptyProfile = false;

        if (context == null) {
            Logger2.e(logTag, "Application context is null");
            return isNonEmptyProfile;
        }

        Resources resource = context.getResources();
        InputStream inputStream = null;
        try {
            inputStream = resource.openRawResource(R.raw.open_mobile_profile);
            if (inputStream == null) {
                return isNonEmptyProfile;
            }
            byte buffer[] = new byte[4096];
            // One read is enough: it returns -1 for an empty resource, so a count above zero means
            // at least one byte is present.
            int bytesRead = inputStream.read(buffer);
            isNonEmptyProfile = (bytesRead > 0) ? true : false;

            if (isNonEmptyProfile)
                Logger2.i(logTag, "profile found");
            else
                Logger2.i(logTag, "profile NOT found");

        } catch (Exception e) {
            Logger2.e(logTag, "isNonEmptyProfilePresent " + e.getMessage());

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger2.e(logTag, "isNonEmptyProfilePresent " + e.getMessage());
                }
            }
        }

        return isNonEmptyProfile;

    }

}
