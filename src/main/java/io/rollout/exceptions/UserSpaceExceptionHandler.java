/*
 * A callback that receives an exception along with the ExceptionTrigger identifying its source.
 */
package io.rollout.exceptions;

public interface UserSpaceExceptionHandler {
  void handleUserSpaceException(ExceptionTrigger source, Throwable exception);
}
