package com.dralario.crates.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Colour and substitution helper supporting {@code &}-codes, hex colour and (when the server has
 * adventure) MiniMessage tags.
 *
 * <p>Every string that runs through {@link #color(String)} ends up as a legacy-section string.
 * When the server provides {@code net.kyori.adventure.text.minimessage.MiniMessage}, MiniMessage
 * runs via a bridge class referenced only after the availability probe passes; otherwise the
 * built-in {@link MiniLite} is used - so this class loads on plain Bukkit too.
 */
public final class Text {

    private Text() {}

    /**
     * "&#FF0000" becomes "§x§F§F§0§0§0§0", the form translateAlternateColorCodes leaves untouched.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern BRACE_HEX = Pattern.compile("\\{#([0-9a-fA-F]{6})}");
    private static Boolean miniAvailable;
    private static boolean papi;

    /** Toggles PlaceholderAPI resolution. */
    public static void setPapi(boolean enabled) {
        papi = enabled;
    }

    private static final Map<String, String> COLORED = new ConcurrentHashMap<>();

    /**
     * Converts {@code &}-codes, {@code &#RRGGBB} hex and MiniMessage tags into legacy-section colour.
     * Results are memoized so static text is coloured once instead of on every render.
     */
    public static String color(String input) {
        // Null becomes "" and empty is returned as-is. Neither touches the cache.
        if (input == null || input.isEmpty()) {
            return input == null ? "" : input;
        }
        String hit = COLORED.get(input);
        if (hit != null) {
            return hit;
        }
        String out = convert(input);
        // Dynamic per-player strings would grow the cache without bound; bound it and reset.
        if (input.length() <= 1024) {
            if (COLORED.size() >= 4096) COLORED.clear();
            COLORED.put(input, out);
        }
        return out;
    }

    private static String convert(String input) {
        String step = input;
        // Only text containing '<' goes through the MiniMessage pass. Plain &-code text skips it.
        if (step.indexOf('<') >= 0) {
            try {
                // Section codes already in the text are rewritten as tags, so the mini pass sees
                // one colour syntax.
                if (step.indexOf('\u00a7') >= 0) {
                    step = legacyToTags(step);
                }
                step = mini()
                        ? MiniBridge.toLegacy(step)
                        : MiniLite.toLegacy(step);
            } catch (Throwable ignored) {
                // Any parse problem falls back to the raw string.
            }
        }
        // Hex and &-codes are handled after the MiniMessage pass, whether or not it succeeded.
        return ChatColor.translateAlternateColorCodes('&', hex(hex(step, HEX), BRACE_HEX));
    }

    /**
     * Colour for an item's name, lore or inventory title: the result always starts with a
     * section code, prefixing {@code §r} when the coloured text does not.
     */
    public static String item(String input) {
        String s = color(input);
        if (s.isEmpty()) {
            // Empty or null input still yields a leading section code.
            return "§r";
        }
        return s.charAt(0) == '\u00a7' ? s : "§r" + s;
    }

    /** {@link #item(String)} over a lore list. */
    public static java.util.List<String> item(java.util.List<String> lines) {
        java.util.List<String> out = new java.util.ArrayList<String>(lines.size());
        for (String line : lines) {
            out.add(item(line));
        }
        return out;
    }

    /** Strips every colour/format code, returning plain text. */
    public static String strip(String input) {
        return ChatColor.stripColor(color(input));
    }

    private static final String[] COLOR_NAMES = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white"};

    /**
     * Converts legacy section colour codes to their MiniMessage-tag equivalents, resetting before a
     * {@code <} that follows a legacy code.
     */
    static String legacyToTags(String in) {
        StringBuilder out = new StringBuilder(in.length() + 32);
        int i = 0;
        int n = in.length();
        boolean coloured = false;
        while (i < n) {
            char c = in.charAt(i);
            if (c == '<' && coloured) {
                out.append("<reset>");
                coloured = false;
            }
            if (c == '\u00a7' && i + 1 < n) {
                coloured = true;
                char code = Character.toLowerCase(in.charAt(i + 1));
                // Modern hex colour: §x§r§r§g§g§b§b
                if (code == 'x' && i + 13 < n) {
                    StringBuilder hex = new StringBuilder();
                    boolean ok = true;
                    for (int k = 0; k < 6; k++) {
                        int p = i + 2 + k * 2;
                        if (p + 1 >= n || in.charAt(p) != '\u00a7') {
                            ok = false;
                            break;
                        }
                        hex.append(in.charAt(p + 1));
                    }
                    if (ok && hex.toString().matches("[0-9a-fA-F]{6}")) {
                        out.append("<reset><#").append(hex).append('>');
                        i += 14;
                        continue;
                    }
                }
                // Position in "0123456789abcdef" indexes COLOR_NAMES, e.g. 'c' is index 12, "red".
                // Colours get a <reset> first; format codes do not.
                int idx = "0123456789abcdef".indexOf(code);
                if (idx >= 0) {
                    out.append("<reset><").append(COLOR_NAMES[idx]).append('>');
                } else if (code == 'l') {
                    out.append("<b>");
                } else if (code == 'o') {
                    out.append("<i>");
                } else if (code == 'n') {
                    out.append("<u>");
                } else if (code == 'm') {
                    out.append("<st>");
                } else if (code == 'k') {
                    out.append("<obf>");
                } else if (code == 'r') {
                    out.append("<reset>");
                } else {
                    out.append(c);
                    i++;
                    continue;
                }
                i += 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String hex(String input, Pattern pattern) {
        Matcher matcher = pattern.matcher(input);
        if (!matcher.find()) {
            return input;
        }
        StringBuilder sb = new StringBuilder();
        // The probing find() above consumed the first match, so the matcher is reset before
        // replacing.
        matcher.reset();
        while (matcher.find()) {
            String digits = matcher.group(1);
            StringBuilder code = new StringBuilder("\u00a7x");
            for (char c : digits.toCharArray()) {
                code.append('\u00a7').append(c);
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(code.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static boolean mini() {
        if (miniAvailable == null) {
            try {
                Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
                Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
                // Probe the bridge once so a partial adventure API never breaks rendering.
                MiniBridge.toLegacy("<white>x");
                miniAvailable = true;
            } catch (Throwable ignored) {
                miniAvailable = false;
            }
        }
        return miniAvailable;
    }

    /** Replaces {@code %key%} tokens from name/value pairs. */
    public static String replace(String input, Object... pairs) {
        if (input == null) {
            return "";
        }
        if (input.indexOf('%') < 0) {
            return input;
        }
        String out = input;
        // Pairs are applied in order. A value containing a later %key% gets replaced too. An odd
        // trailing key is ignored: replace("%a% %b%", "a", 1, "b") gives "1 %b%".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out = out.replace("%" + pairs[i] + "%", String.valueOf(pairs[i + 1]));
        }
        return out;
    }

    /** Replaces {@code %key%} tokens from a map. */
    public static String replace(String input, Map<String, String> placeholders) {
        if (input == null) {
            return "";
        }
        if (input.indexOf('%') < 0) {
            return input;
        }
        String out = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /** Replaces {@code %key%} tokens across a whole list of lines. */
    public static List<String> replace(List<String> lines, Object... pairs) {
        List<String> out = new ArrayList<String>(lines.size());
        for (String line : lines) {
            out.add(replace(line, pairs));
        }
        return out;
    }

    /** Resolves PlaceholderAPI placeholders for a player (no-op when PAPI is absent or disabled). */
    public static String papi(Player player, String input) {
        // Unlike replace, null input comes back as null here.
        if (!papi || player == null || input == null || input.indexOf('%') < 0) {
            return input;
        }
        try {
            return PlaceholderAPI.setPlaceholders(player, input);
        } catch (Throwable ignored) {
            return input;
        }
    }

    /** Sends a (possibly multi-line) message through the colour pipeline. */
    public static void send(CommandSender target, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // Each line gets placeholders before colouring, so placeholder output is coloured too.
        // String.split drops trailing empty lines.
        for (String line : message.split("\n")) {
            String resolved = target instanceof Player ? papi((Player) target, line) : line;
            target.sendMessage(color(resolved));
        }
    }

    /**
     * Renders a number for display: whole doubles print with no decimals ({@code 8000},
     * not {@code 8000.00}), fractional ones are trimmed to two decimals ({@code 1234.5}).
     */
    public static String format(double value) {
        // Infinity is excluded because the long cast would saturate. NaN fails the floor test and
        // prints as "NaN".
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        // Trailing zeros and then a bare dot are trimmed: 1234.5 gives "1234.50", then "1234.5";
        // 2.004 gives "2.00", then "2".
        String s = String.format(java.util.Locale.ROOT, "%.2f", value);
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Renders an integer with comma grouping, e.g. {@code 15,090}. */
    public static String number(long value) {
        // Locale.ROOT keeps the separator a comma on any server locale: 15090 gives "15,090".
        return String.format(java.util.Locale.ROOT, "%,d", value);
    }
}
