// Stands in for the host's command responses: what an event request sends back to the page.
package jetbrains.mps.webr.runtime.requestProcessor;

public class ResponseFactory {
  private static final ResponseFactory JS = new ResponseFactory();

  public static ResponseFactory getJsResponseFactory() {
    return JS;
  }

  public Response getEvalResponse(String script) {
    return new Response(null, script);
  }

  /** HTML that replaces the element with the target id, or, without a target, a script to evaluate. */
  public static class Response {
    public final String targetId;
    public final String content;

    public Response(String targetId, String content) {
      this.targetId = targetId;
      this.content = content;
    }
  }
}
