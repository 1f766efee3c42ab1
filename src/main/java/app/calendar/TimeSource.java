/*
 * Declares one method that returns the current time in milliseconds.
 */
package app.calendar;

public interface TimeSource {
    long nowMillis();
}
