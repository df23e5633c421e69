/*
 * Four states; this enum attaches no behaviour or values to them.
 */
package unnamed;

public enum Phase {

    DONE,

    WAIT,

    NOW,

    YOU
}
