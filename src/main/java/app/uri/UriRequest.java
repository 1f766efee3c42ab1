/*
 * Mutable state for one Uri request: an entry list, a cache, a replaceable decoder and a retry
 * count starting at zero.
 */
package app.uri;

import android.net.Uri;

import collection.SmallMap;

import decoders.DefaultDecoder;

import java.util.List;

public final class UriRequest {

    public final Uri uri;

    public List entries;

    public final SmallMap cache = new SmallMap();

    public Decoder decoder = new DefaultDecoder();

    public int retryCount = 0;

    public UriRequest(Uri uri) {
        this.uri = uri;
    }

}
