package com.obbetia.config;

import com.obbetia.ObbeTiaMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Line-based helpers shared by the feature configs that keep one section each in the shared
 * YAML-like file, in the format SleepAccelerationConfig uses: section headers at indent 0, keys
 * at exactly two spaces, '#' starting a comment.
 */
public final class FeatureConfigFile {
    private FeatureConfigFile() {
    }

    /**
     * Loads the section {@code name:} of the file at path and returns the load summary.
     *
     * <p>A missing file is created with this section alone. Otherwise the section's keys go to
     * read, then what is missing is written: the whole section (after a blank line) when the file
     * has none, else only the absent keys, after the section's last key. Existing lines are never
     * changed. render gives every key in file order with its value as written, and is called
     * after read, so keys are written with the values in memory. A file that cannot be read is
     * left as it is, since the other features keep their sections in it too.
     */
    public static String load(Path path, String name, String comment,
                              Consumer<Map<String, String>> read, Supplier<Map<String, String>> render) {
        String header = name + ":";
        if (!Files.exists(path)) {
            try {
                writeLines(path, renderSection(comment, header, render.get()));
                return "generated default config at " + path;
            } catch (IOException exception) {
                ObbeTiaMod.LOGGER.warn("ObbeTia {} config could not be written, using defaults: {}", name, path, exception);
                return "failed to write config, using defaults: " + path;
            }
        }

        List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            ObbeTiaMod.LOGGER.warn("ObbeTia {} config load failed, using defaults: {}", name, path, exception);
            return "failed to read config, using defaults: " + path;
        }

        read.accept(readSection(lines, header));
        try {
            if (supplementMissingKeys(path, lines, header, comment, render.get())) {
                return "loaded config from " + path + " and supplemented missing keys";
            }
        } catch (IOException exception) {
            // The values already read are kept.
            ObbeTiaMod.LOGGER.warn("ObbeTia {} config supplement failed, keeping existing file: {}", name, path, exception);
        }
        return "loaded config from " + path;
    }

    /** One line: "key=value, key=value", in the order given. */
    public static String describe(Map<String, String> values) {
        return values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
    }

    /** true or false in any case, quoted or not; anything else keeps the fallback. */
    public static boolean parseBoolean(String value, boolean fallback) {
        String text = stripQuotes(value);
        return "true".equalsIgnoreCase(text) ? true : ("false".equalsIgnoreCase(text) ? false : fallback);
    }

    /** A whole number not below min; anything else keeps the fallback. */
    public static int parseInt(String value, int min, int fallback) {
        try {
            int parsed = Integer.parseInt(stripQuotes(value));
            return parsed >= min ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** A finite number not below zero; anything else keeps the fallback. */
    public static double parseDouble(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(stripQuotes(value));
            return Double.isFinite(parsed) && parsed >= 0.0D ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** The value with one matching pair of quotes removed; an absent key keeps the fallback. */
    public static String parseText(String value, String fallback) {
        return value == null ? fallback : stripQuotes(value);
    }

    /** Written as is between double quotes; parseText reads it back. */
    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    /** The section's two-space keys, lower-cased, with their trimmed values; a later key wins. */
    private static Map<String, String> readSection(List<String> lines, String header) {
        Map<String, String> values = new HashMap<>();
        boolean inSection = false;
        for (String raw : lines) {
            String line = stripComment(raw);
            if (line.isBlank()) {
                continue;
            }
            int indent = countIndent(line);
            if (indent == 0) {
                inSection = header.equalsIgnoreCase(line.trim());
            } else if (inSection && indent == 2) {
                int idx = line.indexOf(':');
                if (idx > 0) {
                    values.put(keyOf(line), line.substring(idx + 1).trim());
                }
            }
        }
        return values;
    }

    private static boolean supplementMissingKeys(Path path, List<String> lines, String header, String comment,
                                                 Map<String, String> values) throws IOException {
        List<String> updated = new ArrayList<>(lines);
        int start = findTopLevelSection(lines, header);
        if (start < 0) {
            if (!updated.isEmpty() && !updated.get(updated.size() - 1).isBlank()) {
                updated.add("");
            }
            updated.addAll(renderSection(comment, header, values));
            writeLines(path, updated);
            return true;
        }

        // The section ends at the next line with content at indent 0.
        Set<String> present = new HashSet<>();
        int insertAt = start + 1;
        for (int i = start + 1; i < lines.size(); i++) {
            String line = stripComment(lines.get(i));
            if (line.isBlank()) {
                continue;
            }
            int indent = countIndent(line);
            if (indent == 0) {
                break;
            }
            if (indent == 2) {
                present.add(keyOf(line));
                insertAt = i + 1;
            }
        }

        List<String> missing = new ArrayList<>();
        values.forEach((key, value) -> {
            if (!present.contains(key)) {
                missing.add("  " + key + ": " + value);
            }
        });
        if (missing.isEmpty()) {
            return false;
        }
        updated.addAll(insertAt, missing);
        writeLines(path, updated);
        return true;
    }

    private static List<String> renderSection(String comment, String header, Map<String, String> values) {
        List<String> lines = new ArrayList<>();
        lines.add(comment);
        lines.add(header);
        values.forEach((key, value) -> lines.add("  " + key + ": " + value));
        return lines;
    }

    private static int findTopLevelSection(List<String> lines, String header) {
        for (int i = 0; i < lines.size(); i++) {
            String line = stripComment(lines.get(i));
            if (!line.isBlank() && countIndent(line) == 0 && header.equalsIgnoreCase(line.trim())) {
                return i;
            }
        }
        return -1;
    }

    private static void writeLines(Path path, List<String> lines) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    /** Any '#' cuts the line, as in SleepAccelerationConfig, even inside quotes. */
    private static String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /** Counts spaces only; a tab-indented line counts as indent 0. */
    private static int countIndent(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static String keyOf(String line) {
        int idx = line.indexOf(':');
        return (idx < 0 ? line : line.substring(0, idx)).trim().toLowerCase(Locale.ROOT);
    }

    private static String stripQuotes(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '"' || first == '\'') && first == last) {
                return trimmed.substring(1, trimmed.length() - 1);
            }
        }
        return trimmed;
    }
}
