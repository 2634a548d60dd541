// Stand-in for Minecraft's MutableComponent (the game is not served by any registry).
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/** A literal text, or a translation key with "%s" / "%1$s" arguments and an optional fallback. */
public final class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;

    MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args.clone();
    }

    @Override
    public String getString() {
        if (literal != null) return literal;
        String pattern = Language.getOrDefault(key, fallback != null ? fallback : key);
        return format(pattern, args);
    }

    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(args, next++));
                i++;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    // Here any other % form stays as written, while Minecraft shows the whole
                    // pattern unformatted instead.
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private static String arg(Object[] args, int index) {
        // Here an argument index out of range gives empty text, while Minecraft shows the whole
        // pattern unformatted instead.
        if (index < 0 || index >= args.length) return "";
        Object value = args[index];
        return value instanceof Component component ? component.getString() : String.valueOf(value);
    }

    @Override
    public String toString() {
        return getString();
    }
}
