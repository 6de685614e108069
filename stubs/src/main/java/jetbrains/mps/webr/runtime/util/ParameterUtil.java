// Stands in for the host's request parameter access: the parameters of the current request.
package jetbrains.mps.webr.runtime.util;

import webr.framework.controller.BaseApplication;

public class ParameterUtil {
  public static String getParameterString(String name) {
    return BaseApplication.getRequest().getParameter(name);
  }

  public static String getParameterString(String name, String defaultValue) {
    String value = getParameterString(name);
    return value != null ? value : defaultValue;
  }

  public static String getParameterStringWithPost(String name, boolean unused) {
    return getParameterString(name);
  }

  /** The request parameter an input of this name posts its value under: the name itself. */
  public static String getParameterStringWithPostDirect(String name) {
    return name;
  }
}
