// Stands in for the host's command language with the plain forms the jobs need: "tag NAME" and
// "relates to ID" (values may be double-quoted); any other word is a command with an error.
package jetbrains.youtrack.api.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Understands only "tag NAME" and "relates to ID" with an existing issue ID, unlike the host's
 * full command language; every other word becomes its own command with no executor, counted as an
 * error, and execute runs only the commands that parsed, ignoring silent.
 */
public class CommandService {
  private static final Pattern WORD = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|(\\S+)");

  public ICommandList parse(String text, Entity issue) {
    List<String> words = new ArrayList<>();
    Matcher matcher = WORD.matcher(text);
    while (matcher.find()) {
      words.add(matcher.group(1) != null ? matcher.group(1).replace("\\\"", "\"") : matcher.group(2));
    }
    List<ICommand> commands = new ArrayList<>();
    for (int i = 0; i < words.size(); i++) {
      String word = words.get(i);
      if (word.equals("tag") && i + 1 < words.size()) {
        String tag = words.get(++i);
        commands.add(command("tag " + tag, () -> IssueTagImpl.addTag(issue, currentUser(), tag)));
      } else if (word.equals("relates") && i + 2 < words.size() && words.get(i + 1).equals("to") && IssueImpl.fromId(words.get(i + 2)) != null) {
        Entity other = IssueImpl.fromId(words.get(i += 2));
        commands.add(command("relates to " + words.get(i), () -> {
          issue.addLink("relatesTo", other);
          other.addLink("relatesTo", issue);
        }));
      } else {
        commands.add(command(word, null));
      }
    }
    return new ICommandList() {
      public String getText() {
        return text;
      }

      public Iterable<ICommand> getCommands() {
        return commands;
      }

      public boolean hasErrors() {
        return commands.stream().anyMatch(ICommand::isError);
      }

      public void execute(boolean silent) {
        commands.stream().filter(c -> !c.isError()).forEach(c -> c.getCommandExecutor().execute());
      }
    };
  }

  private static Entity currentUser() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  private static ICommand command(String text, Runnable action) {
    ICommand.Executor executor = action == null ? null : new ICommand.Executor() {
      public String getPresentation() {
        return text;
      }

      public void execute() {
        action.run();
      }
    };
    return new ICommand() {
      public Executor getCommandExecutor() {
        return executor;
      }

      public boolean isError() {
        return executor == null;
      }

      public String getText() {
        return text;
      }
    };
  }
}
