// Stands in for the host's password generator.
package jetbrains.youtrack.core.user;

import java.security.SecureRandom;

public class PasswordGenerator {
  private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  public static String generate() {
    StringBuilder password = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      password.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
    }
    return password.toString();
  }
}
