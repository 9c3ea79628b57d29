/*
 * Holds one static method that takes no arguments and does nothing.
 */
package app.share;

public abstract class Placeholder {
    public static void doNothing() {

    }
}
