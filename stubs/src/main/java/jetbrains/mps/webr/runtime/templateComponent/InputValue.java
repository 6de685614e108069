// Stands in for the host's input value: the value an input shows until the request posts another.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.entitystore.Entity;

public class InputValue {
  final Object value;
  final String className;

  public InputValue(Entity value) {
    this.value = value;
    this.className = Entity.class.getName();
  }
}
