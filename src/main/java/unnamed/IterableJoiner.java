package unnamed;

import java.util.function.Function;

public final class IterableJoiner {

    /**
     * Joins the items with the separator. A null prefix or postfix adds nothing, and a null
     * transform uses each item's String.valueOf. flags is the caller's tag for the defaults it left.
     */
    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function<Object, CharSequence> transform, int flags) {
        var joined = new StringBuilder(prefix != null ? prefix : "");
        var first = true;
        for (Object item : items) {
            if (!first) {
                joined.append(separator);
            }
            first = false;
            joined.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        return joined.append(postfix != null ? postfix : "").toString();
    }
}
