// Stands in for the host's bean lookup: answers from the Spring context the start built.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public class ServiceLocator {
  private static volatile ApplicationContext context;

  public static void setContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static ApplicationContext getContext() {
    return context;
  }

  public static Object getBean(String name) {
    return context.getBean(name);
  }
}
