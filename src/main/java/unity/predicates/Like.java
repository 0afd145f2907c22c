package unity.predicates;

import java.util.regex.Pattern;

/**
 *  value LIKE pattern: in the pattern % matches any run of characters and _
 *  any one character; the rest must match exactly (case counts). Unknown
 *  (null) when either is null.
 */
public class Like extends Predicate {
    private String lastPattern;
    private Pattern regex;

    public Boolean evaluate(Object value, Object pattern) {
        if (value == null || pattern == null)
            return null;
        // The regex is rebuilt only when the pattern changes, so a constant pattern is compiled
        // once.
        if (!pattern.toString().equals(lastPattern)) {
            lastPattern = pattern.toString();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lastPattern.length(); i++) {
                char c = lastPattern.charAt(i);
                if (c == '%')
                    sb.append(".*");
                else if (c == '_')
                    sb.append('.');
                else
                    sb.append(Pattern.quote(String.valueOf(c)));
            }
            // DOTALL lets % and _ match line breaks too, so "a%" matches "a\nb".
            regex = Pattern.compile(sb.toString(), Pattern.DOTALL);
        }
        // matches() needs the whole value to match, so "ab" does not match the pattern "a".
        return Boolean.valueOf(regex.matcher(value.toString()).matches());
    }
}
