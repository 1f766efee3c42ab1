/*
 * Pairs a fixed track index with a SampleTable that is assigned after construction.
 */
package app.log;

import app.media.SampleTable;

public final class TrackHolder {
    public final int index;
    public SampleTable sampleTable;

    public TrackHolder(int index) {
        this.index = index;
    }
}
