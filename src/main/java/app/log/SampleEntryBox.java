/*
 * Base for sample entry boxes, adding a mutable data reference index to Box.
 */
package app.log;

import app.compat.PacketHeader;

public abstract class SampleEntryBox extends Box {
    public int dataReferenceIndex;

    public SampleEntryBox(PacketHeader header) {
        super(header);
    }
}
