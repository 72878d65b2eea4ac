/*
 * Loads the Velocity bridge settings from the "velocity:" section of the shared features YAML file
 * and then merges the forwarding secret and hack flags into the FabricProxy-Lite TOML file. When
 * that section is missing, it creates or migrates it from the older flat file. reloadAndApply is
 * the entry point: loadOrCreateConfig reads the lines, and parseSectionConfig or parseFlatConfig
 * collects lowercased key/value pairs. parseMap checks each value against defaults,
 * supplementMissingKeys writes back any absent keys, and applyFabricProxyLiteConfig merges values
 * into the TOML. The parsed config and two status strings sit in volatile fields so readers see
 * the latest reload, while the synchronized reload keeps two reloads from interleaving. YAML
 * handling is line-based: only two-space-indented children of a top-level section are read.
 */
package com.obbetia.velocity;

import com.obbetia.ObbeTiaMod;
import com.obbetia.platform.PlatformHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VelocityBridgeService {
    private static final String CONFIG_FILE = "obbetia-features.yml";
    private static final String LEGACY_CONFIG_FILE = "obbetia-velocity.yml";
    private static final String SECTION = "velocity:";
    private static final String FABRIC_PROXY_FILE = "FabricProxy-Lite.toml";
    /**
     * Used only for the legacy flat file: the key may hold letters, digits, underscore, dot or
     * dash, and group 2 is the rest of the line, possibly empty.
     */
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*([A-Za-z0-9_.-]+)\\s*:\\s*(.*)$");
    /**
     * TOML lines that don't match, such as table headers, comments and blank lines, pass through
     * mergeToml unchanged.
     */
    private static final Pattern TOML_KEY_VALUE = Pattern.compile("^\\s*([A-Za-z0-9_.-]+)\\s*=\\s*(.*)$");
    /**
     * Shared generator behind randomSecret, so every defaults() call draws a fresh secret.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Starts as defaults so the getters work before the first reload.
     */
    private volatile VelocityBridgeConfig config = VelocityBridgeConfig.defaults();
    private volatile String loadSummary = "not loaded";
    private volatile String applySummary = "not applied";

    /**
     * The config is stored before the apply step, so the getters reflect the new file even if
     * writing the TOML fails. A disabled bridge still creates or supplements its YAML section, but
     * the FabricProxy-Lite file is not touched.
     */
    public synchronized void reloadAndApply() {
        VelocityBridgeConfig loaded = loadOrCreateConfig();
        this.config = loaded;
        if (!loaded.enabled) {
            this.applySummary = "disabled";
            return;
        }
        this.applySummary = applyFabricProxyLiteConfig(loaded);
    }

    /**
     * The config is read once into a local so every config field in the summary comes from the
     * same snapshot.
     */
    public String statusSummary() {
        VelocityBridgeConfig current = this.config;
        return "enabled=" + current.enabled
                + ", velocity-version=" + current.velocityVersion
                + ", forwarding=" + current.forwardingMode
                + ", fabricproxy-lite=" + current.fabricProxyLiteModId
                + ", config=" + loadSummary
                + ", apply=" + applySummary;
    }

    public String loadSummary() {
        return loadSummary;
    }

    public String applySummary() {
        return applySummary;
    }

    public boolean isEnabled() {
        return this.config.enabled;
    }

    public String fabricProxyLiteModId() {
        return this.config.fabricProxyLiteModId;
    }

    /**
     * Looks up whichever mod id the current config names, so editing fabricproxy-lite-mod-id
     * changes which mod this checks.
     */
    public boolean isFabricProxyLiteLoaded() {
        return PlatformHelper.isModLoaded(this.config.fabricProxyLiteModId);
    }

    /**
     * Handles three cases: no features file (migrate the legacy file or write defaults), a file
     * with the section (parse it), or a file without it (fill it from the legacy file or
     * defaults).
     */
    private VelocityBridgeConfig loadOrCreateConfig() {
        Path path = PlatformHelper.configDir().resolve(CONFIG_FILE);
        Path legacyPath = PlatformHelper.configDir().resolve(LEGACY_CONFIG_FILE);
        VelocityBridgeConfig defaults = VelocityBridgeConfig.defaults();

        if (!Files.exists(path)) {
            VelocityBridgeConfig initial = defaults;
            if (Files.exists(legacyPath)) {
                try {
                    // If reading or parsing the legacy file throws, initial is still defaults and
                    // control falls through to the default write below.
                    initial = parseFlatConfig(Files.readAllLines(legacyPath, StandardCharsets.UTF_8), defaults);
                    writeNewConfig(path, initial);
                    // The summary reports migration even if the write failed, since writeNewConfig
                    // only logs IO errors.
                    loadSummary = "migrated velocity config from " + legacyPath + " to " + path;
                    return initial;
                } catch (Exception e) {
                    ObbeTiaMod.LOGGER.warn("Velocity legacy config migration failed, using defaults: {}", legacyPath, e);
                }
            }
            // Reached with defaults when there is no legacy file or its migration threw.
            writeNewConfig(path, initial);
            loadSummary = "generated default config at " + path;
            return initial;
        }

        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // The section check decides the source, so a features file holding only other sections
            // still falls back to the legacy file.
            boolean sectionPresent = findTopLevelSection(lines, SECTION) >= 0;
            boolean migratedFromLegacy = false;
            VelocityBridgeConfig parsed;
            if (sectionPresent) {
                parsed = parseSectionConfig(lines, defaults);
            } else if (Files.exists(legacyPath)) {
                parsed = parseFlatConfig(Files.readAllLines(legacyPath, StandardCharsets.UTF_8), defaults);
                migratedFromLegacy = true;
            } else {
                // These defaults carry a freshly generated secret, which the supplement step below
                // writes into the file so later loads keep it.
                parsed = defaults;
            }
            // This always runs, so a file without the section gets one appended, filled from the
            // legacy file or from defaults, on the first load. A failed write keeps the values
            // already read and leaves the file as it was.
            boolean supplemented = false;
            try {
                supplemented = supplementMissingKeys(path, lines, parsed);
            } catch (IOException e) {
                ObbeTiaMod.LOGGER.warn("Velocity bridge config supplement failed, keeping existing file: {}", path, e);
            }
            if (migratedFromLegacy && supplemented) {
                loadSummary = "loaded config from " + path + " and migrated velocity section from " + legacyPath;
            } else {
                loadSummary = supplemented
                        ? "loaded config from " + path + " and supplemented missing keys"
                        : "loaded config from " + path;
            }
            return parsed;
        } catch (Exception e) {
            // The file is left as it is, since the other features keep their sections in it too.
            ObbeTiaMod.LOGGER.warn("Velocity bridge config load failed, using defaults: {}", path, e);
            loadSummary = "failed to read config, using defaults: " + path;
            return defaults;
        }
    }

    /**
     * Any line at indent zero switches the section on or off, so another top-level key ends the
     * velocity block. Duplicate keys keep the last value. For example, "velocity:" followed by "
     * enabled: yes" gives enabled=yes, while "    nested: x" at indent four is skipped.
     */
    private VelocityBridgeConfig parseSectionConfig(List<String> lines, VelocityBridgeConfig defaults) {
        Map<String, String> kv = new LinkedHashMap<>();
        boolean inSection = false;
        for (String raw : lines) {
            String noComment = stripComment(raw);
            if (noComment.isBlank()) {
                continue;
            }
            int indent = countIndent(noComment);
            String line = noComment.trim();
            if (indent == 0) {
                // Comments are stripped before the trim, so "Velocity:   # bridge" still matches
                // because the comparison ignores case.
                inSection = SECTION.equalsIgnoreCase(line);
                continue;
            }
            // Only direct children of the section (two-space indent) are read
            if (!inSection || indent != 2) {
                continue;
            }
            int idx = line.indexOf(':');
            // Skips lines with no colon, and lines that start with one, since they have no key.
            if (idx <= 0) {
                continue;
            }
            String key = line.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(idx + 1).trim();
            kv.put(key, unquote(value));
        }
        return parseMap(kv, defaults);
    }

    /**
     * The legacy file has no sections: any matching line at any indent counts. Only lines starting
     * with '#' are treated as comments, so an inline '#' stays part of the value.
     */
    private VelocityBridgeConfig parseFlatConfig(List<String> lines, VelocityBridgeConfig defaults) {
        Map<String, String> kv = new LinkedHashMap<>();
        for (String raw : lines) {
            if (raw == null) {
                continue;
            }
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher matcher = KEY_VALUE.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            kv.put(matcher.group(1).trim().toLowerCase(Locale.ROOT), unquote(matcher.group(2).trim()));
        }
        return parseMap(kv, defaults);
    }

    /**
     * Each key is checked on its own, so one bad value falls back to its default without affecting
     * the others. Missing keys also take the defaults.
     */
    private VelocityBridgeConfig parseMap(Map<String, String> kv, VelocityBridgeConfig defaults) {
        VelocityBridgeConfig cfg = new VelocityBridgeConfig();
        cfg.enabled = parseBoolean(kv.get("enabled"), defaults.enabled);
        // For example, " Modern " becomes "modern", while "none" falls back to the default mode.
        cfg.forwardingMode = parseForwarding(kv.get("forwarding-mode"), defaults.forwardingMode);
        // A secret shorter than eight characters, such as "abc", falls back to the default secret,
        // which is random hex unless the defaults came from elsewhere.
        cfg.forwardingSecret = parseSecret(kv.get("forwarding-secret"), defaults.forwardingSecret);
        cfg.autoWriteFabricProxyLite = parseBoolean(kv.get("auto-write-fabricproxy-lite"), defaults.autoWriteFabricProxyLite);
        // Names holding a path separator or ".." are rejected, so the TOML path always resolves to
        // a direct child of the config directory.
        cfg.fabricProxyLiteFile = sanitizeFileName(kv.get("fabricproxy-lite-file"), defaults.fabricProxyLiteFile);
        cfg.fabricProxyLiteModId = sanitizeModId(kv.get("fabricproxy-lite-mod-id"), defaults.fabricProxyLiteModId);
        cfg.hackOnlineMode = parseBoolean(kv.get("hack-online-mode"), defaults.hackOnlineMode);
        cfg.hackEarlySend = parseBoolean(kv.get("hack-early-send"), defaults.hackEarlySend);
        cfg.hackMessageChain = parseBoolean(kv.get("hack-message-chain"), defaults.hackMessageChain);
        cfg.disconnectMessage = parseText(kv.get("disconnect-message"), defaults.disconnectMessage);
        cfg.velocityVersion = sanitizeVersion(kv.get("velocity-version"), defaults.velocityVersion);
        return cfg;
    }

    /**
     * Returns true only when it wrote the file. A missing section is appended whole; otherwise
     * only absent keys are inserted into the existing block.
     */
    private boolean supplementMissingKeys(Path path, List<String> lines, VelocityBridgeConfig cfg) throws IOException {
        int sectionIndex = findTopLevelSection(lines, SECTION);
        if (sectionIndex < 0) {
            List<String> updated = new ArrayList<>(lines);
            // Keeps one blank line between the previous content and the appended block.
            if (!updated.isEmpty() && !updated.get(updated.size() - 1).isBlank()) {
                updated.add("");
            }
            updated.addAll(renderConfigSectionLines(cfg));
            writeLines(path, updated);
            return true;
        }

        // With parent indent zero, the block ends at the next non-blank line with indent zero, or
        // at the end of the list.
        int sectionEnd = findBlockEnd(lines, sectionIndex, 0);
        Set<String> present = new HashSet<>();
        // Missing keys go right after the last existing key of the section
        int insertAt = sectionEnd;
        for (int i = sectionIndex + 1; i < sectionEnd; i++) {
            String noComment = stripComment(lines.get(i));
            // Only two-space lines count as keys, so deeper nested lines neither mark a key
            // present nor move the insert point. For example, with the section at index 3, keys at
            // 4 and 5, a blank line at 6 and "other:" at 7, sectionEnd is 7 and insertAt is 6.
            if (noComment.isBlank() || countIndent(noComment) != 2) {
                continue;
            }
            String key = keyOf(contentOf(lines.get(i)));
            present.add(key);
            insertAt = i + 1;
        }

        // Present keys were lowercased by keyOf, matching the lowercase names renderMissingKeys
        // checks.
        List<String> missing = renderMissingKeys(present, cfg);
        if (missing.isEmpty()) {
            return false;
        }

        List<String> updated = new ArrayList<>(lines);
        // Inserting rather than appending keeps the lines after the section, including other
        // features' blocks, in place.
        updated.addAll(insertAt, missing);
        writeLines(path, updated);
        return true;
    }

    /**
     * Write failures are only logged, so callers go on with the in-memory config.
     */
    private void writeNewConfig(Path path, VelocityBridgeConfig cfg) {
        try {
            writeLines(path, renderConfigSectionLines(cfg));
        } catch (IOException e) {
            ObbeTiaMod.LOGGER.warn("Failed to write velocity bridge config: {}", path, e);
        }
    }

    /**
     * Produces a file holding only the header comments and the velocity section, with all eleven
     * keys.
     */
    private List<String> renderConfigSectionLines(VelocityBridgeConfig cfg) {
        List<String> lines = new ArrayList<>();
        lines.add("# ObbeTia Velocity bridge config");
        lines.add("# Supports Velocity " + cfg.velocityVersion);
        lines.add("# Requires FabricProxy-Lite on Fabric server side.");
        lines.add("# If you use velocity forwarding mode = modern, keep same secret with velocity.toml forwarding-secret.");
        lines.add(SECTION);
        // An empty set counts every key as missing, so all of them are rendered in the fixed
        // order.
        lines.addAll(renderMissingKeys(Set.of(), cfg));
        return lines;
    }

    /**
     * The secret and disconnect message are quoted and escaped so unquote can restore them; the
     * other values are written bare.
     */
    private List<String> renderMissingKeys(Set<String> presentKeys, VelocityBridgeConfig cfg) {
        List<String> lines = new ArrayList<>();
        appendIfMissing(lines, presentKeys, "enabled", Boolean.toString(cfg.enabled));
        appendIfMissing(lines, presentKeys, "forwarding-mode", cfg.forwardingMode);
        appendIfMissing(lines, presentKeys, "forwarding-secret", quote(cfg.forwardingSecret));
        appendIfMissing(lines, presentKeys, "auto-write-fabricproxy-lite", Boolean.toString(cfg.autoWriteFabricProxyLite));
        appendIfMissing(lines, presentKeys, "fabricproxy-lite-mod-id", cfg.fabricProxyLiteModId);
        appendIfMissing(lines, presentKeys, "fabricproxy-lite-file", cfg.fabricProxyLiteFile);
        appendIfMissing(lines, presentKeys, "hack-online-mode", Boolean.toString(cfg.hackOnlineMode));
        appendIfMissing(lines, presentKeys, "hack-early-send", Boolean.toString(cfg.hackEarlySend));
        appendIfMissing(lines, presentKeys, "hack-message-chain", Boolean.toString(cfg.hackMessageChain));
        appendIfMissing(lines, presentKeys, "disconnect-message", quote(cfg.disconnectMessage));
        appendIfMissing(lines, presentKeys, "velocity-version", cfg.velocityVersion);
        return lines;
    }

    private void appendIfMissing(List<String> lines, Set<String> presentKeys, String key, String value) {
        if (!presentKeys.contains(key)) {
            // The two-space indent matches the only depth parseSectionConfig reads.
            lines.add("  " + key + ": " + value);
        }
    }

    private String quote(String value) {
        return "\"" + escape(value) + "\"";
    }

    /**
     * Returns the first match. The indent is measured on the comment-stripped raw line, and the
     * name is compared after the trim, ignoring case.
     */
    private int findTopLevelSection(List<String> lines, String section) {
        for (int i = 0; i < lines.size(); i++) {
            String content = contentOf(lines.get(i));
            if (content.isBlank()) {
                continue;
            }
            if (countIndent(stripComment(lines.get(i))) != 0) {
                continue;
            }
            if (section.equalsIgnoreCase(content)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Blank and comment-only lines never end a block, so a comment between keys keeps the block
     * open.
     */
    private int findBlockEnd(List<String> lines, int startIndex, int parentIndent) {
        for (int i = startIndex + 1; i < lines.size(); i++) {
            String content = contentOf(lines.get(i));
            if (content.isBlank()) {
                continue;
            }
            if (countIndent(stripComment(lines.get(i))) <= parentIndent) {
                return i;
            }
        }
        return lines.size();
    }

    /**
     * Cuts at the first '#' anywhere on the line, without regard to quotes.
     */
    private String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /**
     * Counts spaces only, so a tab-indented line measures zero and is treated as top-level.
     */
    private int countIndent(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private String contentOf(String line) {
        return stripComment(line).trim();
    }

    /**
     * A line without a colon yields its whole trimmed text as the key.
     */
    private String keyOf(String line) {
        int idx = line.indexOf(':');
        if (idx < 0) {
            return line.trim().toLowerCase(Locale.ROOT);
        }
        return line.substring(0, idx).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Joins with "\n" and adds a trailing newline, creating missing parent directories first.
     */
    private void writeLines(Path path, List<String> lines) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(path, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * The checks run in order: the mod must be loaded, then auto-write must be on. Either failure
     * returns a reason without touching the file.
     */
    private String applyFabricProxyLiteConfig(VelocityBridgeConfig cfg) {
        if (!PlatformHelper.isModLoaded(cfg.fabricProxyLiteModId)) {
            return "fabricproxy-lite mod not loaded (id=" + cfg.fabricProxyLiteModId + ")";
        }
        if (!cfg.autoWriteFabricProxyLite) {
            return "auto-write disabled";
        }

        Path path = PlatformHelper.configDir().resolve(cfg.fabricProxyLiteFile);
        try {
            List<String> existing = Files.exists(path)
                    ? Files.readAllLines(path, StandardCharsets.UTF_8)
                    : new ArrayList<>();
            // A missing or empty file gets a header line, and mergeToml then appends all five
            // managed keys after it.
            if (existing.isEmpty()) {
                existing.add("# Auto-generated by ObbeTia");
            }
            List<String> merged = mergeToml(existing, cfg);
            Files.createDirectories(path.getParent());
            // Files.write ends each line with the platform line separator, unlike writeLines
            // above.
            Files.write(path, merged, StandardCharsets.UTF_8);
            return "wrote " + path;
        } catch (Exception e) {
            ObbeTiaMod.LOGGER.warn("Failed to write FabricProxy-Lite config: {}", path, e);
            return "failed to write " + path + ": " + e.getClass().getSimpleName();
        }
    }

    // Replaces managed keys in place and appends any that were not present
    private List<String> mergeToml(List<String> lines, VelocityBridgeConfig cfg) {
        // Each flag records that a key was replaced in place, so the loop after the copy appends
        // only the keys that never appeared.
        boolean seenSecret = false;
        boolean seenHackOnlineMode = false;
        boolean seenHackEarlySend = false;
        boolean seenHackMessageChain = false;
        boolean seenDisconnectMessage = false;

        List<String> output = new ArrayList<>(lines.size() + 8);
        for (String raw : lines) {
            // A null entry becomes an empty line, which does not match and is copied as blank.
            String line = raw == null ? "" : raw;
            Matcher matcher = TOML_KEY_VALUE.matcher(line);
            if (!matcher.matches()) {
                output.add(line);
                continue;
            }

            // Lowercasing lets "HackOnlineMode" or "hackonlinemode" match. A duplicated key is
            // rewritten at each occurrence.
            String key = matcher.group(1).trim().toLowerCase(Locale.ROOT);
            if ("secret".equals(key)) {
                // The secret is escaped so quotes or backslashes in it cannot end the TOML string
                // early.
                output.add("secret = \"" + escape(cfg.forwardingSecret) + "\"");
                seenSecret = true;
                continue;
            }
            if ("hackonlinemode".equals(key)) {
                output.add("hackOnlineMode = " + cfg.hackOnlineMode);
                seenHackOnlineMode = true;
                continue;
            }
            if ("hackearlysend".equals(key)) {
                output.add("hackEarlySend = " + cfg.hackEarlySend);
                seenHackEarlySend = true;
                continue;
            }
            if ("hackmessagechain".equals(key)) {
                output.add("hackMessageChain = " + cfg.hackMessageChain);
                seenHackMessageChain = true;
                continue;
            }
            if ("disconnectmessage".equals(key)) {
                output.add("disconnectMessage = \"" + escape(cfg.disconnectMessage) + "\"");
                seenDisconnectMessage = true;
                continue;
            }

            output.add(line);
        }

        if (!seenSecret) {
            output.add("secret = \"" + escape(cfg.forwardingSecret) + "\"");
        }
        if (!seenHackOnlineMode) {
            output.add("hackOnlineMode = " + cfg.hackOnlineMode);
        }
        if (!seenHackEarlySend) {
            output.add("hackEarlySend = " + cfg.hackEarlySend);
        }
        if (!seenHackMessageChain) {
            output.add("hackMessageChain = " + cfg.hackMessageChain);
        }
        if (!seenDisconnectMessage) {
            output.add("disconnectMessage = \"" + escape(cfg.disconnectMessage) + "\"");
        }
        return output;
    }

    /**
     * Accepts true/yes/on/1 and false/no/off/0 in any case, so "Yes" gives true, while "maybe"
     * returns the fallback.
     */
    private static boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(v) || "yes".equals(v) || "on".equals(v) || "1".equals(v)) {
            return true;
        }
        if ("false".equals(v) || "no".equals(v) || "off".equals(v) || "0".equals(v)) {
            return false;
        }
        return fallback;
    }

    /**
     * Only modern, legacy and bungee are kept, always in lowercase.
     */
    private static String parseForwarding(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if ("modern".equals(v) || "legacy".equals(v) || "bungee".equals(v)) {
            return v;
        }
        return fallback;
    }

    private static String parseSecret(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String v = raw.trim();
        return v.length() >= 8 ? v : fallback;
    }

    private static String sanitizeFileName(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String v = raw.trim();
        if (v.contains("/") || v.contains("\\") || v.contains("..")) {
            return fallback;
        }
        return v;
    }

    /**
     * After lowercasing, only letters, digits, underscore, dash and dot may remain; "Fabric Proxy"
     * fails on the space and falls back.
     */
    private static String sanitizeModId(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return v.matches("[a-z0-9_\\-.]+") ? v : fallback;
    }

    /**
     * Any non-blank text is accepted, since the version is only shown in the header comment and
     * the status line.
     */
    private static String sanitizeVersion(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        return raw.trim();
    }

    private static String parseText(String raw, String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        return raw.trim();
    }

    private static String unquote(String value) {
        // Quotes are removed only when both ends match; inside double quotes the escapes that
        // escape() writes are undone, so a backslash or quote survives a round trip.
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            String inner = value.substring(1, value.length() - 1);
            // The regex drops the backslash before any character, so the file text "a\\b" inside
            // double quotes reads back as a\b.
            return value.startsWith("\"") ? inner.replaceAll("\\\\(.)", "$1") : inner;
        }
        return value;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. For example, a"b becomes a\"b.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * 24 random bytes become 48 lowercase hex characters, well above the eight-character minimum
     * parseSecret requires.
     */
    private static String randomSecret() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * A plain holder with no setters: its fields are filled only by defaults() or parseMap and
     * read directly by the enclosing service.
     */
    public static final class VelocityBridgeConfig {
        private boolean enabled;
        private String forwardingMode;
        private String forwardingSecret;
        private boolean autoWriteFabricProxyLite;
        private String fabricProxyLiteFile;
        private String fabricProxyLiteModId;
        private boolean hackOnlineMode;
        private boolean hackEarlySend;
        private boolean hackMessageChain;
        private String disconnectMessage;
        private String velocityVersion;

        /**
         * The bridge is off by default. Each call generates a new random secret, so two default
         * configs never share one.
         */
        private static VelocityBridgeConfig defaults() {
            VelocityBridgeConfig cfg = new VelocityBridgeConfig();
            cfg.enabled = false;
            cfg.forwardingMode = "modern";
            cfg.forwardingSecret = VelocityBridgeService.randomSecret();
            cfg.autoWriteFabricProxyLite = true;
            cfg.fabricProxyLiteFile = FABRIC_PROXY_FILE;
            cfg.fabricProxyLiteModId = "fabricproxy-lite";
            cfg.hackOnlineMode = true;
            cfg.hackEarlySend = false;
            cfg.hackMessageChain = false;
            cfg.disconnectMessage = "This server requires you to connect with Velocity.";
            cfg.velocityVersion = "3.5.0-SNAPSHOT";
            return cfg;
        }
    }
}
