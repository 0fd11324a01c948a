/*
 * An SQLException subtype with no added state, so callers can catch it separately.
 */
package imx.bo;

import java.sql.SQLException;

public class NoDataFoundException extends SQLException {

  public NoDataFoundException() {
    super();
  }

  public NoDataFoundException(String s) {
    super(s);
  }
}
