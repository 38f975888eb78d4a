/*
 * Per-process usage sample: the inherited date and byte counts plus an app label, a process name
 * and a pid.
 */
package app.usage;

import java.io.Serializable;

public class ProcessUsage extends DataUsage implements Serializable
{
    public ProcessUsage(String date, String appName, String pkgName, int pid, 
            long bytesTx, long bytesRx)
    {
        super(date, bytesTx, bytesRx);
        this.appName = appName;
        this.packageName = pkgName;
        this.pid = pid;
    }
    
    /**
     * Copy constructor; the copy's counts can then change without touching the original.
     */
    public ProcessUsage(ProcessUsage original)
    {
        super(original.getDate(), original.getBytesTx(), original.getBytesRx());
        appName = original.appName;
        packageName = original.packageName;
        pid = original.pid;
    }
    
    public String getAppName()
    {
        return appName;
    }

    public String getKey()
    {
        // Label and pid joined by a colon, e.g. label "Maps" with pid 1234 gives "Maps:1234", so
        // the same label in two processes gets two keys.
        return (appName + ":" + Integer.toString(pid));
    }
    
    public String getPackageName()
    {
        return packageName;
    }

    public int getPid()
    {
        return pid;
    }
    
    @Override
    public String toString()
    {
        return String.format("%s:%s:%d tx=%d rx=%d", appName, packageName,
                pid, getBytesTx(), getBytesRx());
    }
    
    private String appName;
    private String packageName; /* full process name exactly as it appears in the running process info */
    private int pid;
}
