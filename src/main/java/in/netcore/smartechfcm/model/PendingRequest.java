package in.netcore.smartechfcm.model;

/**
 * One row of the event database: the url to post to, the request data and its status (1 while an
 * upload is in flight, 0 otherwise).
 */
public class PendingRequest {
    public final long rowId;
    public final String url;
    /**
     * Never null when read through EventDatabase.getPendingRequests, which maps a null column to
     * "".
     */
    public final String data;
    public final int status;

    public PendingRequest(long rowId, String url, String data, int status) {
        this.rowId = rowId;
        this.url = url;
        this.data = data;
        this.status = status;
    }
}
