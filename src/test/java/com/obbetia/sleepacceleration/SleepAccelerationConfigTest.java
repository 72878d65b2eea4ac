package com.obbetia.sleepacceleration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SleepAccelerationConfigTest {
    @TempDir
    Path dir;

    @Test
    void legacyValuesSurviveMigrationAndTheNextStart() throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        Path legacy = dir.resolve("obbetia-sleep-acceleration.yml");
        Files.writeString(legacy, "sleep-acceleration:\n  info-type: none\n  max-extra-ticks-per-tick: 8\n");
        assertEquals("migrated config from " + legacy + " to " + file, SleepAccelerationConfig.loadOrCreate(file, legacy).loadSummary());

        SleepAccelerationConfig config = SleepAccelerationConfig.loadOrCreate(file, legacy);

        assertEquals("loaded config from " + file, config.loadSummary());
        assertEquals(SleepAccelerationConfig.InfoType.NONE, config.infoType);
        assertEquals(8.0D, config.maxExtraTicksPerTick);
    }

    @Test
    void unreadableSharedFileIsNotRewritten() throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        byte[] notUtf8 = {'v', 'e', 'l', 'o', 'c', 'i', 't', 'y', ':', (byte) 0xC3, (byte) 0x28, '\n'};
        Files.write(file, notUtf8);

        assertEquals("failed to read config, using defaults: " + file, SleepAccelerationConfig.loadOrCreate(file).loadSummary());
        assertArrayEquals(notUtf8, Files.readAllBytes(file));
    }
}
