package io.rollout.roxx;

import java.util.Stack;

/**
 * The value stack of one evaluation.
 */
public class CoreStack extends Stack<Object> {
}
