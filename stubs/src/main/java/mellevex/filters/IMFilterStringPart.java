// Stand-in for the archive platform's filter strings (mellevex.filters.IMFilterStringPart): a filter
// is "=value" (the column equals value) or "==value" (equals it with case).
package mellevex.filters;

public class IMFilterStringPart {
    public static String mkExactMatchingFilter(String value, boolean caseSensitive) {
        return (caseSensitive ? "==" : "=") + value;
    }
}
