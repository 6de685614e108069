// Stands in for the host's Hub client; it answers from the host's own users.
package jetbrains.youtrack.api.ring;

import jetbrains.jetpass.client.accounts.UserClient;

public class RingAPI {
  public RingAPI getRingClient() {
    return this;
  }

  public UserClient getUserClient() {
    return new UserClient();
  }
}
