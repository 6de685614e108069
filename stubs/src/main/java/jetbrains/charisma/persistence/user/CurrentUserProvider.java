// Stands in for the host's current user: the principal of this thread and its profile.
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CurrentUserProvider {
  public Entity get() {
    return ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal();
  }

  public UserProfileService.GeneralProfile getGeneralProfile() {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(get());
  }
}
