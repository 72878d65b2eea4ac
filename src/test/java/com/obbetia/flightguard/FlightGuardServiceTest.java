package com.obbetia.flightguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbetia.TestPlatform;
import com.obbetia.platform.PlatformHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlightGuardServiceTest {
    @TempDir
    Path configDir;
    private final DedicatedServer server = new DedicatedServer();
    private final FlightGuardService guard = new FlightGuardService();

    private ServerPlayer join(String settings) throws IOException {
        Files.writeString(configDir.resolve("obbetia-features.yml"), "flight-guard:\n  grace-ticks-after-join: 0\n"
                + "  player-max-air-ticks: 5\n  boat-max-air-ticks: 5\n" + settings);
        PlatformHelper.bind(new TestPlatform(configDir));
        guard.reloadConfig();
        ServerPlayer player = new ServerPlayer(server.overworld(), "Steve", UUID.randomUUID(), new Vec3(0.0D, 64.0D, 0.0D), 0);
        server.getPlayerList().placeNewPlayer(new Connection(), player, new CommonListenerCookie(0));
        guard.onPlayerJoin(player);
        return player;
    }

    /** The player rises two blocks and hovers there for the given ticks. */
    private void hover(ServerPlayer player, int ticks) {
        player.setPos(0.0D, 66.0D, 0.0D);
        player.setOnGround(false);
        for (int i = 0; i < ticks; i++) {
            guard.onServerTick(server);
        }
    }

    @Test
    void hoveringPlayerIsRubberbandedAndCountedOnce() throws IOException {
        ServerPlayer player = join("");
        hover(player, 8);
        assertTrue(player.onGround());
        assertTrue(guard.profileSummary().contains("suspicious=3, rubberbands=1, kicks=0"), guard.profileSummary());
    }

    @Test
    void monitorOnlyLogsAndKickDisconnects() throws IOException {
        ServerPlayer watched = join("  action: monitor\n");
        hover(watched, 8);
        assertFalse(watched.onGround());
        assertTrue(guard.profileSummary().contains("rubberbands=0, kicks=0"), guard.profileSummary());

        ServerPlayer kicked = join("  action: kick\n");
        hover(kicked, 8);
        server.tickServer();
        assertTrue(kicked.isRemoved());
    }

    @Test
    void creativeAndDamageGraceAreNotChecked() throws IOException {
        ServerPlayer creative = join("");
        creative.setGameMode("creative");
        hover(creative, 8);
        assertTrue(guard.profileSummary().contains("suspicious=0"), guard.profileSummary());

        ServerPlayer hurt = join("  grace-ticks-after-damage: 20\n");
        guard.onPlayerDamaged(hurt);
        hover(hurt, 8);
        assertTrue(guard.profileSummary().contains("suspicious=0"), guard.profileSummary());
        hover(hurt, 20);
        assertTrue(guard.profileSummary().contains("rubberbands=1"), guard.profileSummary());
    }

    @Test
    void boatIsJudgedByBoatLimits() throws IOException {
        ServerPlayer rider = join("  player-max-air-ticks: 1000\n");
        AbstractBoat boat = new AbstractBoat(server.overworld(), rider.position());
        rider.startRiding(boat);
        boat.setPos(0.0D, 66.0D, 0.0D);
        boat.setOnGround(false);
        hover(rider, 9);
        assertTrue(guard.profileSummary().startsWith("checked-players=0, checked-boats=9, suspicious=3, rubberbands=1"), guard.profileSummary());
    }

    @Test
    void ridersOfOtherVehiclesAreNotChecked() throws IOException {
        ServerPlayer rider = join("");
        rider.startRiding(new Entity(server.overworld(), UUID.randomUUID(), rider.position()));
        hover(rider, 8);
        assertTrue(guard.profileSummary().startsWith("checked-players=0, checked-boats=0, suspicious=0"), guard.profileSummary());
    }

    @Test
    void movingFurtherThanATeleportEveryTickIsScored() throws IOException {
        ServerPlayer player = join("");
        for (int tick = 1; tick <= 50; tick++) {
            player.setPos(9.0D * tick, 66.0D, 0.0D);
            player.setOnGround(false);
            guard.onServerTick(server);
        }
        assertTrue(guard.profileSummary().contains("rubberbands=1"), guard.profileSummary());
    }
}
