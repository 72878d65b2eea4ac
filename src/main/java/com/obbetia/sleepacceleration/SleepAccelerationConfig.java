/*
 * Holds the sleep skip settings and reads them from the sleep-acceleration: section of a small
 * indentation-based, YAML-like file shared with other features. If the shared file is absent,
 * loadOrCreate migrates from a legacy file or writes defaults. Otherwise it reads the section,
 * falls back to legacy values when the section is missing, and appends any keys the file lacks.
 * Parsing is line-based: text after # is dropped, an indent-0 line opens or closes the section,
 * and only lines indented exactly two spaces are read as keys. The configured flags record which
 * keys were seen, so older actionbar keys can stand in for newer ones.
 */
package com.obbetia.sleepacceleration;

import com.obbetia.ObbeTiaMod;
import com.obbetia.config.ObbeTiaFeatureConfigPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SleepAccelerationConfig {
    public boolean enabled = true;
    public InfoType infoType = InfoType.OVERLAY;
    /**
     * Overlay refresh interval; values read from the file are clamped to 1..200.
     */
    public int displayIntervalTicks = 1;
    public boolean ignoreCarpetFakePlayers = false;
    public boolean countSpectators = false;
    public boolean actionbarEnabled = false;
    /**
     * Read only as a fallback for display-interval-ticks, clamped to 1..200, and never written
     * back to the file.
     */
    public int actionbarIntervalTicks = 20;
    /**
     * Clamped to 0.0..20.0 when read.
     */
    public double maxExtraTicksPerTick = 4.0D;
    /**
     * These four flags are cleared at the start of each read and set when the matching key
     * appears, so applyCompatibilityAliases can tell an explicit value from a default.
     */
    private boolean infoTypeConfigured;
    private boolean displayIntervalConfigured;
    private boolean actionbarEnabledConfigured;
    private boolean actionbarIntervalConfigured;
    /**
     * Human-readable outcome of the last load; every branch of loadOrCreate replaces it.
     */
    private String loadSummary = "defaults in memory";

    /**
     * Uses the shared feature config file, with the legacy sleep file as the migration source.
     */
    public static SleepAccelerationConfig loadOrCreate() {
        return loadOrCreate(ObbeTiaFeatureConfigPaths.sharedPath(), ObbeTiaFeatureConfigPaths.legacySleepAccelerationPath());
    }

    /**
     * Variant without a legacy source, so neither migration nor the legacy fallback can happen.
     */
    static SleepAccelerationConfig loadOrCreate(Path path) {
        return loadOrCreate(path, null);
    }

    static SleepAccelerationConfig loadOrCreate(Path path, Path legacyPath) {
        SleepAccelerationConfig config = new SleepAccelerationConfig();
        // When the file is absent, migration is tried first; defaults are written only if the
        // legacy file supplied no section.
        if (!Files.exists(path)) {
            if (config.migrateFromLegacyIfPresent(path, legacyPath)) {
                return config;
            }

            // A failed write still returns the in-memory defaults; only the summary records the
            // failure.
            config.loadSummary = config.writeConfig(path) ? "generated default config at " + path : "failed to write config, using defaults: " + path;
            return config;
        }

        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // Checked before read, because read leaves the defaults untouched when the section is
            // missing, and the legacy file is then the only source of values.
            boolean sectionPresent = config.findTopLevelSection(lines, "sleep-acceleration:") >= 0;
            config.read(lines);
            // The legacy file is consulted only when the shared file lacks the section, and its
            // values then replace the defaults.
            boolean migratedFromLegacy = !sectionPresent && config.tryReadLegacyValues(legacyPath);
            boolean supplemented = false;

            try {
                // A failed supplement is logged but does not discard the values already read.
                supplemented = config.supplementMissingKeys(path, lines);
            } catch (Exception supplementException) {
                ObbeTiaMod.LOGGER.warn("Meow sleep skip config supplement failed, keeping existing file: {}", path, supplementException);
            }

            // Legacy values are only taken when the section was absent, and in that case
            // supplementing always appends the section and returns true unless writing throws.
            if (migratedFromLegacy && supplemented) {
                config.loadSummary = "loaded config from " + path + " and migrated from legacy " + legacyPath;
            } else {
                config.loadSummary = supplemented ? "loaded config from " + path + " and supplemented missing keys" : "loaded config from " + path;
            }
        } catch (Exception exception) {
            config.loadSummary = "failed to read config, using defaults: " + path;
            // The file is left as it is, since the other features keep their sections in it too.
            ObbeTiaMod.LOGGER.warn("Meow sleep skip config load failed, using defaults: {}", path, exception);
        }

        return config;
    }

    public String loadSummary() {
        return this.loadSummary;
    }

    /**
     * Reports a fixed threshold-source and leaves out max-extra-ticks-per-tick and the actionbar
     * keys.
     */
    public String describeConfig() {
        return "enabled=" + this.enabled + ", info-type=" + this.infoType.name().toLowerCase(Locale.ROOT) + ", display-interval=" + this.displayIntervalTicks + ", threshold-source=vanilla-gamerule:playersSleepingPercentage, ignore-carpet-fake-players=" + this.ignoreCarpetFakePlayers + ", count-spectators=" + this.countSpectators;
    }

    /**
     * Returns true only when the legacy file exists, differs from the target and has the section.
     * Its values are then read and a complete file is written to the target. A true result ends
     * loadOrCreate even if that write failed, so the legacy values are still used. Read errors are
     * logged and return false, which lets the caller write defaults.
     */
    private boolean migrateFromLegacyIfPresent(Path targetPath, Path legacyPath) {
        if (legacyPath != null && !legacyPath.equals(targetPath) && Files.exists(legacyPath)) {
            try {
                List<String> lines = Files.readAllLines(legacyPath, StandardCharsets.UTF_8);
                if (this.findTopLevelSection(lines, "sleep-acceleration:") < 0) {
                    return false;
                }

                this.read(lines);
                this.loadSummary = this.writeConfig(targetPath) ? "migrated config from " + legacyPath + " to " + targetPath : "failed to write config, using legacy values from " + legacyPath;
                return true;
            } catch (Exception exception) {
                ObbeTiaMod.LOGGER.warn("Meow sleep skip config migration failed: {}", legacyPath, exception);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Like migration but without writing; the supplement step in loadOrCreate then appends a
     * section built from these values to the shared file.
     */
    private boolean tryReadLegacyValues(Path legacyPath) {
        if (legacyPath != null && Files.exists(legacyPath)) {
            try {
                List<String> legacyLines = Files.readAllLines(legacyPath, StandardCharsets.UTF_8);
                if (this.findTopLevelSection(legacyLines, "sleep-acceleration:") < 0) {
                    return false;
                }

                this.read(legacyLines);
                return true;
            } catch (Exception exception) {
                ObbeTiaMod.LOGGER.warn("Meow sleep skip legacy read failed: {}", legacyPath, exception);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Without the section, the full rendered section is appended, with a blank separator line
     * first unless the file already ends in a blank line. With the section, the block runs until
     * the next non-blank indent-0 line. Missing keys go right after the last two-space key line,
     * so trailing blank or comment lines stay below them. Returns true only when the file was
     * rewritten.
     */
    private boolean supplementMissingKeys(Path path, List<String> lines) throws IOException {
        int sectionIndex = this.findTopLevelSection(lines, "sleep-acceleration:");
        if (sectionIndex < 0) {
            List<String> updated = new ArrayList<>(lines);
            if (!updated.isEmpty() && !updated.get(updated.size() - 1).isBlank()) {
                updated.add("");
            }

            updated.addAll(this.renderConfigLines());
            this.writeLines(path, updated);
            return true;
        } else {
            // Uses parent indent 0, so the section ends at the next top-level key.
            int sectionEnd = this.findBlockEnd(lines, sectionIndex, 0);
            Set<String> present = new HashSet<>();
            // Falls back to the end of the block when the section holds no key lines.
            int insertAt = sectionEnd;

            for(int i = sectionIndex + 1; i < sectionEnd; ++i) {
                String content = this.contentOf(lines.get(i));
                // Only lines at exactly two spaces count as present keys; deeper lines are
                // ignored.
                if (!content.isBlank() && this.countIndent(this.stripComment(lines.get(i))) == 2) {
                    String key = this.keyOf(content);
                    present.add(key);
                    insertAt = i + 1;
                }
            }

            // Example: a section holding only enabled and info-type yields the comment and value
            // lines for the other five written keys.
            List<String> missing = this.renderMissingKeys(present);
            if (missing.isEmpty()) {
                return false;
            } else {
                List<String> updated = new ArrayList<>(lines);
                updated.addAll(insertAt, missing);
                this.writeLines(path, updated);
                return true;
            }
        }
    }

    /**
     * Values are applied in file order, so a key repeated in the section keeps its last valid
     * value. The section name matches case-insensitively. Any other indent-0 line ends the
     * section, and lines at indent 1 or 3 and above are skipped.
     */
    private void read(List<String> lines) {
        // Cleared so that a second read, such as legacy values after the shared file, judges
        // aliases only on its own keys.
        this.infoTypeConfigured = false;
        this.displayIntervalConfigured = false;
        this.actionbarEnabledConfigured = false;
        this.actionbarIntervalConfigured = false;
        boolean inSection = false;

        for (String rawLine : lines) {
            String lineNoComment = this.stripComment(rawLine);
            if (!lineNoComment.isBlank()) {
                int indent = this.countIndent(lineNoComment);
                String line = lineNoComment.trim();
                if (indent == 0) {
                    inSection = "sleep-acceleration:".equalsIgnoreCase(line);
                } else if (inSection && indent == 2) {
                    this.applyScalar(line);
                }
            }
        }

        this.applyCompatibilityAliases();
    }

    /**
     * Lines with no colon, or starting with one, are ignored, and unknown keys fall through to
     * default. An invalid value keeps the current field, while out-of-range numbers are clamped;
     * for example display-interval-ticks: 500 becomes 200.
     */
    private void applyScalar(String line) {
        int idx = line.indexOf(':');
        if (idx > 0) {
            // Lower-cased, so Enabled and ENABLED match the same case.
            String key = line.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(idx + 1).trim();
            switch (key) {
                case "enabled":
                    this.enabled = this.parseBoolean(value, this.enabled);
                    break;
                case "info-type":
                    this.infoType = InfoType.parse(value, this.infoType);
                    this.infoTypeConfigured = true;
                    break;
                case "display-interval-ticks":
                    this.displayIntervalTicks = this.parseInt(value, 1, 200, this.displayIntervalTicks);
                    this.displayIntervalConfigured = true;
                    break;
                case "ignore-carpet-fake-players":
                    this.ignoreCarpetFakePlayers = this.parseBoolean(value, this.ignoreCarpetFakePlayers);
                    break;
                case "count-spectators":
                    this.countSpectators = this.parseBoolean(value, this.countSpectators);
                    break;
                case "actionbar-enabled":
                    this.actionbarEnabled = this.parseBoolean(value, this.actionbarEnabled);
                    this.actionbarEnabledConfigured = true;
                    break;
                case "actionbar-interval-ticks":
                    this.actionbarIntervalTicks = this.parseInt(value, 1, 200, this.actionbarIntervalTicks);
                    this.actionbarIntervalConfigured = true;
                    break;
                case "max-extra-ticks-per-tick":
                    this.maxExtraTicksPerTick = this.parseDouble(value, 0.0, 20.0, this.maxExtraTicksPerTick);
                    break;
                default:
                    break;
            }

        }
    }

    // Older actionbar-* keys only apply when the newer keys are absent.
    private void applyCompatibilityAliases() {
        // Example: actionbar-enabled: false with no info-type key gives NONE, and
        // actionbar-interval-ticks: 40 with no display-interval-ticks gives a display interval of
        // 40.
        if (!this.infoTypeConfigured && this.actionbarEnabledConfigured) {
            this.infoType = this.actionbarEnabled ? InfoType.OVERLAY : InfoType.NONE;
        }

        if (!this.displayIntervalConfigured && this.actionbarIntervalConfigured) {
            this.displayIntervalTicks = this.actionbarIntervalTicks;
        }

    }

    /**
     * Builds a full section with two header comment lines. Values come from the current fields, so
     * after a legacy read they carry the legacy settings.
     */
    private List<String> renderConfigLines() {
        List<String> lines = new ArrayList<>();
        lines.add("# ObbeTia sleep skip config");
        lines.add("# ObbeTia 多人睡觉跳夜配置");
        lines.add("sleep-acceleration:");
        lines.addAll(this.renderMissingKeys(Set.of()));
        return lines;
    }

    /**
     * Only these seven keys are ever written. threshold-source is emitted as a fixed quoted string,
     * and read ignores it.
     */
    private List<String> renderMissingKeys(Set<String> presentKeys) {
        List<String> lines = new ArrayList<>();
        this.appendCommentedIfMissing(lines, presentKeys, "enabled", this.enabled, "Whether sleep skip is enabled.", "是否启用多人睡觉跳夜。");
        // Written in lower case, which InfoType.parse accepts back.
        this.appendCommentedIfMissing(lines, presentKeys, "info-type", this.infoType.name().toLowerCase(Locale.ROOT), "How to display sleep skip info: none or overlay. Legacy title/actionbar/bossbar values are treated as overlay.", "跳夜信息显示方式：none 或 overlay。旧的 title/actionbar/bossbar 会自动按 overlay 处理。");
        this.appendCommentedIfMissing(lines, presentKeys, "display-interval-ticks", this.displayIntervalTicks, "How often to refresh the display, in ticks. 1 tick means real-time updates.", "显示刷新间隔，单位 tick。1 tick 表示实时刷新。");
        this.appendCommentedIfMissing(lines, presentKeys, "threshold-source", "\"vanilla-gamerule:playersSleepingPercentage\"", "Sleep skipping follows the vanilla/Paper gamerule playersSleepingPercentage instead of custom ratios.", "睡觉跳夜跟随原版/Paper 的 playersSleepingPercentage gamerule，不再使用自定义比例。");
        this.appendCommentedIfMissing(lines, presentKeys, "ignore-carpet-fake-players", this.ignoreCarpetFakePlayers, "Whether Carpet fake players should be ignored in sleep calculations.", "是否在睡觉统计中忽略 Carpet 假人。");
        this.appendCommentedIfMissing(lines, presentKeys, "count-spectators", this.countSpectators, "Whether spectators count toward the online player total.", "旁观者是否计入在线总人数。");
        // A double is written through string concatenation, for example 4.0, which parseDouble
        // reads back.
        this.appendCommentedIfMissing(lines, presentKeys, "max-extra-ticks-per-tick", this.maxExtraTicksPerTick, "Kept from older configs: the most extra ticks per tick, 0.0 to 20.0.", "沿用旧配置：每 tick 最多额外推进的 tick 数，0.0 到 20.0。");
        return lines;
    }

    /**
     * The two-space indent makes read and supplementMissingKeys treat the line as a key of the
     * section.
     */
    private void appendIfMissing(List<String> lines, Set<String> presentKeys, String key, Object value) {
        if (!presentKeys.contains(key)) {
            lines.add("  " + key + ": " + value);
        }

    }

    /**
     * Emits two comment lines and then the key line, all at two-space indent, or nothing when the
     * key is already present; the comment lines read as blank and are skipped.
     */
    private void appendCommentedIfMissing(List<String> lines, Set<String> presentKeys, String key, Object value, String englishComment, String chineseComment) {
        if (!presentKeys.contains(key)) {
            lines.add("  # " + englishComment);
            lines.add("  # " + chineseComment);
            this.appendIfMissing(lines, presentKeys, key, value);
        }
    }

    /**
     * Accepts only true or false in any case; anything else, including yes, 1 or a quoted value,
     * returns the fallback.
     */
    private boolean parseBoolean(String value, boolean fallback) {
        return "true".equalsIgnoreCase(value) ? true : ("false".equalsIgnoreCase(value) ? false : fallback);
    }

    /**
     * Quotes are removed before parsing. Out-of-range values are clamped, for example 0 becomes 1
     * for the interval keys. Non-numbers keep the fallback.
     */
    private int parseInt(String value, int min, int max, int fallback) {
        try {
            int parsed = Integer.parseInt(stripQuotes(value).trim());
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Example with the 0.0..20.0 range: -3 becomes 0.0, 25 becomes 20.0, and unparsable text keeps
     * the current value.
     */
    private double parseDouble(String value, double min, double max, double fallback) {
        try {
            double parsed = Double.parseDouble(stripQuotes(value).trim());
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns false when the file could not be written.
     */
    private boolean writeConfig(Path path) {
        // Overwrites the whole file with this section only; in this class it is called only when
        // the target file does not exist.
        try {
            this.writeLines(path, this.renderConfigLines());
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Missing parent directories are created first; Files.write with no options creates the file
     * or truncates an existing one.
     */
    private void writeLines(Path path, List<String> lines) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    /**
     * Returns the first line with no leading spaces whose comment-free, trimmed text equals the
     * section name ignoring case, so "Sleep-Acceleration:  # x" matches; returns -1 when there is
     * none.
     */
    private int findTopLevelSection(List<String> lines, String section) {
        for(int i = 0; i < lines.size(); ++i) {
            String content = this.contentOf(lines.get(i));
            if (!content.isBlank() && this.countIndent(this.stripComment(lines.get(i))) == 0 && section.equalsIgnoreCase(content)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first later non-blank line indented no deeper than parentIndent, or
     * the list size when the block runs to the end; blank and comment-only lines never end it.
     */
    private int findBlockEnd(List<String> lines, int startIndex, int parentIndent) {
        for(int i = startIndex + 1; i < lines.size(); ++i) {
            String content = this.contentOf(lines.get(i));
            if (!content.isBlank() && this.countIndent(this.stripComment(lines.get(i))) <= parentIndent) {
                return i;
            }
        }

        return lines.size();
    }

    /**
     * Cuts the line at the first # anywhere in it.
     */
    private String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /**
     * Counts leading spaces only; a tab counts as content, so a tab-indented line has indent 0.
     */
    private int countIndent(String line) {
        int count;
        for(count = 0; count < line.length() && line.charAt(count) == ' '; ++count) {
        }

        return count;
    }

    private String contentOf(String line) {
        return this.stripComment(line).trim();
    }

    /**
     * Returns the lower-cased text before the first colon, or the whole trimmed line when there is
     * no colon, matching how applyScalar normalises keys.
     */
    private String keyOf(String line) {
        int idx = line.indexOf(':');
        if (idx < 0) {
            return line.trim().toLowerCase(Locale.ROOT);
        } else {
            return line.substring(0, idx).trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Removes one matching pair of double or single quotes. A lone quote or a mismatched pair is
     * left in place, and null becomes an empty string.
     */
    private static String stripQuotes(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if (first == '"' && last == '"' || first == '\'' && last == '\'') {
                return trimmed.substring(1, trimmed.length() - 1);
            }
        }

        return trimmed;
    }

    public enum InfoType {
        NONE,
        OVERLAY;

        /**
         * Older names act as aliases: off and disabled mean NONE, while title, actionbar, bossbar
         * and boss-bar mean OVERLAY. Any other value keeps the fallback.
         */
        static InfoType parse(String value, InfoType fallback) {
            String normalized = stripQuotes(value).trim().toLowerCase(Locale.ROOT);
            InfoType type;
            switch (normalized) {
                case "none":
                case "off":
                case "disabled":
                    type = NONE;
                    break;
                case "overlay":
                case "title":
                case "actionbar":
                case "bossbar":
                case "boss-bar":
                    type = OVERLAY;
                    break;
                default:
                    type = fallback;
            }

            return type;
        }
    }
}
