// Stands in for the host's scope marker of per-instance beans; one instance runs here.
package jetbrains.charisma.main;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LocalScoped {
}
