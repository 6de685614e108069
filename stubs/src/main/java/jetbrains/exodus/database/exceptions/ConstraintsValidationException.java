// Stands in for the host's flush failure that carries the validation errors.
package jetbrains.exodus.database.exceptions;

public class ConstraintsValidationException extends RuntimeException {
  public ConstraintsValidationException(UserConstraintValidationException cause) {
    super(cause.getMessage(), cause);
  }
}
