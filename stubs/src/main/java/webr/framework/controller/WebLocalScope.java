// Stands in for the host's web-local scope: the container of the one web application, whose
// servlet context answers init parameters from system properties "standin.servlet.<name>"; the
// instance's "domain" is "localhost" unless set.
package webr.framework.controller;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

public class WebLocalScope {
  public static final String MDC_SERVLET_CONTEXT_KEY = "servletContext";
  private static final Container CONTAINER = new Container();

  public static Container getContainer() {
    return CONTAINER;
  }

  public static class Container {
    private final ServletContext context = (ServletContext) Proxy.newProxyInstance(WebLocalScope.class.getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getInitParameter": return System.getProperty("standin.servlet." + args[0], "domain".equals(args[0]) ? "localhost" : null);
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
        case "toString": return "ServletContext@" + Integer.toHexString(System.identityHashCode(proxy));
        default: throw new UnsupportedOperationException(method.getName());
      }
    });

    public ServletContext getContext() {
      return context;
    }
  }
}
