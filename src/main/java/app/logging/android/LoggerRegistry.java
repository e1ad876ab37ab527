package app.logging.android;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.logging.Logger;
import app.logging.LoggerProvider;

class LoggerRegistry implements LoggerProvider {

    /**
     * Android limits log tags to 23 characters.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private static String truncateName(String tag) {
        int tagLength = tag.length();
        // keep the part after the last '.' if it fits, else the tail of the name
        int truncateAt = tag.lastIndexOf('.');
        // Example: "a.b.VeryLongClassName" keeps "VeryLongClassName" when that part has 23 chars
        // or fewer.
        if (truncateAt != -1 && tagLength - truncateAt - 1 <= MAX_TAG_LENGTH) {
            return tag.substring(truncateAt + 1);
        }
        // Otherwise the tag keeps its last 22 chars after a leading '*', 23 in all.
        return "*" + tag.substring(tagLength - MAX_TAG_LENGTH + 1);
    }

    static String abbreviateTag(String tag) {
        if (tag == null) {
            // a null name gets the tag "null"
            return "null";
        }
        int tagLength = tag.length();
        if (tagLength <= MAX_TAG_LENGTH) {
            return tag;
        }
        // build a tag of the form c*.a*.Name: each package segment is cut to
        // its first char, followed by a '*' when chars were dropped
        StringBuilder sb = new StringBuilder(MAX_TAG_LENGTH + 3);
        int start = 0;
        int nextStart = 0;
        do {
            int nextDotPos = tag.indexOf('.', start);
            if (nextDotPos == -1) { // we no longer have any dots
                break;
            }
            // append the first char in the segment
            sb.append(tag.charAt(start));
            // append a '*' if there is more than one char in the segment
            if ((nextDotPos - start) > 1) {
                sb.append('*');
            }
            // append the next '.'
            sb.append('.');
            // adjust the start
            start = nextDotPos + 1;
            nextStart = sb.length();
            // bail out if the next start causes us to go over the limit
            if (nextStart > MAX_TAG_LENGTH) {
                // The prefix alone is already too long, so the tag falls back to the last name
                // part or the tail.
                return truncateName(tag);
            }
        } while (true);
        // the shortened tag can't be used if there was no segment
        // or the remaining chars don't fit
        int remainingSpace = MAX_TAG_LENGTH - nextStart;
        int remainingLength = tagLength - start;
        if (nextStart == 0 || remainingLength > remainingSpace) {
            return truncateName(tag);
        }
        sb.append(tag, start, tagLength);
        return sb.toString();
    }

    @Override
    public Logger getLogger(final String name) {
        final String abbreviatedName = abbreviateTag(name);
        // Loggers are shared per abbreviated tag, so two long names that shorten alike get one
        // logger.
        Logger logger = loggers.get(abbreviatedName);
        if (logger != null) {
            return logger;
        }
        // another thread may have registered a logger for this tag meanwhile
        logger = new AndroidLogger(abbreviatedName);
        // putIfAbsent makes sure concurrent callers all get the same instance; the first stored
        // one wins.
        final Logger oldLogger = loggers.putIfAbsent(abbreviatedName, logger);
        if (oldLogger != null) {
            return oldLogger;
        } else {
            return logger;
        }
    }
}
