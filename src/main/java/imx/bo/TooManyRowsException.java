package imx.bo;

import java.sql.SQLException;

/** Thrown when more than one row found for an exact match. */
public class TooManyRowsException extends SQLException {
	/** Creates an instance. */
	public TooManyRowsException() {
	}

	/** Creates an instance. */
	public TooManyRowsException(String msg) {
		// The message becomes the SQLException message. No SQLState or vendor code is set.
		super(msg);
	}
}
