package com.obbetia.flightguard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlightGuardConfigTest {
    @Test
    void generatesSectionThenSupplementsDeletedKeyKeepingEditsAndOtherSections(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        assertEquals("generated default config at " + file, FlightGuardConfig.loadOrCreate(file).loadSummary());
        String edited = Files.readString(file)
            .replace("  boat-max-air-ticks: 40\n", "")
            .replace("boat-max-horizontal-speed: 4.0", "boat-max-horizontal-speed: 6.5")
            .replace("player-violation-threshold: 30", "player-violation-threshold: abc");
        Files.writeString(file, edited + "velocity:\n  enabled: true\n");

        FlightGuardConfig config = FlightGuardConfig.loadOrCreate(file);

        assertEquals("loaded config from " + file + " and supplemented missing keys", config.loadSummary());
        assertEquals(6.5, config.boatMaxHorizontalSpeed);
        assertEquals(30, config.playerViolationThreshold);
        assertEquals(edited + "  boat-max-air-ticks: 40\nvelocity:\n  enabled: true\n", Files.readString(file));
    }

    @Test
    void unknownActionKeepsRubberband(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        Files.writeString(file, "flight-guard:\n  action: fly\n");
        assertEquals("rubberband", FlightGuardConfig.loadOrCreate(file).action);
        Files.writeString(file, "flight-guard:\n  action: Kick\n");
        assertEquals("kick", FlightGuardConfig.loadOrCreate(file).action);
    }
}
