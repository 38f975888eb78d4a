package app.core.sqm;

/** SQM record vocabulary shared by the record writers. */
public class SqmManager
{
    /** Why a connection attempt ended without its own result: the user cancelled it. */
    public enum DisconnectReason
    {
        CANCEL
    }
}
