// Working replacement for the maker's library: the receiver of an EDB session's diagnostics.
package jp.ac.tokushima_u.edb;

public interface EdbTrace {
  void edbTracePrint(CharSequence s);
  void edbTraceWarningPrint(CharSequence s);
  void edbTraceAlertPrint(CharSequence s);
  void edbAbnormallyDisconnected(CharSequence s);
}
