/*
 * Pairs a list of compiled case-insensitive regular expressions with a separate list of sources
 * kept as given.
 */
package app.log;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class PatternList {
    public final ArrayList compiledPatterns;
    public final ArrayList sources;

    /**
     * Both lists start empty.
     */
    public PatternList() {
        this.compiledPatterns = new ArrayList();
        this.sources = new ArrayList();
    }

    /**
     * Mode 2 adopts list as already-compiled patterns by reference, so later changes to that list
     * show here. Any other mode treats list as strings and compiles each, in order, into a new
     * list.
     */
    public PatternList(final ArrayList list, final ArrayList sources, final int mode) {
        switch (mode) {
            case 2:
                this.compiledPatterns = list;
                this.sources = sources;
                return;
            default:
                // Sources are stored as given in every mode and never checked against the
                // patterns.
                this.sources = sources;
                this.compiledPatterns = new ArrayList();
                for (String source : (ArrayList<String>) list) {
                    // An invalid source throws PatternSyntaxException.
                    this.compiledPatterns.add(Pattern.compile(source, Pattern.CASE_INSENSITIVE));
                }
                return;
        }
    }
}
