/*
 * Declares a final subclass of BaseLogEvent that adds no members of its own.
 */
package app.log;

public final class DefaultLogEvent extends BaseLogEvent {}
