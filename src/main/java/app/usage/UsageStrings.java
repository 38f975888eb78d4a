/*
 * Holds a context and, when constructed, looks up five unit label resources; getString throws
 * Resources.NotFoundException if any ID is absent.
 */
package app.usage;

import android.content.Context;

import com.pridevo.unifi.R;

public class UsageStrings
{
    public UsageStrings(Context context)
    {
        this.context = context;
        
        // unit labels are resolved but not kept
        context.getResources().getString(R.string.bite);
        this.context.getResources().getString(R.string.kilobyte);
        this.context.getResources().getString(R.string.megabyte);
        this.context.getResources().getString(R.string.gigabyte);
        this.context.getResources().getString(R.string.terabyte);
    }

    private Context context;
}
