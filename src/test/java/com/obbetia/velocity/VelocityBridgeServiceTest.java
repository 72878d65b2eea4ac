/*
 * Checks that VelocityBridgeService handles a shared obbetia-features.yml that is not valid UTF-8.
 * It must report that it fell back to defaults and leave the file's bytes as they were.
 */
package com.obbetia.velocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obbetia.TestPlatform;
import com.obbetia.platform.PlatformHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelocityBridgeServiceTest {
    @Test
    void unreadableSharedFileIsNotRewritten(@TempDir Path dir) throws Exception {
        PlatformHelper.bind(new TestPlatform(dir));
        Path file = dir.resolve("obbetia-features.yml");
        byte[] notUtf8 = {'v', 'e', 'l', 'o', 'c', 'i', 't', 'y', ':', (byte) 0xC3, (byte) 0x28, '\n'};
        Files.write(file, notUtf8);
        VelocityBridgeService bridge = new VelocityBridgeService();

        bridge.reloadAndApply();

        assertEquals("failed to read config, using defaults: " + file, bridge.loadSummary());
        // The unreadable file must survive byte for byte rather than be overwritten with defaults.
        assertArrayEquals(notUtf8, Files.readAllBytes(file));
    }
}
