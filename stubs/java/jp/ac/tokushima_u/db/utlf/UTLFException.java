// Working replacement for the maker's library: the checked error of UTLF records and ids.
package jp.ac.tokushima_u.db.utlf;

public class UTLFException extends Exception {
  public UTLFException(String message) { super(message); }
  public UTLFException(String message, Throwable cause) { super(message, cause); }
}
