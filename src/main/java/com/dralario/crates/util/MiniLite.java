package com.dralario.crates.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Built-in MiniMessage subset for servers without adventure: named colours, {@code <#RRGGBB>},
 * the decorations, {@code <reset>} and closing tags become legacy section codes. Closing a tag
 * ends it and everything opened after it, then re-applies what is still open, so the result
 * matches the adventure path. Unknown tags, and closing tags with no open tag of that name, stay
 * as they are.
 */
public final class MiniLite {

    private MiniLite() {}

    private static final Map<String, Character> COLORS = Map.ofEntries(
            Map.entry("black", '0'), Map.entry("dark_blue", '1'), Map.entry("dark_green", '2'),
            Map.entry("dark_aqua", '3'), Map.entry("dark_red", '4'), Map.entry("dark_purple", '5'),
            Map.entry("gold", '6'), Map.entry("gray", '7'), Map.entry("grey", '7'),
            Map.entry("dark_gray", '8'), Map.entry("dark_grey", '8'), Map.entry("blue", '9'),
            Map.entry("green", 'a'), Map.entry("aqua", 'b'), Map.entry("red", 'c'),
            Map.entry("light_purple", 'd'), Map.entry("yellow", 'e'), Map.entry("white", 'f'));

    private static final Map<String, Character> DECORATIONS = Map.ofEntries(
            Map.entry("b", 'l'), Map.entry("bold", 'l'), Map.entry("i", 'o'), Map.entry("em", 'o'),
            Map.entry("italic", 'o'), Map.entry("u", 'n'), Map.entry("underlined", 'n'),
            Map.entry("st", 'm'), Map.entry("strikethrough", 'm'), Map.entry("obf", 'k'),
            Map.entry("obfuscated", 'k'));

    /** One open tag: its name and code, a colour ("§c" or the §x hex form) or a decoration ("§l"). */
    private record Open(String name, String code, boolean color) {}

    public static String toLegacy(String input) {
        StringBuilder out = new StringBuilder(input.length() + 16);
        List<Open> open = new ArrayList<>();
        // What has been written so far; the open tags are written lazily before the next text.
        String shownColor = null;
        Set<String> shownDeco = new LinkedHashSet<>();
        int i = 0;
        int n = input.length();
        while (i < n) {
            char c = input.charAt(i);
            int end = c == '<' ? input.indexOf('>', i + 1) : -1;
            if (end > i) {
                String tag = input.substring(i + 1, end).toLowerCase(Locale.ROOT);
                boolean closing = tag.startsWith("/");
                Open parsed = parse(closing ? tag.substring(1) : tag);
                if (tag.equals("reset")) {
                    open.clear();
                    i = end + 1;
                    continue;
                }
                if (parsed != null && !closing) {
                    open.add(parsed);
                    i = end + 1;
                    continue;
                }
                // The latest tag of the same name is closed with everything opened after it; an
                // unmatched closing tag stays as text.
                int k = open.size() - 1;
                while (parsed != null && k >= 0 && !open.get(k).name().equals(parsed.name())) k--;
                if (parsed != null && k >= 0) {
                    open.subList(k, open.size()).clear();
                    i = end + 1;
                    continue;
                }
            }
            // Text: bring the written codes up to the open tags first.
            String color = null;
            Set<String> deco = new LinkedHashSet<>();
            for (Open o : open) {
                if (o.color()) color = o.code();
                else deco.add(o.code());
            }
            if (!Objects.equals(color, shownColor) || !deco.containsAll(shownDeco)) {
                // A colour code clears decorations, so they are written again after it.
                out.append(color != null ? color : "\u00a7r");
                for (String d : deco) out.append(d);
                shownColor = color;
                shownDeco = deco;
            } else if (!deco.equals(shownDeco)) {
                for (String d : deco) if (!shownDeco.contains(d)) out.append(d);
                shownDeco = deco;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** The code for a colour, hex or decoration tag name, or null when it is not one. */
    private static Open parse(String name) {
        Character code = COLORS.get(name);
        if (code != null) return new Open(name, "\u00a7" + code, true);
        code = DECORATIONS.get(name);
        if (code != null) return new Open(name, "\u00a7" + code, false);
        if (name.length() == 7 && name.charAt(0) == '#' && name.substring(1).matches("[0-9a-f]{6}")) {
            StringBuilder hex = new StringBuilder("\u00a7x");
            for (int k = 1; k < 7; k++) hex.append('\u00a7').append(name.charAt(k));
            return new Open(name, hex.toString(), true);
        }
        return null;
    }
}
