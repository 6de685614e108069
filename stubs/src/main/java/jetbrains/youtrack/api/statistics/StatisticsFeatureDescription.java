// Stands in for the host's statistics feature: a counter named after its bean.
package jetbrains.youtrack.api.statistics;

import org.springframework.beans.factory.BeanNameAware;

public class StatisticsFeatureDescription implements BeanNameAware {
  private String name;

  public void setBeanName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
