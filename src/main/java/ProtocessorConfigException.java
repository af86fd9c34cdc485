/**
 * Checked exception the configurator throws for aborted dialogs and file failures, optionally
 * wrapping a cause.
 */
public class ProtocessorConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocessorConfigException() {
		super();
	}

	public ProtocessorConfigException(String s) {
		super(s);
	}

	public ProtocessorConfigException(String s, Throwable cause) {
		super(s, cause);
	}
}
