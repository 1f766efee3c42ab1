/*
 * Holds two shared constants: LOW built from argument 1 and HIGH from argument 2.
 */
package app.sessionutil;

import app.calendar.ResamplerHelper;

public interface Priorities {
    public static final ResamplerHelper LOW = new ResamplerHelper(1);
    public static final ResamplerHelper HIGH = new ResamplerHelper(2);
}
