package io.rollout.roxx;

import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.models.TargetGroupModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ExpressionLanguageTest {

    /**
     * One row per tokenizer or operator rule. An expected true/false is a Boolean, an empty one is
     * null (malformed or unknown input), anything else a String.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            and(true, not(false))                         | true
            ifThen(eq("a, b", "a, b"), "yes", "no")      | yes
            "a\\"b"                                       | a"b
            inArray("b", ["a", "b"])                      | true
            lt(1, 2.5)                                    | true
            numeq("1.50", 1.5)                            | true
            concat("a", "b")                              | ab
            semverGt("1.10.0", "1.9.2")                   | true
            semverLt("1.0.0-alpha", "1.0.0-rc")           | true
            semverGte("1.0.0-rc", "1.0.0-alpha")          | true
            semverLte("1.0.0-rc", "1.0.0-alpha")          | false
            match("abc", "B", "i")                        | true
            md5("x")                                      | 9dd4e461268c8034f5c8564e155c67a6
            b64d("aGk=")                                  | hi
            isUndefined(undefined)                        | true
            eq(undefined, false)                          | true
            foo(1)                                        |
            bogus                                         |
            and(true, not(false)                          |
            eq("a", "b"))                                 |
            "open                                         |
            """)
    void evaluatesExpressions(String expression, String expected) {
        Object want = "true".equals(expected) || "false".equals(expected) ? Boolean.valueOf(expected) : expected;
        assertEquals(want, new ParserImpl().evaluateExpression(expression).getValue());
    }

    @Test
    void percentageAndTargetGroupOperators() {
        ParserImpl parser = new ParserImpl();
        TargetGroupsRepository repo = new TargetGroupsRepository();
        repo.setTargetGroups(List.of(new TargetGroupModel("tg1", "eq(\"a\", \"a\")")));
        new ExperimentsExtensions(parser, repo, null, null, null).extend();

        assertEquals(true, eval(parser, "isInTargetGroup(\"tg1\")"));
        assertEquals(false, eval(parser, "isInTargetGroup(\"nope\")"));

        // The percentage is the first argument; "seed" hashes to a fraction above 0.
        assertEquals(true, eval(parser, "isInPercentage(1, \"seed\")"));
        assertEquals(false, eval(parser, "isInPercentage(0, \"seed\")"));

        // isInPercentageRange(upper, lower, seed) is [lower, upper): a seed falls in exactly one half,
        // the same half isInPercentage(0.5, seed) puts it in.
        Object lower = eval(parser, "isInPercentageRange(0.5, 0, \"seed\")");
        Object upper = eval(parser, "isInPercentageRange(1, 0.5, \"seed\")");
        assertNotEquals(lower, upper);
        assertEquals(eval(parser, "isInPercentage(0.5, \"seed\")"), lower);
    }

    private static Object eval(Parser parser, String expression) {
        return parser.evaluateExpression(expression).getValue();
    }
}
