/*
 * Exposes UnregisteredUserNotificationUtils.sendMailExported to the workflow script environment.
 * It does this by mapping that class to the names of the methods to populate.
 */
package jetbrains.youtrack.mailbox.sendMail;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.workflow.context.ScriptEnvironmentMethodProvider;

public class ScriptEnvironmentNotificationMethodProvider implements ScriptEnvironmentMethodProvider {
  public Map<Class<?>, String[]> getMethodsToPopulate() {
    // The false access-order flag gives insertion order, so the entries come back in the order
    // they were put.
    Map<Class<?>, String[]> result = MapSequence.fromMap(new LinkedHashMap<Class<?>, String[]>(16, 0.75f, false));
    MapSequence.fromMap(result).put(UnregisteredUserNotificationUtils.class, new String[]{"sendMailExported"});
    return result;
  }
}
