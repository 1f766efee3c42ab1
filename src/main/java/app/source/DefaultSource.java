/*
 * Abstract SourceBase subclass whose class loading reads the default file options and whose
 * constructor creates a SourceHandle for the new instance.
 */
package app.source;

import fileio.FileOptions;

import java.nio.charset.Charset;
import java.nio.file.OpenOption;

public abstract class DefaultSource extends SourceBase {
    static {
        // Loads the shared file option defaults
        OpenOption[] options = FileOptions.defaultOptions;
    }

    public DefaultSource() {
        Charset.defaultCharset();
        Charset.defaultCharset();
        new SourceHandle(this);
    }
}
