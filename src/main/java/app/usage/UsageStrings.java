package app.usage;

import android.content.Context;

import app.UnitResources;

/**
 * Only the context is kept. The lookups still throw if a resource ID is missing.
 */
public class UsageStrings
{
    public UsageStrings(Context context)
    {
        this.context = context;
        
        // unit labels are resolved but not kept
        context.getResources().getString(UnitResources.bite);
        this.context.getResources().getString(UnitResources.kilobyte);
        this.context.getResources().getString(UnitResources.megabyte);
        this.context.getResources().getString(UnitResources.gigabyte);
        this.context.getResources().getString(UnitResources.terabyte);
    }

    private Context context;
}
