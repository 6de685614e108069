// Stands in for a parsed command line of the host's command language.
package jetbrains.youtrack.api.commands;

public interface ICommandList {
  String getText();

  Iterable<ICommand> getCommands();

  boolean hasErrors();

  /** Applies every command that parsed. */
  void execute(boolean silent);
}
