// Stands in for the host's validation error of one entity.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UserConstraintValidationException extends RuntimeException {
  public UserConstraintValidationException(String message) {
    super(message);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message);
  }
}
