package com.obbetia.playermessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbetia.platform.LoadedModInfo;
import com.obbetia.platform.LoaderType;
import com.obbetia.platform.ModPlatform;
import com.obbetia.platform.PlatformHelper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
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
        PlatformHelper.bind(new ModPlatform() {
            public LoaderType loaderType() { return LoaderType.FABRIC; }
            public Path configDir() { return dir; }
            public Path gameDir() { return dir; }
            public boolean isModLoaded(String modId) { return false; }
            public Optional<String> modVersion(String modId) { return Optional.empty(); }
            public Collection<LoadedModInfo> loadedMods() { return List.of(); }
        });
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
