package app.util;

/**
 * Marks the start of usage tracking in the log (UsageHelper builds one and keeps nothing of it).
 */
public class UsageInitializer
{
    public UsageInitializer()
    {
        Logger2.i("OM.UsageInitializer", "usage tracking started");
    }
}
