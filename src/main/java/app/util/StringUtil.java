package app.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import common.Checks;
import model.ValueHolder;
import runtime.RuntimeChecks;

// Shared string building, map and argument check helpers.
public abstract class StringUtil {
    /**
     * Output order differs from argument order: baseStr comes first and padding after, so (5, "x")
     * gives "x5". A null baseStr throws NullPointerException from the StringBuilder constructor.
     */
    public static String buildIndent2(long padding, String baseStr) {
        return new StringBuilder(baseStr).append(padding).toString();
    }

    /**
     * Joins in parameter order, so ("a", 1, "b", 2, "c") gives "a1b2c". A null value throws from
     * the StringBuilder constructor.
     */
    public static String buildIndentWithNumbers(String value, int padding, String baseStr, int padding2, String message) {
        return new StringBuilder(value)
                .append(padding)
                .append(baseStr)
                .append(padding2)
                .append(message)
                .toString();
    }

    /**
     * String concatenation turns a null argument into "null" rather than throwing.
     */
    public static String buildIndent(String value, String message) {
        return value + message;
    }

    public static String buildIndentMultipleParams(String path, String name, String format) {
        return path + name + format;
    }

    /**
     * Mutates the caller's builder and returns its whole content, not just the appended part.
     */
    public static String appendIndentToStringBuilder(StringBuilder builder, String value, char message) {
        builder.append(value);
        builder.append(message);
        return builder.toString();
    }

    public static String appendIndentToStringBuilder(StringBuilder builder, String value, String message) {
        builder.append(value);
        builder.append(message);
        return builder.toString();
    }

    /**
     * Returns the builder so callers can keep appending; (3, "p", "s") holds "p3s".
     */
    public static StringBuilder buildPrefixedA(long size, String path, String suffix) {
        return new StringBuilder(path).append(size).append(suffix);
    }

    public static StringBuilder buildPrefixed(String input, String appendValue) {
        return new StringBuilder().append(input).append(appendValue);
    }

    public static HashMap singletonMap(Class<?> className, ValueHolder valueHolder) {
        HashMap hashmap = new HashMap();
        hashmap.put(className, valueHolder);

        return hashmap;
    }

    public static HashMap createList(String entryDir, String file) {
        HashMap hashmap = new HashMap();
        hashmap.put(entryDir, file);

        return hashmap;
    }

    /**
     * Copies first, so later changes to input do not show; the returned map rejects modification.
     */
    public static Map copyOfString(HashMap input) {
        return Collections.unmodifiableMap(new HashMap(input));
    }

    public static void checkValues(int i, int i2, int i3, int i4, int i5) {
        Checks.check(i);
        Checks.check(i2);
        Checks.check(i3);
        Checks.check(i4);
        Checks.check(i5);
    }

    /**
     * A paramBool of zero means the checked argument was null; message is the parameter name used
     * in the error text.
     */
    public static void throwIfNull(int paramBool, String message) {
        if (paramBool == 0) {
            // Must be reached through RuntimeChecks: the scan below assumes one of its frames is
            // on the stack.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String className = RuntimeChecks.class.getName();
            int index = 0;

            // Find the first frame of the checks class, then skip its frames to reach the caller
            while (!stackTrace[index].getClassName().equals(className)) {
                index++;
            }
            while (stackTrace[index].getClassName().equals(className)) {
                index++;
            }

            StackTraceElement element = stackTrace[index];
            String newMessage = "Parameter specified as non-null is null: method " +
                    element.getClassName() + "." + element.getMethodName() + ", parameter " + message;

            NullPointerException exception = new NullPointerException(newMessage);
            RuntimeChecks.sanitizeStackTrace(exception, RuntimeChecks.class.getName());
            throw exception;
        }
    }

    /**
     * A null first throws from the StringBuilder constructor; a null second is appended as "null".
     */
    public static String concatStrings(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatThreeStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Codes 1 to 5 map to state names; any other value gives the string "null", not a null
     * reference.
     */
    public static String describeState(int i) {
        String s;
        switch (i) {
            case 1:
                s = "PENDING_OPEN";
                break;
            case 2:
                s = "OPENING";
                break;
            case 3:
                s = "OPEN";
                break;
            case 4:
                s = "CLOSING";
                break;
            case 5:
                s = "CLOSED";
                break;
            default:
                s = "null";
                break;
        }
        return s;
    }

    /**
     * Same scheme as describeState: 1 to 5 are named, anything else returns the string "null".
     */
    public static String describeLayoutState(int i) {
        String s;
        switch (i) {
            case 1:
                s = "Measuring";
                break;

            case 2:
                s = "LookaheadMeasuring";
                break;

            case 3:
                s = "LayingOut";
                break;

            case 4:
                s = "LookaheadLayingOut";
                break;

            case 5:
                s = "Idle";
                break;

            default:
                s = "null";
        }

        return s;
    }
}
