package io.rollout.roxx;

import io.rollout.internal.LookaheadIterator;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Splits an expression into nodes in text order. The syntax is prefix calls, `op(arg, arg)`,
 * nested to any depth. Operands are double-quoted strings (a backslash before a quote puts the
 * quote in the string; every other character, a backslash included, is kept as written), numbers
 * (BigDecimal), true/false (Boolean), undefined (TokenType.UNDEFINED) and arrays of those
 * literals, `[..]`, which become one operand holding an ArrayList. Commas and parentheses only
 * separate, so they give no nodes.
 * <p>
 * A name followed by "(" becomes an operator node only if it is one of the operator names. An
 * unknown operator, a bare word that is no literal, an unterminated string or an unbalanced
 * parenthesis or bracket ends the list with an Unknown node, which the parser meets first.
 */
public class TokenizedExpression {
    private final String expression;
    /**
     * Must not be null. It is read only while the constructor runs.
     */
    private final Set<String> operatorNames;
    private final List<Node> tokens = new ArrayList<Node>();

    public TokenizedExpression(String expression, Set<String> operatorNames) {
        // A missing expression reads as an empty one, which evaluates to a null value.
        this.expression = expression != null ? expression : "";
        this.operatorNames = operatorNames;
        // Tokenizing happens once, here, so the list is complete when the constructor returns.
        tokenize();
    }

    public List<Node> getTokens() {
        return tokens;
    }

    private void tokenize() {
        // Each open parenthesis or bracket is pushed, so a closing one must match the latest open
        // group: "op([1)" fails at the ")".
        Deque<TokenType> openGroups = new ArrayDeque<TokenType>();
        // The one array being read, or null. Arrays never nest.
        ArrayList<Object> array = null;
        // The kind of the last accepted lexeme, used to check that "(" directly follows an
        // operator name.
        TokenType previous = null;

        Scanner scanner = new Scanner(expression);
        while (scanner.hasNext()) {
            Lexeme lexeme = scanner.next();
            switch (lexeme.type) {
                case OPERATOR:
                    // Only literals may appear inside an array. An operator there, or any name
                    // that is not registered, stops tokenizing.
                    if (array != null || !operatorNames.contains(lexeme.text)) {
                        fail(lexeme.text);
                        return;
                    }
                    tokens.add(new Node(Node.Type.Rator, lexeme.text));
                    break;
                case OPEN_PAREN:
                    // A parenthesis opens the arguments of an operator and nothing else.
                    if (previous != TokenType.OPERATOR) {
                        fail(lexeme.text);
                        return;
                    }
                    openGroups.push(TokenType.OPEN_PAREN);
                    break;
                case CLOSE_PAREN:
                    if (openGroups.isEmpty() || openGroups.pop() != TokenType.OPEN_PAREN) {
                        fail(lexeme.text);
                        return;
                    }
                    break;
                case OPEN_BRACKET:
                    // A second "[" before "]" fails, so "[[1]]" is rejected.
                    if (array != null) {
                        fail(lexeme.text);
                        return;
                    }
                    array = new ArrayList<Object>();
                    openGroups.push(TokenType.OPEN_BRACKET);
                    break;
                case CLOSE_BRACKET:
                    if (array == null) {
                        fail(lexeme.text);
                        return;
                    }
                    // While an array is open, only literals and commas get past the cases above,
                    // so the group on top here is its bracket.
                    openGroups.pop();
                    tokens.add(new Node(Node.Type.Rand, array));
                    array = null;
                    break;
                case LITERAL:
                    if (array != null) {
                        array.add(lexeme.value);
                    } else {
                        tokens.add(new Node(Node.Type.Rand, lexeme.value));
                    }
                    break;
                case COMMA:
                    // Commas are not checked, so "op(1 2)" and "op(1,,2)" give the same nodes as
                    // "op(1, 2)".
                    break;
                // Bare words and unterminated strings (UNKNOWN lexemes) end tokenizing here.
                default:
                    fail(lexeme.text);
                    return;
            }
            // Set only for accepted lexemes, since every failure returns before this line.
            previous = lexeme.type;
        }

        // An unclosed group fails with the whole expression as its text. For example, "op(1" gives
        // a Rator, a Rand, then Unknown "op(1".
        if (!openGroups.isEmpty()) {
            fail(expression);
        }
    }

    private void fail(String text) {
        tokens.add(new Node(Node.Type.Unknown, text));
    }

    /**
     * One lexical token: its kind, its text and, for a literal, its value.
     */
    private static final class Lexeme {
        private final TokenType type;
        private final String text;
        private final Object value;

        private Lexeme(TokenType type, String text, Object value) {
            this.type = type;
            this.text = text;
            this.value = value;
        }
    }

