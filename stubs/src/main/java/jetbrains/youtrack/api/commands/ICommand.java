// Stands in for one parsed command of the host's command language.
package jetbrains.youtrack.api.commands;

public interface ICommand {
  /** What carries the command out, or null for a word the parser did not understand. */
  Executor getCommandExecutor();

  boolean isError();

  String getText();

  interface Executor {
    String getPresentation();

    void execute();
  }
}
