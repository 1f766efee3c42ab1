package in.netcore.smartechfcm.utils;

/**
 * Holds the status code and body of one reply together. The body is stored as given, null
 * included.
 */
public class HttpResponse {
    public final int statusCode;
    public final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
