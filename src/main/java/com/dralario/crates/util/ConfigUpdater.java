/*
 * Adds settings from a packaged default YAML to a user's existing file without rewriting the
 * user's text. Both texts are parsed, and a default key is chosen when the user lacks it and its
 * parent is either the top level or an existing user section. The chosen keys' blocks are first
 * spliced in as raw default lines beside their nearest existing siblings, then the result is
 * re-parsed and accepted only if it matches. If the splice fails or does not match, the keys are
 * set on the parsed user config and saved. Every write follows a backup.
 */
package com.dralario.crates.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a config file accurate after a plugin update.
 *
 * <p>New options are added by inserting the packaged default's own text — its
 * comments, layout and quoting included — next to the user's original text,
 * which is never rewritten. Each insertion is verified against a real parser
 * and discarded unless it reproduces the user's values and the new keys
 * exactly. Anything not verified gets a conservative {@code save()} fallback.
 * The previous file is backed up first.</p>
 */
public final class ConfigUpdater {

    private ConfigUpdater() {}

    /**
     * Does nothing when the user file does not exist yet or the resource is not packaged; any
     * failure is logged as a warning rather than thrown.
     */
    public static void update(JavaPlugin plugin, String resourceName) {
        File target = new File(plugin.getDataFolder(), resourceName);
        if (!target.exists()) return;
        try (InputStream in = plugin.getResource(resourceName)) {
            if (in == null) return;
            String defaults = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            merge(target, new StringReader(defaults), new File(plugin.getDataFolder(), "backups"), plugin.getLogger());
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Could not update " + resourceName + ": " + ex.getMessage());
        }
    }

    /** Returns the paths of the newly added values (nested section keys expanded, sections themselves excluded). */
    public static List<String> merge(File target, Reader defaultsReader, File backupDir, Logger log) throws Exception {
        String defaultsText = read(defaultsReader);
        String before = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);

        YamlConfiguration defaults = yaml(); defaults.loadFromString(defaultsText);
        YamlConfiguration user = yaml();
        try { user.loadFromString(before); }
        catch (Exception ex) {
            log.warning(target.getName() + " has a YAML error, so new settings were not added: " + ex.getMessage());
            return new ArrayList<>();
        }

        List<String> missing = new ArrayList<>();
        List<String> addedPaths = new ArrayList<>();
        // Only the highest missing key of a branch is chosen: with defaults a.b.c and a user file
        // holding only section a, a.b is chosen and a.b.c is skipped because a.b is not a user
        // section, so the whole a.b block is inserted as one piece. If the user's a is a scalar,
        // nothing under it is added.
        for (String key : defaults.getKeys(true)) {
            if (user.contains(key)) continue;
            String parent = parent(key);
            if (parent == null || user.isConfigurationSection(parent)) missing.add(key);
        }
        // Expands chosen sections into leaf paths, used only for reporting and the return value.
        for (String key : missing) {
            if (defaults.isConfigurationSection(key)) {
                for (String nested : defaults.getConfigurationSection(key).getKeys(true)) {
                    String nestedKey = key + "." + nested;
                    if (!defaults.isConfigurationSection(nestedKey)) addedPaths.add(nestedKey);
                }
            } else {
                addedPaths.add(key);
            }
        }
        // With nothing missing there is no backup and no write.
        if (missing.isEmpty()) return addedPaths;

        String inserted = null;
        try {
            // A null result, a failed check or any exception all send control to the fallback save
            // below.
            inserted = insertText(before, defaultsText, defaults, missing);
            if (inserted != null && !sameValues(user, inserted, missing)) inserted = null;
        } catch (Exception ex) {
            inserted = null;
        }

