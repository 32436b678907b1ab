// Stand-in of the platform for running this project.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.host.data.Values;

/** A condition on a property path; and/or append to the receiver and are read left to right. */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            f.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    /** Evaluates on a row whose values at a path are given by the resolver (several for entry rows: any matches). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = self(resolver);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean self(Function<String, List<Object>> resolver) {
        List<Object> values = Values.isNumber(property) ? Collections.singletonList(property) : resolver.apply(property);
        if (QCP.is_null.equals(cp)) {
            return values.isEmpty() || values.stream().anyMatch(v -> Values.plain(v) == null);
        }
        if (QCP.is_notnull.equals(cp)) {
            return values.stream().anyMatch(v -> Values.plain(v) != null);
        }
        return values.stream().anyMatch(this::holds);
    }

    private boolean holds(Object v) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case "in":
                return list().stream().anyMatch(x -> Values.same(v, x));
            case "not in":
                return list().stream().noneMatch(x -> Values.same(v, x));
            case "like":
            case "not like":
                String text = Values.text(v);
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return text != null && Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches() == "like".equals(cp);
            default:
                if (Values.plain(v) == null || value == null) {
                    return false;
                }
                int c;
                try {
                    c = Values.compare(v, value);
                } catch (RuntimeException e) {
                    return false;
                }
                return switch (cp) {
                    case ">" -> c > 0;
                    case ">=" -> c >= 0;
                    case "<" -> c < 0;
                    case "<=" -> c <= 0;
                    default -> throw new IllegalArgumentException("operator " + cp);
                };
        }
    }

    private List<Object> list() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    @Override
    public String toString() {
        String s = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Object[] n : nests) {
            s = "(" + s + ") " + n[0] + " (" + n[1] + ")";
        }
        return s;
    }
}
