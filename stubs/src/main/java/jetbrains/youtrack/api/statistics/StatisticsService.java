// Stands in for the host's usage statistics: a count per feature, kept in memory.
package jetbrains.youtrack.api.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsService {
  private final Map<String, Integer> counts = new ConcurrentHashMap<>();

  public void incForInstance(StatisticsFeatureDescription feature) {
    incForInstance(feature, 1);
  }

  public void incForInstance(StatisticsFeatureDescription feature, int count) {
    counts.merge(feature.getName(), count, Integer::sum);
  }

  public int getCount(String feature) {
    return counts.getOrDefault(feature, 0);
  }
}
