/*
 * Marker subclass of ScreenshotTask that adds no members of its own.
 */
package app.extractor;

public final class BitmapScreenshotTask extends ScreenshotTask {


}
