package unnamed;

/** An exception that carries a machine-readable code. */
public final class CodedException extends Exception {
	/**
	 * Compared against fixed strings such as "gone" and "not_running".
	 */
	public final String code;

	public CodedException(String code, String message) {
		super(message);
		this.code = code;
	}
}
