// Stands in for the host's cron check, with Spring's cron parser.
package jetbrains.charisma.persistent;

import org.springframework.scheduling.support.CronExpression;

public class CronValidator {
  /** Throws IllegalArgumentException for an expression the scheduler cannot run. */
  public void assertValidCronExpression(String expression) {
    CronExpression.parse(expression.trim());
  }
}
