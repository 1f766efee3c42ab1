/*
 * Immutable record of one encoded sample's media type, byte size, presentation time in
 * microseconds and flags, copied field by field from a MediaCodec.BufferInfo.
 */
package media.sample;

import app.render.MediaType;

import android.media.MediaCodec;

public final class EncodedSample {

	public final MediaType format;

	public final int size;

	public final long timestampUs;

	public final int flags;

	public EncodedSample(MediaType format, MediaCodec.BufferInfo info) {
		this.format = format;
		this.size = info.size;
		this.timestampUs = info.presentationTimeUs;
		this.flags = info.flags;
	}

}
