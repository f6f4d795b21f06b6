/*
 * Forwards reported exceptions to a handler that can be set, and logs them when no handler is set.
 * An Exception thrown by the handler is caught and logged, so it does not escape invoke.
 */
package io.rollout.exceptions;

import io.rollout.logging.Logging;

import java.text.MessageFormat;

public class UserSpaceUnhandledErrorInvokerImpl implements UserSpaceUnhandledErrorInvoker {
  private UserSpaceExceptionHandler handler;

  @Override
  public void setHandler(UserSpaceExceptionHandler handler) {
    this.handler = handler;
  }

  @Override
  public void invoke(ExceptionTrigger source, Throwable exception) {
    if (handler == null) {
      Logging.getLogger().error("User space exception occurred, no fallback handler was set, exception ignored", exception);

      return;
    }

    try {
      handler.handleUserSpaceException(source, exception);
    } catch (Exception e) {
      // The log keeps both failures: the original exception as text in the message, and the
      // handler's own exception as the logged throwable.
      Logging.getLogger().error(MessageFormat.format("User space exception handler itself threw an exception. Original exception: {0}", exception.toString()), e);
    }
  }
}
