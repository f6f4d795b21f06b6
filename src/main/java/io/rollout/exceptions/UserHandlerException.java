/*
 * An unchecked exception that wraps a thrown cause together with the ExceptionTrigger recording
 * where it arose. The source is fixed at construction.
 */
package io.rollout.exceptions;

public class UserHandlerException extends RuntimeException {
  private final ExceptionTrigger source;

  public UserHandlerException(ExceptionTrigger source, Throwable cause) {
    super(cause);

    this.source = source;
  }

  public ExceptionTrigger getSource() {
    return source;
  }
}
