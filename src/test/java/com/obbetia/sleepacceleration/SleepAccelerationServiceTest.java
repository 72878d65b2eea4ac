package com.obbetia.sleepacceleration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbetia.TestPlatform;
import com.obbetia.platform.PlatformHelper;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SleepAccelerationServiceTest {
    @TempDir
    Path configDir;
    private final DedicatedServer server = new DedicatedServer();
    private final ServerLevel overworld = server.overworld();
    private final SleepAccelerationService sleep = new SleepAccelerationService();
    private ServerPlayer steve;
    private ServerPlayer alex;

    @BeforeEach
    void twoPlayersAtNight() {
        PlatformHelper.bind(new TestPlatform(configDir));
        sleep.reloadConfig();
        steve = join("Steve");
        alex = join("Alex");
        overworld.setDayTime(13000L);
        overworld.setWeatherParameters(0, 6000, true, false);
    }

    private ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(overworld, name, UUID.randomUUID(), new Vec3(0.0D, 64.0D, 0.0D), 0);
        server.getPlayerList().placeNewPlayer(new Connection(), player, new CommonListenerCookie(0));
        return player;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            overworld.tick();
            sleep.onServerTick(server);
        }
    }

    @Test
    void oneSleeperOfTwoKeepsTheNightAtTheDefaultPercentage() {
        steve.startSleeping();
        tick(150);
        assertTrue(steve.isSleeping());
        assertEquals(13150L, overworld.getDayTime());
        assertEquals("1/2 players sleeping", SleepAccelerationService.createOverlayMessage(1, 2).getString());
    }

    @Test
    void enoughDeepSleepersSkipTheNightAndClearTheRain() {
        overworld.getGameRules().set(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE, "50");
        steve.startSleeping();
        tick(99);
        assertTrue(steve.isSleeping());
        tick(1);
        assertEquals(24000L, overworld.getDayTime());
        assertFalse(steve.isSleeping());
        assertFalse(overworld.isRaining());
    }

    @Test
    void spectatorsAreNotCountedAndNeedAtLeastOneSleeper() {
        alex.setGameMode("spectator");
        steve.startSleeping();
        tick(100);
        assertEquals(24000L, overworld.getDayTime());
        assertEquals(1, SleepAccelerationService.sleepersNeeded(2, 0));
    }
}
