/*
 * An empty class with no fields or methods.
 */
package app.chat;

public final class PlaceholderHolder {
}
