package cell411.model;

/** Mandatory short headline for alert-style sends. */
public final class AlertHeadline {
    private AlertHeadline() {
    }

    /** Trimmed; non-empty; at most 80 characters; a single line without control characters. */
    public static String require(String raw) {
        // A null input is treated as empty, so it fails the same length check as a blank headline.
        String s = raw == null ? "" : raw.trim();
        // The length is measured after trimming, in UTF-16 chars, so 80 surrounding spaces plus
        // "Hi" pass as "Hi".
        if (s.isEmpty() || s.length() > 80) {
            throw new IllegalArgumentException(
                    "Enter a headline of 1\u201380 characters.");
        }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // U+2028 and U+2029 are not ISO control characters but still start a new line, so they
            // are rejected separately.
            if (Character.isISOControl(ch) || ch == '\u2028' || ch == '\u2029') {
                throw new IllegalArgumentException(
                        "Headline must be one line without control characters.");
            }
        }
        return s;
    }
}
