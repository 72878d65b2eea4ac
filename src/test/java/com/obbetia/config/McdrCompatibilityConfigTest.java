package com.obbetia.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McdrCompatibilityConfigTest {
    @Test
    void appendsSectionToSharedFileThenSupplementsDeletedKey(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        Files.writeString(file, "velocity:\n  enabled: false\n");
        assertEquals("loaded config from " + file + " and supplemented missing keys",
            McdrCompatibilityConfig.loadOrCreate(file).loadSummary());
        String generated = Files.readString(file);
        assertTrue(generated.startsWith("velocity:\n  enabled: false\n\n# "), generated);
        String edited = generated.replace("  auto-detect: true\n", "").replace("preserve-stdout: true", "preserve-stdout: false");
        Files.writeString(file, edited);

        McdrCompatibilityConfig config = McdrCompatibilityConfig.loadOrCreate(file);

        assertFalse(config.preserveStdout);
        assertEquals(edited + "  auto-detect: true\n", Files.readString(file));
        assertEquals("enabled=false, auto-detect=true, preserve-stdout=false, preserve-vanilla-console-input=true, "
            + "preserve-chat-log=true, preserve-join-leave-log=true", config.describeConfig());
    }

    @Test
    void unreadableFileKeepsDefaultsAndIsNotRewritten(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        byte[] notUtf8 = {'m', 'c', 'd', 'r', '-', (byte) 0xC3, (byte) 0x28, '\n'};
        Files.write(file, notUtf8);

        McdrCompatibilityConfig config = McdrCompatibilityConfig.loadOrCreate(file);

        assertEquals("failed to read config, using defaults: " + file, config.loadSummary());
        assertTrue(config.autoDetect);
        assertArrayEquals(notUtf8, Files.readAllBytes(file));
    }
}
