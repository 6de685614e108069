// Stands in for the host's web application: one browser window that opens page URLs and fires the
// events of the page it shows. The request of the call in progress is kept for its thread.
package webr.framework.controller;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.textBuilder.TBuilderContext;

public class BaseApplication {
  private static final ThreadLocal<Call> CURRENT = new ThreadLocal<>();
  private final String windowId = UUID.randomUUID().toString();
  private final Map<String, TemplateEventHandler> handlers = new HashMap<>();
  private String pageUrl;

  private static class Call {
    final BaseApplication window;
    final HttpServletRequest request;
    final List<ResponseFactory.Response> responses = new ArrayList<>();

    Call(BaseApplication window, HttpServletRequest request) {
      this.window = window;
      this.request = request;
    }
  }

  public static HttpServletRequest getRequest() {
    return CURRENT.get().request;
  }

  public static void addEventHandler(TemplateEventHandler handler) {
    CURRENT.get().window.handlers.put(handler.getEventPath(), handler);
  }

  public static void addCommandResponse(ResponseFactory.Response response) {
    CURRENT.get().responses.add(response);
  }

  /**
   * Serves a page URL such as "/MailboxSeenMessages?mailbox=3&targetPage=25": asks the page's
   * controller for the action, and renders the component the action creates from the request.
   * Returns the HTML, or "" when the action gives no component.
   */
  public String open(String url) {
    String path = url.split("\\?", 2)[0];
    String page = path.substring(path.lastIndexOf('/') + 1);
    RootTemplateController controller = ServiceLocator.getContext().getBeansOfType(RootTemplateController.class).values().stream()
        .filter(c -> c.getTemplateName().equals(page)).findFirst().orElseThrow(() -> new IllegalArgumentException("No page " + page));
    TemplateActionController action = (TemplateActionController) controller.createAction(null, windowId);
    Map<String, String> parameters = new LinkedHashMap<>();
    if (url.contains("?")) {
      for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
        String[] nameValue = pair.split("=", 2);
        parameters.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
    }
    pageUrl = url;
    handlers.clear();
    return call(url, parameters, action.isTransactional(), () -> {
      TBuilderContext builderContext = new TBuilderContext();
      TemplateComponent component = action.createTemplateComponent(builderContext);
      if (component == null) {
        return "";
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
      return builderContext.toString();
    });
  }

  /**
   * Fires the event at its path (the component's path and the event name, as the page's cn
   * attributes show them) with the request parameters, in a transaction. Returns the content of
   * the command responses, in order.
   */
  public String fire(String eventPath, Map<String, String> parameters) {
    return call(pageUrl, parameters, true, () -> {
      TemplateEventHandler handler = handlers.get(eventPath);
      if (handler == null) {
        throw new IllegalArgumentException("No handler for " + eventPath);
      }
      handler.handle();
      return CURRENT.get().responses.stream().map(response -> response.content).collect(Collectors.joining("\n"));
    });
  }

  private String call(String url, Map<String, String> parameters, boolean transactional, Supplier<String> body) {
    String[] parts = url.split("\\?", 2);
    String requestUrl = (parts[0].startsWith("/") ? ((CentralManager) ServiceLocator.getBean("centralManager")).getBaseUrl() : "") + parts[0];
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(BaseApplication.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getParameter": return parameters.get(args[0]);
        case "getRequestURL": return new StringBuffer(requestUrl);
        case "getQueryString": return parts.length > 1 ? parts[1] : null;
        default: throw new UnsupportedOperationException(method.getName());
      }
    });
    CURRENT.set(new Call(this, request));
    try {
      return transactional ? DnqUtils.getTransientStore().transactional(session -> body.get()) : body.get();
    } finally {
      CURRENT.remove();
    }
  }
}
