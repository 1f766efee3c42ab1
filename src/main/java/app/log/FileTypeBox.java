/*
 * Builds an "ftyp" box whose content is the major brand, a fixed minor version of 512, then each
 * compatible brand in list order as ASCII bytes.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class FileTypeBox extends Box {
    public final String brand;
    public final List compatibleBrands;
    public final int minorVersion;

    public FileTypeBox(String majorBrand, List list) {
        super(new PacketHeader("ftyp"));
        new LinkedList();
        this.brand = majorBrand;
        this.minorVersion = 512;
        this.compatibleBrands = (List) list;
    }

    @Override
    public final void writeContent(ByteBuffer content) {
        content.put(AsciiUtils.toBytes(this.brand));
        // Written as a four-byte int in the buffer's byte order, between the major brand and the
        // compatible brands.
        content.putInt(this.minorVersion);
        Iterator it = this.compatibleBrands.iterator();
        while (it.hasNext()) {
            // Each list element is cast to String, so a non-String element throws
            // ClassCastException here.
            content.put(AsciiUtils.toBytes((String) it.next()));
        }
    }
}
