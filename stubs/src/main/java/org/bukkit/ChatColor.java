// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

import java.util.regex.Pattern;

/** Legacy chat colour and format codes, written with the section sign. */
public enum ChatColor {
    ;

    public static final char COLOR_CHAR = '\u00A7';

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP = Pattern.compile(
        "(?i)" + COLOR_CHAR + "x(" + COLOR_CHAR + "[0-9a-f]){6}|" + COLOR_CHAR + "[0-9a-fk-orx]");

    /** Turns altChar followed by a code character into a section-sign code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        if (text == null) return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes every section-sign code, including hex sequences; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }
}
