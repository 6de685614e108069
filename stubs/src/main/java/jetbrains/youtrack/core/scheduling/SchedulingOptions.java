// Stands in for the host's cron limits, in seconds; both can be set by system properties.
package jetbrains.youtrack.core.scheduling;

import jetbrains.charisma.main.ConfigurationUtil;

public class SchedulingOptions {
  /** The shortest time between two runs of a job on a hosted instance. */
  public static int getMinIntervalBetweenCronJobsForHostedYouTrack() {
    return Integer.getInteger("standin.hostedMinCronInterval", 300);
  }

  /** Outside hosted mode every run is allowed. */
  public static boolean isNextCronJobAllowed(Long lastStart, int minIntervalSeconds) {
    return !ConfigurationUtil.isYoutrackHosted() || lastStart == null || System.currentTimeMillis() - lastStart >= minIntervalSeconds * 1000L;
  }

  /** A run that started longer ago than the longest allowed run should stop. */
  public static boolean isCronJobTooLong(Long lastStart) {
    return lastStart != null && System.currentTimeMillis() - lastStart > Integer.getInteger("standin.maxCronJobSeconds", 3600) * 1000L;
  }
}
