/*
 * ContainerAtom subtype that adds nothing beyond its constructor taking a header.
 */
package app.log;

import app.compat.PacketHeader;

public final class MovieAtom extends ContainerAtom {
    public MovieAtom(PacketHeader header) {
        super(header);

    }
}
