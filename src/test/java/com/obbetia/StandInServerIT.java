package com.obbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.modrinth.ModrinthStandIn;

/**
 * The jobs through the stand-in server, with the mod jar in mods/ and its mixins applied.
 */
class StandInServerIT {
    @TempDir
    Path gameDir;

    private void writeConfig(String text) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/obbetia-features.yml"), text);
    }

    private String config(String name) throws IOException {
        return Files.readString(gameDir.resolve("config").resolve(name));
    }

    @Test
    void startLoadsConfigsConsoleMessagesAndVelocityBridge() throws Exception {
        writeConfig("player-messages:\n  join-message: \"Welcome %player% (%uuid%)\"\nvelocity:\n  enabled: true\n");
        Files.writeString(gameDir.resolve("config/FabricProxy-Lite.toml"), "# kept\nsecret = \"old\"\n");
        Files.createDirectories(gameDir.resolve("mods"));
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(gameDir.resolve("mods/fabricproxy-lite.jar")))) {
            jar.putNextEntry(new ZipEntry("fabric.mod.json"));
            jar.write("{\"schemaVersion\": 1, \"id\": \"fabricproxy-lite\", \"version\": \"2.9.0\"}".getBytes(StandardCharsets.UTF_8));
        }
        try (StandInServer server = StandInServer.start(gameDir)) {
            assertTrue(server.printed("ObbeTia initialized."));
            assertTrue(server.printed("ObbeTia 已禁用 Vanilla 控制台输入线程。"));
            assertTrue(server.printed("no compatibility host detected"));
            server.await("================ ObbeTia 1.3.0");
            server.await("Alerts: nothing needs attention.");
            String features = config("obbetia-features.yml");
            for (String section : new String[] {"mcdr-compatibility:", "flight-guard:", "player-messages:", "sleep-acceleration:", "velocity:"}) {
                assertTrue(features.contains("\n" + section) || features.startsWith(section), section);
            }
            String toml = config("FabricProxy-Lite.toml");
            assertTrue(toml.startsWith("# kept\n") && !toml.contains("\"old\"") && toml.contains("hackOnlineMode = true"), toml);

            server.send("join Steve");
            UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
            server.await("Welcome Steve (" + steve + ")");
            server.send("chat Steve hello there");
            server.await("[Server thread/INFO]: <Steve> hello there");
            Thread.sleep(1_000L); // tps and mspt answer once ticks have been measured
            server.send("tps");
            server.await("TPS from last 5s, 1m, 5m, 15m: 20.0, 20.0, 20.0, 20.0");
            server.send("mspt");
            server.await("Server tick times (avg/min/max) from last 5s, 10s, 1m:");
            server.send("leave Steve");
            server.await("Steve left the game");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void flightGuardAndSleepSkipRunOnServerTicks() throws Exception {
        writeConfig("flight-guard:\n  grace-ticks-after-join: 1\n  player-max-air-ticks: 5\n");
        try (StandInServer server = StandInServer.start(gameDir)) {
            server.send("join Steve");
            server.send("join Alex");
            server.send("move Steve 0 66 0 air");
            server.await("Steve was moved back to (0.0, 66.0, 0.0)");
            server.send("time set 13000");
            server.send("sleep Alex");
            server.await("[Alex's action bar] 1/2 players sleeping");
            server.send("gamerule playersSleepingPercentage 50");
            server.await("[Alex's action bar] Sleeping through this night");
            server.await("Alex woke up");
            server.stop();
        }
    }

    @Test
    void panelHostKeepsVanillaConsoleChatAndJoinLog() throws Exception {
        writeConfig("velocity:\n  enabled: true\n");
        try (StandInServer server = StandInServer.start(gameDir, "-Dobbetia.compatibility.host=mcsmanager")) {
            assertTrue(server.printed("preserving vanilla console input because auto-detected compatibility host MCSManager"));
            assertFalse(server.printed("已禁用"));
            server.await("Velocity bridge is enabled but fabricproxy-lite is not loaded: fabricproxy-lite mod not loaded");
            server.await("Compatibility mode is active: detected MCSManager");
            server.send("join Steve");
            server.await("Steve joined the game");
            server.send("chat Steve hi");
            assertFalse(server.await("<Steve> hi").contains("[Server thread/INFO]:"));
            server.stop();
        }
    }

    @Test
    void withoutTerminalTheVanillaConsoleReadsCommands() throws Exception {
        try (StandInServer server = StandInServer.start(gameDir, "-Dorg.jline.terminal.dumb=false")) {
            assertTrue(server.printed("restored vanilla console input"));
            server.send("list");
            server.await("There are 0 of a max of 20 players online");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void updateIsAnnouncedToConsoleAndAdminsOnly() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ModrinthStandIn.main(new String[] {Integer.toString(port), "obbetia", "1.3.0:fabric:26.1.2", "1.4.0:fabric:26.1.2"});
        try (StandInServer server = StandInServer.start(gameDir, "-Dobbetia.modrinth.api=http://127.0.0.1:" + port)) {
            server.await("[ObbeTia] Update available: 1.3.0 -> 1.4.0");
            server.send("join Admin op");
            server.await("[to Admin] [ObbeTia] 发现新版本 1.3.0 -> 1.4.0");
            server.await("[to Admin] [ObbeTia] [Modrinth 版本页]  [点击复制链接]");
            server.send("join Steve");
            server.send("list");
            server.await("players online: Admin, Steve");
            assertFalse(server.printed("[to Steve]"));
            server.stop();
        }
    }
}