    /**
     * Reads lexemes from the expression text, skipping whitespace outside strings.
     */
    private static final class Scanner extends LookaheadIterator<Lexeme> {
        private final String text;
        /**
         * The index of the next unread character; each lexeme read leaves it just past that
         * lexeme.
         */
        private int position;

        private Scanner(String text) {
            this.text = text;
        }

        @Override
        protected Lexeme computeNext() {
            position = skipWhitespace(position);
            if (position >= text.length()) {
                state = State.DONE;
                return null;
            }

            char c = text.charAt(position);
            switch (c) {
                case '(':
                    return punctuation(TokenType.OPEN_PAREN);
                case ')':
                    return punctuation(TokenType.CLOSE_PAREN);
                case '[':
                    return punctuation(TokenType.OPEN_BRACKET);
                case ']':
                    return punctuation(TokenType.CLOSE_BRACKET);
                case ',':
                    return punctuation(TokenType.COMMA);
                case '"':
                    return readString();
                default:
                    return readWord();
            }
        }

        private Lexeme punctuation(TokenType type) {
            position++;
            // Example: "(" at index 3 moves position to 4 and takes the text from 3 to 4.
            return new Lexeme(type, text.substring(position - 1, position), null);
        }

        private Lexeme readString() {
            // Symbols.RoxxEmptyString is matched before the general string rules and always gives
            // the empty string.
            if (text.startsWith(Symbols.RoxxEmptyString, position)) {
                position += Symbols.RoxxEmptyString.length();
                return new Lexeme(TokenType.LITERAL, Symbols.RoxxEmptyString, "");
            }

            int start = position;
            StringBuilder value = new StringBuilder();
            // Skips the opening quote.
            position++;
            while (position < text.length()) {
                char c = text.charAt(position);
                if (c == '"') {
                    position++;
                    // The lexeme text keeps the quotes and backslashes as written; the value has
                    // escaped quotes resolved.
                    return new Lexeme(TokenType.LITERAL, text.substring(start, position), value.toString());
                }
                // A backslash as the last character is kept as an ordinary character, and the
                // string then ends unterminated.
                if (c == '\\' && position + 1 < text.length()) {
                    // The escaped character never ends the string; only an escaped quote drops
                    // its backslash.
                    char escaped = text.charAt(position + 1);
                    if (escaped != '"') {
                        // A backslash followed by n stays as two characters, not a newline.
                        value.append(c);
                    }
                    value.append(escaped);
                    position += 2;
                    continue;
                }
                value.append(c);
                position++;
            }
            // With no closing quote, the rest of the text from the opening quote becomes an
            // UNKNOWN lexeme.
            return new Lexeme(TokenType.UNKNOWN, text.substring(start), null);
        }

        private Lexeme readWord() {
            int start = position;
            // The first character is no delimiter, because computeNext handles those, so the word
            // is never empty.
            while (position < text.length() && !isDelimiter(text.charAt(position))) {
                position++;
            }
            String word = text.substring(start, position);

            // Whitespace may separate a name from "(", so "op (1)" still reads op as an operator.
            // position stays before that whitespace.
            int next = skipWhitespace(position);
            // Checked before the literals, so "true(" reads true as an operator name, not as a
            // boolean.
            if (next < text.length() && text.charAt(next) == '(') {
                return new Lexeme(TokenType.OPERATOR, word, null);
            }
            if (word.equals(Symbols.RoxxTrue)) {
                return new Lexeme(TokenType.LITERAL, word, Boolean.TRUE);
            }
            if (word.equals(Symbols.RoxxFalse)) {
                return new Lexeme(TokenType.LITERAL, word, Boolean.FALSE);
            }
            if (word.equals(Symbols.RoxxUndefined)) {
                return new Lexeme(TokenType.LITERAL, word, TokenType.UNDEFINED);
            }
            try {
                // BigDecimal accepts forms such as "-0.5", "+2" and "1e3", and keeps the scale as
                // written: "0.10" keeps two decimal places.
                return new Lexeme(TokenType.LITERAL, word, new BigDecimal(word));
            } catch (NumberFormatException e) {
                return new Lexeme(TokenType.UNKNOWN, word, null);
            }
        }

        private int skipWhitespace(int from) {
            // Character.isWhitespace is false for a no-break space, so that character becomes part
            // of a word.
            while (from < text.length() && Character.isWhitespace(text.charAt(from))) {
                from++;
            }
            return from;
        }

        private static boolean isDelimiter(char c) {
            // "." and "-" are not delimiters, so "a.b" and "-1" are each one word.
            return Character.isWhitespace(c) || c == '"' || c == '(' || c == ')' || c == '[' || c == ']'
                    || c == ',';
        }
    }
}
