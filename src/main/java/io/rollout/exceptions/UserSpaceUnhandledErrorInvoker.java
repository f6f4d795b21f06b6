/*
 * A contract for routing a sourced exception to a handler installed through setHandler.
 */
package io.rollout.exceptions;

public interface UserSpaceUnhandledErrorInvoker {
  void setHandler(UserSpaceExceptionHandler handler);

  void invoke(ExceptionTrigger source, Throwable exception);
}
