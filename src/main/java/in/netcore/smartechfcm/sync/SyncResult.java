package in.netcore.smartechfcm.sync;

/**
 * SyncRequester never sets needsSync when success is false.
 */
public class SyncResult {
    public final boolean success;
    /**
     * The server holds more pushes than this reply carried.
     */
    public final boolean needsSync;

    public SyncResult(boolean success, boolean needsSync) {
        this.success = success;
        this.needsSync = needsSync;
    }
}
