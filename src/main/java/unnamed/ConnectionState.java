/*
 * Seven connection states; ModelCatalog.parseState maps null or unknown text to OFF.
 */
package unnamed;

public enum ConnectionState {
    OFF,
    UNPAIRED,
    NO_PORT,
    READY,
    CONNECTED,
    REFUSED,
    FAILED;

    public static final ModelCatalog sentinel = new ModelCatalog(5);
}
