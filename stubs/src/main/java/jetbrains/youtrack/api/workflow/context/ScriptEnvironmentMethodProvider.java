// Stands in for the host's provider of static methods that workflow scripts may call.
package jetbrains.youtrack.api.workflow.context;

import java.util.Map;

public interface ScriptEnvironmentMethodProvider {
  Map<Class<?>, String[]> getMethodsToPopulate();
}
