/*
 * Atom that owns an ordered list of child atoms. Its body is the children written one after
 * another in list order. Its description is its own text followed by the children's descriptions
 * inside braces, separated by commas.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class ContainerAtom extends Atom {

    /**
     * Raw list; writeBody and appendChildren cast each element to Atom, so any other element type
     * throws ClassCastException.
     */
    public final LinkedList children;


    public ContainerAtom(PacketHeader header) {
        super(header);
        this.children = new LinkedList();
    }

    @Override
    public void describe(StringBuilder sb) {
        super.describe(sb);
        sb.append(": {\n");
        appendChildren(sb);
        sb.append("\n}");
    }

    @Override
    public void writeBody(ByteBuffer out) {
        // Children are written in list order, so reordering the list changes the serialized bytes.
        for (Object child : children) {
            ((Atom) child).writeTo(out);
        }
    }

    /**
     * Collects all child descriptions in a separate builder, so the indenting regex only touches
     * child text and not what sb already holds.
     */
    public final void appendChildren(StringBuilder sb) {
        StringBuilder csb = new StringBuilder();
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            Atom child = (Atom) it.next();
            child.describe(csb);
            // The separator goes only between children, so the last child has no trailing comma.
            if (it.hasNext()) {
                csb.append(",\n");
            }
        }
        // indent every child line by two spaces
        sb.append(csb.toString().replaceAll("([^\n]*)\n", "  $1\n"));
    }


}
