/*
 * Registers operators on a Roxx Parser for seed merging, hash-based percentage bucketing, flag
 * value lookup, target group evaluation and target group link checks. The constructor only stores
 * the collaborators, so extend must be called before expressions can use these operators. Each
 * handler pops its operands from the evaluation stack and pushes one result back. The
 * repositories, setter and archiver are consulted at evaluation time, so results reflect their
 * state at that moment.
 */
package io.rollout.experiments.roxx;

import io.rollout.context.Context;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.hashing.MD5;
import io.rollout.roxx.EvaluationContext;
import io.rollout.roxx.Parser;

import java.math.BigDecimal;
import java.util.Stack;

public class ExperimentsExtensions {

  private Parser parser;
  private TargetGroupsRepository targetGroupsRepository;
  private TargetGroupLinkArchiver targetGroupLinkArchiver;

  private FeatureFlagsRepository featureFlagsRepository;
  private FeatureFlagsSetter featureFlagsSetter;

  public ExperimentsExtensions(
      Parser parser,
      TargetGroupsRepository targetGroupsRepository,
      TargetGroupLinkArchiver targetGroupLinkArchiver,
      FeatureFlagsRepository featureFlagsRepository,
      FeatureFlagsSetter featureFlagsSetter
  ) {
    this.parser = parser;
    this.targetGroupsRepository = targetGroupsRepository;
    this.targetGroupLinkArchiver = targetGroupLinkArchiver;
    this.featureFlagsRepository = featureFlagsRepository;
    this.featureFlagsSetter = featureFlagsSetter;
  }

  /**
   * Registers the experiment operators on the parser. Each handler pops its operands in argument
   * order, so the first argument comes off the stack first.
   */
  public void extend() {
    this.parser.addOperator("mergeSeed", new Parser.OperatorHandler() {
      @Override
      public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext) {
        String seed1 = (String) stack.pop();
        String seed2 = (String) stack.pop();
        // The seeds join in argument order, so mergeSeed("a", "b") gives "a.b".
        String mergedSeed = String.format("%s.%s", seed1, seed2);

        stack.push(mergedSeed);
      }
    });

    this.parser.addOperator("isInPercentage", new Parser.OperatorHandler() {
      @Override
      public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext) {
        // The percentage must arrive as a BigDecimal and the seed as a String; any other operand
        // type fails with a ClassCastException.
        double percentage = ((BigDecimal) stack.pop()).doubleValue();
        String seed = (String) stack.pop();
        // The mask keeps the low 32 bits as a non-negative value from 0 to 2^32 - 1, so a hash
        // never produces a negative fraction.
        long hash = MD5.hashAsInt(seed) & 0x0FFFFFFFFL;
        // Dividing by 2^32 - 1 maps the hash onto 0 to 1, and only the largest hash gives exactly
        // 1. For example, a hash of 2147483648 gives about 0.5000000001.
        double hashPercentage = hash / (Math.pow(2, 32) - 1.0);
        // Folding exactly 1 down to 0 keeps every bucket in [0, 1). The range operator relies on
        // this, because its exclusive upper bound of 1 still admits the top hash.
        if (hashPercentage == 1) {
          hashPercentage = 0;
        }
        // The bound is inclusive: a percentage of 0.3 accepts buckets up to and including 0.3, and
        // a percentage of 0 still accepts a bucket of exactly 0.
        stack.push(hashPercentage <= percentage);
      }
    });

    this.parser.addOperator("isInPercentageRange", new Parser.OperatorHandler() {
      @Override
      public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext) {
        // The upper bound is popped first, then the lower bound, then the seed.
        double upperPercentage = ((BigDecimal) stack.pop()).doubleValue();
        double lowerPercentage = ((BigDecimal) stack.pop()).doubleValue();
        String seed = (String) stack.pop();
        long hash = MD5.hashAsInt(seed) & 0x0FFFFFFFFL;
        double hashPercentage = hash / (Math.pow(2, 32) - 1.0);
        if (hashPercentage == 1) {
          hashPercentage = 0;
        }
        // The lower bound is inclusive and the upper is exclusive. With 0.2 and 0.5, a bucket of
        // 0.2 matches but 0.5 does not, so adjacent ranges never both claim the same seed.
        stack.push(hashPercentage >= lowerPercentage && hashPercentage < upperPercentage);
      }
    });

    this.parser.addOperator("flagValue", new Parser.OperatorHandler() {
      @Override
      public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext) {
        String flagName = (String) stack.pop();

        // This is the fallback when neither the registered flag nor a covering experiment yields a
        // value, so the operator always pushes a non-null string.
        String result = "false";

        // A registered flag's own value takes precedence. The experiment condition is consulted
        // only when the repository returns null, including for unknown flag names.
        String value = featureFlagsRepository.getValueForFeatureFlagByName(flagName, context, evaluationContext);

        if (value != null) {
          result = value;
        } else {
          value = featureFlagsSetter.getExperimentValue(flagName, context, evaluationContext);
          if (value != null) {
            result = value;
          }
        }

        stack.push(result);
      }
    });

    this.parser.addOperator("isInTargetGroup", new Parser.OperatorHandler() {
      @Override
      public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext) {
        String targetGroupId = (String) stack.pop();

        TargetGroupModel targetGroupModel = targetGroupsRepository.getTargetGroupById(targetGroupId);

        // An unknown target group id evaluates as not matching rather than failing.
        if (targetGroupModel == null) {
          stack.push(false);

          return;
        }

        // The group's stored condition is evaluated by the same parser with the same contexts, and
        // its boolean result is pushed.
        stack.push(parser.evaluateExpression(targetGroupModel.getCondition(), context, evaluationContext).boolValue().booleanValue());
      }
    });

    this.parser.addOperator("isTargetGroupPaired", new Parser.OperatorHandler() {
      @Override
      public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext) {
        String targetGroupLinkId = (String) stack.pop();

        // This only reads the archiver's persisted list; this operator never adds links.
        stack.push(targetGroupLinkArchiver.isTargetGroupLinkPairedWith(targetGroupLinkId));
      }
    });
  }
}