        backup(target, backupDir);
        if (inserted != null) {
            Files.write(target.toPath(), inserted.getBytes(StandardCharsets.UTF_8));
        } else {
            // Repeats the selection rule on the live config: once an empty section is created, its
            // children pass the parent check when they come later in the same key order.
            for (String key : defaults.getKeys(true)) {
                if (user.contains(key)) continue;
                String parent = parent(key);
                if (parent == null || user.isConfigurationSection(parent)) {
                    if (defaults.isConfigurationSection(key)) user.createSection(key);
                    else user.set(key, defaults.get(key));
                    // Catches Throwable so that an error from a server API lacking comment support
                    // is also absorbed, leaving the values set without comments.
                    try {
                        if (!defaults.getComments(key).isEmpty()) user.setComments(key, defaults.getComments(key));
                        if (!defaults.getInlineComments(key).isEmpty()) user.setInlineComments(key, defaults.getInlineComments(key));
                    } catch (Throwable ignored) {}
                }
            }
            user.save(target);
        }
        StringBuilder sample = new StringBuilder();
        // Lists at most eight paths; with 11 added, the first eight are followed by ", ... (+3
        // more)".
        for (int i = 0; i < addedPaths.size() && i < 8; i++) sample.append(i == 0 ? "" : ", ").append(addedPaths.get(i));
        if (addedPaths.size() > 8) sample.append(", ... (+").append(addedPaths.size() - 8).append(" more)");
        log.info("Added " + addedPaths.size() + " new setting(s) to " + target.getName()
            + ": " + sample + (backupDir != null ? " (old file saved in backups/)" : ""));
        return addedPaths;
    }

    /**
     * Group 1 is the indent, 3 or 4 the inside of a quoted key, 2 the whole key and 5 the text
     * after the colon. A colon counts only before whitespace or line end. An unquoted key may
     * start with a dash only if a non-space follows, so "-5: x" is a key while "- x" is not.
     */
    private static final Pattern KEY = Pattern.compile(
        "^( *)(\"([^\"]*)\"|'([^']*)'|[^\\s#'\"\\-][^:#]*?|-[^\\s:#][^:#]*?)\\s*:(\\s.*)?$");

    /**
     * One mapping key found in raw text: dotted path, index into the line list, leading-space
     * count and trimmed text after the colon, which is empty for a section header.
     */
    private static final class Node {
        final String path; final int line; final int indent; final String value;
        Node(String path, int line, int indent, String value) {
            this.path = path; this.line = line; this.indent = indent; this.value = value;
        }
    }

    /**
     * Returns null whenever a key or its parent cannot be located in the raw text. Otherwise it
     * returns the user text with each missing block inserted and the original line ending and
     * trailing newline kept.
     */
    private static String insertText(String before, String defaultsText,
                                     YamlConfiguration defaults, List<String> missing) {
        String nl = before.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = lines(before);
        List<String> def = lines(defaultsText);
        // Splitting with a trailing newline leaves an empty last element; it is dropped here and
        // the newline is restored on join.
        boolean trailing = before.endsWith("\n");
        if (trailing && !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        Map<String, Node> defNodes = index(def);

        for (String key : missing) {
            // Re-indexed on every pass because earlier insertions move line numbers.
            Map<String, Node> cur = index(lines);
            Node defNode = defNodes.get(key);
            if (defNode == null) return null;
            String parent = parent(key);
            int indentDelta = 0;
            Node parentNode = null;
            if (parent != null) {
                parentNode = cur.get(parent);
                Node defParent = defNodes.get(parent);
                if (parentNode == null || defParent == null) return null;
                // A flow-style parent such as {a: 1} cannot take an inserted indented line.
                if (parentNode.value.startsWith("{")) return null;
                // If the user indents the parent at 4 and the defaults at 2, every copied default
                // line is shifted right by 2.
                indentDelta = parentNode.indent - defParent.indent;
            }

            List<String> siblings = new ArrayList<>(parent == null
                ? defaults.getKeys(false)
                : defaults.getConfigurationSection(parent).getKeys(false));
            int index = siblings.indexOf(parent == null ? key : key.substring(parent.length() + 1));
            int insertAt = -1;
            // Placement: after the block of the nearest earlier default sibling present in the
            // user file, else above the leading comments of the nearest later one, else at the end
            // of the parent's block or file. With siblings [a, b, c] and only c present, b goes
            // above c's comments.
            for (int i = index - 1; i >= 0 && insertAt < 0; i--) {
                Node sibling = cur.get(parent == null ? siblings.get(i) : parent + "." + siblings.get(i));
                if (sibling != null) insertAt = blockEnd(lines, sibling) + 1;
            }
            for (int i = index + 1; i < siblings.size() && insertAt < 0; i++) {
                Node sibling = cur.get(parent == null ? siblings.get(i) : parent + "." + siblings.get(i));
                if (sibling != null) insertAt = commentStart(lines, sibling.line);
            }
            if (insertAt < 0) insertAt = parentNode != null ? blockEnd(lines, parentNode) + 1 : lines.size();

            List<String> block = new ArrayList<>();
            // The copied block is the default's comment lines directly above the key plus its
            // whole nested body.
            int from = commentStart(def, defNode.line), to = blockEnd(def, defNode);
            boolean topLevel = parent == null;
            // Blank separators are added only around top-level blocks, and only where the
            // neighbouring line is not already blank.
            if (topLevel && insertAt > 0 && !lines.get(insertAt - 1).trim().isEmpty()) block.add("");
            for (int i = from; i <= to; i++) block.add(shift(def.get(i), indentDelta));
            if (topLevel && insertAt < lines.size() && !lines.get(insertAt).trim().isEmpty()) block.add("");
            lines.addAll(insertAt, block);
        }

        String result = String.join(nl, lines);
        return trailing ? result + nl : result;
    }

    /**
     * Passes only if every original key keeps its section-or-value kind and an equal value, and
     * every chosen key now exists.
     */
    private static boolean sameValues(YamlConfiguration original, String text, List<String> missing) {
        YamlConfiguration result = yaml();
        try { result.loadFromString(text); } catch (Exception ex) { return false; }
        for (String key : original.getKeys(true)) {
            if (original.isConfigurationSection(key)) {
                if (!result.isConfigurationSection(key)) return false;
            } else if (!Objects.equals(original.get(key), result.get(key))) {
                return false;
            }
        }
        for (String key : missing) if (!result.contains(key)) return false;
        return true;
    }

    /**
     * Rebuilds dotted paths from indentation with a stack of open ancestors. Lines more indented
     * than a list item or a | or > block scalar are skipped, so their content is never read as
     * keys. A repeated path keeps the last occurrence.
     */
    private static Map<String, Node> index(List<String> lines) {
        Map<String, Node> nodes = new HashMap<>();
        Deque<Node> stack = new ArrayDeque<>();
        int block = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i), trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            int indent = indent(line);
            if (block >= 0) {
                if (indent > block) continue;
                block = -1;
            }
            if (trimmed.equals("-") || trimmed.startsWith("- ")) {
                block = indent;
                continue;
            }
            Matcher matcher = KEY.matcher(line);
            if (!matcher.matches()) continue;
            String key = matcher.group(3) != null ? matcher.group(3)
                : matcher.group(4) != null ? matcher.group(4) : matcher.group(2).trim();
            while (!stack.isEmpty() && stack.peek().indent >= indent) stack.pop();
            String path = stack.isEmpty() ? key : stack.peek().path + "." + key;
            String value = matcher.group(5) == null ? "" : matcher.group(5).trim();
            Node node = new Node(path, i, indent, value);
            nodes.put(path, node);
            stack.push(node);
            if (value.startsWith("|") || value.startsWith(">")) block = indent;
        }
        return nodes;
    }

    private static int blockEnd(List<String> lines, Node node) {
        int end = node.line;
        for (int i = node.line + 1; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            int indent = indent(lines.get(i));
            // List items may sit at the key's own indent, so they still belong to its block.
            // Trailing comments and blank lines are not included because only content lines move
            // the end.
            if (indent > node.indent || (indent == node.indent && (trimmed.equals("-") || trimmed.startsWith("- ")))) {
                end = i;
            } else {
                break;
            }
        }
        return end;
    }

    private static int commentStart(List<String> lines, int entryLine) {
        int line = entryLine;
        while (line > 0 && lines.get(line - 1).trim().startsWith("#")) line--;
        return line;
    }

    private static String shift(String line, int delta) {
        if (delta == 0 || line.trim().isEmpty()) return line;
        if (delta > 0) return " ".repeat(delta) + line;
        // Removes at most the existing leading spaces: delta -2 turns "    x" into "  x" and " x"
        // into "x".
        return line.substring(Math.min(-delta, indent(line)));
    }

    private static int indent(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') count++;
        return count;
    }

    private static List<String> lines(String text) {
        // Returns a resizable copy because insertText adds lines to it; limit -1 keeps trailing
        // empty strings.
        return new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
    }

    private static String parent(String key) {
        int dot = key.lastIndexOf('.');
        return dot < 0 ? null : key.substring(0, dot);
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder(); char[] buf = new char[8192]; int n;
        while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
        String text = sb.toString();
        // A leading byte-order mark would otherwise be read as part of the first key.
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }

    private static void backup(File target, File dir) throws IOException {
        if (dir == null) return;
        dir.mkdirs();
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        String name = target.getName();
        // A name ending in .yml becomes name-yyyyMMdd-HHmmss.yml; any other name keeps its
        // extension and gets .yml appended. Two backups within the same second overwrite each
        // other.
        String base = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        Files.copy(target.toPath(), new File(dir, base + "-" + timestamp + ".yml").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }

    private static YamlConfiguration yaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        // Comment parsing lets the fallback save keep comments and enables getComments. The wide
        // line width stops long strings from being wrapped on save. Both calls tolerate server
        // versions lacking these options.
        try { yaml.options().parseComments(true); } catch (Throwable ignored) {}
        try { yaml.options().width(4096); } catch (Throwable ignored) {}
        return yaml;
    }
}
