// Stands in for the host's SSL key store; without key material it answers the JVM's default context.
package jetbrains.youtrack.core.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;

public class SSLContextFactory {
  public SSLContext createContext(Entity sslKey) {
    try {
      return SSLContext.getDefault();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
