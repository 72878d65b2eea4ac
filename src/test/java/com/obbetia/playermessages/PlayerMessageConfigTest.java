package com.obbetia.playermessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbetia.TestPlatform;
import com.obbetia.platform.PlatformHelper;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerMessageConfigTest {
    @Test
    void generatesQuotedTemplatesThenSupplementsDeletedKeyKeepingEditedTemplate(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("obbetia-features.yml");
        PlayerMessageConfig.loadOrCreate(file);
        String edited = Files.readString(file)
            .replace("  leave-message: \"%player% left the game\"\n", "")
            .replace("\"%player% joined the game\"", "'Hi %player% (%uuid%)'");
        Files.writeString(file, edited);

        PlayerMessageConfig config = PlayerMessageConfig.loadOrCreate(file);

        assertEquals("Hi %player% (%uuid%)", config.joinMessage);
        assertEquals(edited + "  leave-message: \"%player% left the game\"\n", Files.readString(file));
    }

    @Test
    void serviceGatesJoinAndLeaveMessagesByEnabled(@TempDir Path dir) throws Exception {
        PlatformHelper.bind(new TestPlatform(dir));
        Path file = dir.resolve("obbetia-features.yml");
        PlayerMessageService service = new PlayerMessageService();

        Files.writeString(file, "player-messages:\n  enabled: false\n  join-message-enabled: true\n  leave-message-enabled: true\n");
        service.reloadConfig();
        assertFalse(service.isJoinMessageEnabled());
        assertFalse(service.isLeaveMessageEnabled());

        Files.writeString(file, "player-messages:\n  enabled: true\n  join-message-enabled: true\n  leave-message-enabled: false\n");
        service.reloadConfig();
        assertTrue(service.isJoinMessageEnabled());
        assertFalse(service.isLeaveMessageEnabled());
    }
}
