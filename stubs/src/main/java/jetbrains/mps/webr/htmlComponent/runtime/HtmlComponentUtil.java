// Stands in for the host's HTML helpers: writes the current component's plain template parameters
// as attributes, so the client can ask for the component again with them.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
    for (Map.Entry<String, Object> parameter : builderContext.getCurrentTemplateComponent().getTemplateParameters().entrySet()) {
      Object value = parameter.getValue();
      if (value instanceof Entity || value instanceof Number || value instanceof String || value instanceof Boolean) {
        builderContext.append(" tp-" + parameter.getKey() + "=\"" + HtmlStringUtil.html(TypeConverterUtil.toString(value)) + "\"");
      }
    }
  }
}
