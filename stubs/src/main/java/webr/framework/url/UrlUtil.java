// Stands in for the host's URL builder: /controller[/action]?name=value&..., absolute on request.
package webr.framework.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.controller.CentralManager;

public class UrlUtil {
  public static String getActionUrl(String controller, String action, boolean absolute, boolean encode, QueryParameter[] parameters) {
    StringBuilder url = new StringBuilder(absolute ? ((CentralManager) ServiceLocator.getBean("centralManager")).getBaseUrl() : "");
    url.append('/').append(controller).append(action == null ? "" : "/" + action);
    for (int i = 0; i < parameters.length; i++) {
      String value = parameters[i].value;
      url.append(i == 0 ? '?' : '&').append(parameters[i].name).append('=').append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
    }
    return url.toString();
  }
}
