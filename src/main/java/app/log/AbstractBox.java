/*
 * Base for boxes that are built with no header, passing null to Box.
 */
package app.log;

import app.compat.PacketHeader;

public abstract class AbstractBox extends Box {
    protected AbstractBox() {
        super((PacketHeader) null);
    }
}
