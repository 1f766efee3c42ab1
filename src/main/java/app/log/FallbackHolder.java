/*
 * Declares a final subclass of AppLocalesState that adds no fields or methods.
 */
package app.log;

public final class FallbackHolder extends AppLocalesState {
}
