/*
 * Fills positional "{}" placeholders in a log message and picks out a trailing throwable.
 */
package app.logging.support;

public class LogMessageFactory {

    /**
     * Puts the arguments in place of the "{}" in order; a last argument left over that is a
     * Throwable becomes the message's throwable.
     */
    public static LogMessage format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int start = 0;
        int at;
        // The loop stops when either the arguments or the placeholders run out. "a {} b {}" with
        // (1, ex) gives "a 1 b " followed by ex's text. Extra "{}" stay as literal text, and a
        // null argument prints as "null".
        while (used < args.length && (at = message.indexOf("{}", start)) != -1) {
            sb.append(message, start, at).append(args[used++]);
            start = at + 2;
        }
        sb.append(message.substring(start));
        // Only an argument that no placeholder used can become the throwable. "x {}" with (1, ex)
        // prints 1 and keeps ex as the throwable. In the previous example ex was already printed,
        // so the throwable stays null.
        Object last = args.length > used ? args[args.length - 1] : null;
        return new LogMessage(sb.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
