/*
 * On each server tick, decides whether enough overworld players are sleeping to skip the night,
 * and otherwise shows a sleeping count as an action-bar overlay. Players are filtered by the
 * config's Carpet and spectator rules. The number needed comes from the playersSleepingPercentage
 * gamerule, and only players who have slept long enough count toward the skip. A per-instance
 * cooldown throttles the overlay; it is reset whenever no overlay is pending, and reloadConfig
 * also resets it. The Carpet class lookup is cached in static fields shared by all instances.
 */
package com.obbetia.sleepacceleration;

import com.obbetia.compat.MinecraftCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SleepAccelerationService {
    private static final String CARPET_FAKE_PLAYER_CLASS_NAME = "carpet.patches.EntityPlayerMPFake";
    /**
     * Set on the first isCarpetFakePlayer call, and null when the class cannot be found.
     */
    private static Class<?> carpetFakePlayerClass;
    private static boolean carpetFakePlayerClassChecked;
    private SleepAccelerationConfig config = new SleepAccelerationConfig();
    /**
     * Ticks left before the next overlay; 0 means the overlay is sent on the next eligible tick.
     */
    private int displayCooldown;

    public void reloadConfig() {
        this.config = SleepAccelerationConfig.loadOrCreate();
        this.displayCooldown = 0;
    }

    public String configLoadSummary() {
        return this.config.loadSummary();
    }

    public String describeConfig() {
        return this.config.describeConfig();
    }

    public boolean isEnabled() {
        return this.config.enabled;
    }

    public void onServerTick(MinecraftServer server) {
        if (this.config.enabled && server != null) {
            ServerLevel overworld = server.overworld();
            // The skip is only considered while MinecraftCompat reports that the overworld can be
            // slept through.
            if (overworld != null && MinecraftCompat.canPlayersSleepThroughNight(overworld)) {
                // These players form both the threshold population and the overlay recipients,
                // including players in other dimensions.
                List<ServerPlayer> candidates = this.filterTrackedPlayers(server.getPlayerList().getPlayers());
                if (candidates.isEmpty()) {
                    this.displayCooldown = 0;
                    return;
                }

                List<ServerPlayer> sleepingPlayers = new ArrayList<>();
                int sleepingCount = 0;
                int deepSleepingCount = 0;

                for (ServerPlayer player : candidates) {
                    // Sleepers outside the overworld are not counted, though they remain
                    // candidates.
                    if (player.level() == overworld && player.isSleeping()) {
                        sleepingPlayers.add(player);
                        ++sleepingCount;
                        if (MinecraftCompat.isSleepingLongEnough(player)) {
                            ++deepSleepingCount;
                        }
                    }
                }

                if (sleepingCount <= 0) {
                    this.displayCooldown = 0;
                    return;
                }

                int sleepingPercentage = MinecraftCompat.playersSleepingPercentage(overworld);
                int sleepersNeeded = sleepersNeeded(candidates.size(), sleepingPercentage);
                // Only players who have slept long enough can trigger the skip, while the overlay
                // counts every sleeper.
                if (deepSleepingCount >= sleepersNeeded) {
                    this.skipNight(overworld, sleepingPlayers);
                    this.displayCooldown = 0;
                    return;
                }

                if (this.config.infoType == SleepAccelerationConfig.InfoType.NONE) {
                    return;
                }

                if (this.displayCooldown <= 0) {
                    this.broadcastOverlay(candidates, sleepingCount, sleepersNeeded);
                    // Example: an interval of 20 sets the cooldown to 19, so the next overlay goes
                    // out 20 ticks later; an interval of 1 sends one every tick.
                    this.displayCooldown = Math.max(0, this.config.displayIntervalTicks - 1);
                } else {
                    --this.displayCooldown;
                }
                return;
            }

            this.displayCooldown = 0;
        } else {
            this.displayCooldown = 0;
        }
    }

    /**
     * Returns the ceiling of the percentage of active players, at least 1, with negative
     * percentages treated as 0. Example: 3 players at 50 gives ceil(1.5) = 2, and 0% still needs
     * 1.
     */
    static int sleepersNeeded(int activePlayers, int sleepingPercentage) {
        if (activePlayers <= 0) {
            return 1;
        } else {
            int percent = Math.max(0, sleepingPercentage);
            return Math.max(1, (int) Math.ceil(activePlayers * (percent / 100.0D)));
        }
    }

    /**
     * Once the count reaches the threshold the skipping text is shown, even though the skip itself
     * waits for long-enough sleepers; otherwise the message shows sleeping and needed counts.
     */
    static Component createOverlayMessage(int sleepingPlayers, int sleepersNeeded) {
        return sleepingPlayers >= sleepersNeeded ? Component.translatable("sleep.skipping_night") : Component.translatable("sleep.players_sleeping", sleepingPlayers, sleepersNeeded);
    }

    /**
     * Builds a new list and leaves the server's player list unchanged.
     */
    private List<ServerPlayer> filterTrackedPlayers(List<ServerPlayer> players) {
        List<ServerPlayer> tracked = new ArrayList<>(players.size());

        for (ServerPlayer player : players) {
            if ((!this.config.ignoreCarpetFakePlayers || !isCarpetFakePlayer(player)) && (this.config.countSpectators || !player.isSpectator())) {
                tracked.add(player);
            }
        }

        return tracked;
    }

    private void broadcastOverlay(List<ServerPlayer> recipients, int sleepingCount, int sleepersNeeded) {
        Component message = createOverlayMessage(sleepingCount, sleepersNeeded);

        for (ServerPlayer player : recipients) {
            player.sendSystemMessage(message, true);
        }

    }

    /**
     * Time is advanced only if MinecraftCompat allows it, and every counted sleeper is woken
     * either way. The weather is reset only when that is allowed and it is raining.
     */
    private void skipNight(ServerLevel overworld, List<ServerPlayer> sleepingPlayers) {
        if (MinecraftCompat.advanceTimeWhenPlayersSleep(overworld)) {
            MinecraftCompat.moveToWakeUpFromSleep(overworld);
        }

        for (ServerPlayer player : sleepingPlayers) {
            player.stopSleepInBed(false, false);
        }

        if (MinecraftCompat.advanceWeatherWhenPlayersSleep(overworld) && MinecraftCompat.isRaining(overworld)) {
            MinecraftCompat.resetWeatherCycle(overworld);
        }

    }

    // Carpet is optional, so its fake player class is looked up once by name.
    static boolean isCarpetFakePlayer(ServerPlayer player) {
        if (player == null) {
            return false;
        } else {
            // The flag is set before the lookup, so a missing class is not searched for again.
            if (!carpetFakePlayerClassChecked) {
                carpetFakePlayerClassChecked = true;

                try {
                    // With initialize set to false, the class is loaded without running its static
                    // initializer.
                    carpetFakePlayerClass = Class.forName(CARPET_FAKE_PLAYER_CLASS_NAME, false, SleepAccelerationService.class.getClassLoader());
                } catch (ClassNotFoundException ignored) {
                    carpetFakePlayerClass = null;
                }
            }

            return carpetFakePlayerClass != null && carpetFakePlayerClass.isInstance(player);
        }
    }
}
