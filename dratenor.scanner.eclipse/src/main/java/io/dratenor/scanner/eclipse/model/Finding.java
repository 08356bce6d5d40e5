package io.dratenor.scanner.eclipse.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A single scan finding as returned by the backend. */
public class Finding {
    public Long id;
    public String scanId;
    public String objectName;
    public String findingId;
    public String severity;
    public String lineNumber;
    public String issueTitle;
    public String issueType;
    public String issueDescription;
    public String recommendation;
    public String status;
    public String createdAt;

    /** lineAsInt — the first integer, or 0 for file-level findings. */
    public int lineAsInt() { return lineStart(); }

    /** lineStart — first integer of {@code lineNumber}, 0 for file-level. */
    public int lineStart() {
        return firstInt(lineNumber);
    }

    /**
     * lineEnd — the first integer after the dash of {@code lineNumber} for
     * spanned forms like {@code "120-157"}, else equal to {@code lineStart()}.
     */
    public int lineEnd() {
        if (lineNumber != null) {
            int dash = lineNumber.indexOf('-');
            if (dash >= 0) {
                int end = firstInt(lineNumber.substring(dash + 1));
                if (end > 0) return end;
            }
        }
        return lineStart();
    }

    private static int firstInt(String s) {
        if (s == null) return 0;
        // Only unsigned digits match, so "-5" reads as 5; digit runs beyond int range make
        // parseInt throw.
        Matcher m = Pattern.compile("\\d+").matcher(s);
        // Null or digit-free text gives 0, which marks a file-level finding.
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }
}
