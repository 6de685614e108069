// Stands in for the host's closure types.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }
}
