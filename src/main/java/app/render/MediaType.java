/*
 * Declares the two constants AUDIO and VIDEO and no other members.
 */
package app.render;

public enum MediaType {
    AUDIO,
    VIDEO

}
