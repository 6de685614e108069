// Stands in for the host's date comparison kinds.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  EQ, LT, LE
}
