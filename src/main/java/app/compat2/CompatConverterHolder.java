/*
 * Holds one CompatConverter, built at class initialization from the WebView factory's converter.
 */
package app.compat2;

public abstract class CompatConverterHolder {
    public static final CompatConverter compatConverter = new CompatConverter(WebViewFactoryHolder.factory.getWebkitToCompatConverter(), 7);
}
