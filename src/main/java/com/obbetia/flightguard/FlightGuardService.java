/*
 * Flags abnormal movement of players and ridden boats by comparing where each one is now with
 * where it was on the previous tick. onServerTick advances a tick counter, skips flying, creative
 * and spectator players, and sends boat riders to handleBoat and other players on foot to
 * handlePlayer. Both handlers keep a per-UUID MovementState, add to a violation score on
 * suspicious ticks and hand off to respond once a threshold is reached. respond then kicks, logs
 * or rubberbands, depending on the configured action. Join, damage and teleport-like jumps open
 * grace windows, measured in ticks of the same counter, during which checks are skipped.
 */
package com.obbetia.flightguard;

import com.obbetia.ObbeTiaMod;
import com.obbetia.compat.MinecraftCompat;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class FlightGuardService {
    /**
     * Replaced as a whole by reloadConfig, and every method reads the current instance on each
     * call.
     */
    private FlightGuardConfig config = new FlightGuardConfig();
    /**
     * Keyed by player UUID; entries are dropped on disconnect or reload and created lazily by the
     * handlers and event hooks.
     */
    private final Map<UUID, MovementState> playerStates = new Object2ObjectOpenHashMap<>();
    /**
     * Keyed by the boat's UUID, not the rider's, and pruned at the end of each tick by
     * onServerTick.
     */
    private final Map<UUID, MovementState> boatStates = new Object2ObjectOpenHashMap<>();
    /**
     * These counters only grow: reloadConfig clears the state maps but not the statistics, and
     * profileSummary reads them.
     */
    private final LongAdder statCheckedPlayers = new LongAdder();
    private final LongAdder statCheckedBoats = new LongAdder();
    private final LongAdder statSuspicious = new LongAdder();
    private final LongAdder statRubberband = new LongAdder();
    private final LongAdder statKicks = new LongAdder();
    private final LongAdder statIgnoredGrace = new LongAdder();
    /**
     * Advances only on ticks where checks run, so while the guard is disabled or the server is
     * stopping, pending grace deadlines do not elapse.
     */
    private long tickCounter;

    /**
     * Clearing the maps drops scores and any pending join or damage grace, so each entity's next
     * check only records its position again.
     */
    public void reloadConfig() {
        this.config = FlightGuardConfig.loadOrCreate();
        this.playerStates.clear();
        this.boatStates.clear();
    }

    /**
     * Negative join grace is clamped to zero; with the counter at 500 and 40 grace ticks, checks
     * are skipped until tick 540. reset leaves the damage grace and the teleport flag as they
     * were.
     */
    public void onPlayerJoin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        MovementState state = this.playerStates.computeIfAbsent(player.getUUID(), ignored -> new MovementState());
        state.graceUntilTick = this.tickCounter + Math.max(0, this.config.graceTicksAfterJoin);
        state.reset(player.position());
    }

    public void onPlayerDisconnect(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // A player who rejoins starts with a fresh state.
        this.playerStates.remove(player.getUUID());
    }

    public void onPlayerDamaged(ServerPlayer player) {
        if (player == null) {
            return;
        }
        onPlayerDamaged(player.getUUID());
    }

    /**
     * This may create a state before the player is first checked; it is uninitialized, so the
     * first check still only records the position.
     */
    public void onPlayerDamaged(UUID playerId) {
        if (playerId == null) {
            return;
        }
        MovementState state = this.playerStates.computeIfAbsent(playerId, ignored -> new MovementState());
        // Taking the maximum means a short new grace never cuts a longer pending one: with grace
        // until 620, a hit at tick 600 with 10 grace ticks still leaves 620.
        state.damageGraceUntilTick = Math.max(
            state.damageGraceUntilTick,
            this.tickCounter + Math.max(0, this.config.graceTicksAfterDamage)
        );
    }

    public void onServerTick(DedicatedServer server) {
        if (server == null || !this.config.enabled || !server.isRunning()) {
            return;
        }
        this.tickCounter++;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == null || player.isRemoved()) {
                continue;
            }
            if (player.isSpectator() || player.isCreative()
                || player.isFallFlying() || player.getAbilities().flying) {
                // Resetting on every such tick keeps lastPos current, so when flying ends the
                // first delta is measured from the last flying position. The teleport grace then
                // runs from the final flying tick.
                resetState(this.playerStates, player.getUUID(), player.position(), this.tickCounter + this.config.graceTicksAfterTeleport);
                continue;
            }
            Entity vehicle = player.getVehicle();
            // Boat riders are routed here before the player switch is tested, so boat checks run
            // even when player checks are off.
            if (MinecraftCompat.isBoatEntity(vehicle) && this.config.boatEnabled) {
                handleBoat(player, vehicle, player.level());
                continue;
            }
            // A rider is never on the ground, so riders of other vehicles, and of boats while
            // boat checks are off, are not checked as players.
            if (vehicle != null || !this.config.playerEnabled) {
                continue;
            }
            handlePlayer(player, player.level());
        }
        // A boat's state lives only while it is ridden, so boats that are gone are forgotten.
        this.boatStates.values().removeIf(state -> state.checkedTick != this.tickCounter);
    }

    public String configLoadSummary() {
        return this.config.loadSummary();
    }

    public String describeConfig() {
        return this.config.describe();
    }

    /**
     * Each counter is summed separately, so the values form a snapshot of every counter but not of
     * one single instant.
     */
    public synchronized String profileSummary() {
        return "checked-players=" + statCheckedPlayers.sum()
            + ", checked-boats=" + statCheckedBoats.sum()
            + ", suspicious=" + statSuspicious.sum()
            + ", rubberbands=" + statRubberband.sum()
            + ", kicks=" + statKicks.sum()
            + ", grace-skips=" + statIgnoredGrace.sum()
            + ", tracked-players=" + playerStates.size()
            + ", tracked-boats=" + boatStates.size();
    }

    public boolean isEnabled() {
        return this.config.enabled;
    }

    private void handlePlayer(ServerPlayer player, ServerLevel level) {
        statCheckedPlayers.increment();
        MovementState state = this.playerStates.computeIfAbsent(player.getUUID(), ignored -> new MovementState());
        Vec3 current = player.position();
        // The first check only records a baseline, so a new state never measures a jump from the
        // origin.
        if (!state.initialized) {
            state.reset(current);
            return;
        }
        // Whichever grace ends later wins.
        long graceUntilTick = Math.max(state.graceUntilTick, state.damageGraceUntilTick);
        if (this.tickCounter < graceUntilTick) {
            statIgnoredGrace.increment();
            // Passing false keeps lastPos current, so the first delta after the grace covers one
            // tick, while the safe position, the score and the air ticks stay untouched.
            state.update(current, false);
            return;
        }
        double dx = current.x - state.lastPos.x;
        double dy = current.y - state.lastPos.y;
        double dz = current.z - state.lastPos.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // Without a connection, latency counts as zero, which gives no latency allowance.
        int latencyMs = player.connection != null ? Math.max(0, player.connection.latency()) : 0;
        double horizontalLimit = adjustedPlayerHorizontalLimit(player, latencyMs, this.config);
        double upLimit = adjustedPlayerUpLimit(player, this.config);
        double downLimit = adjustedPlayerDownLimit(player, this.config);
        int airTickLimit = adjustedPlayerAirTickLimit(player, latencyMs, this.config);
        // A jump of more than 8 blocks horizontally or 6 vertically in one tick is treated as a
        // teleport: it grants fresh grace and marks the new spot as safe instead of scoring a
        // violation. From the second such jump in checked ticks in a row on, they are scored, so
        // moving that fast every tick cannot keep renewing the grace.
        boolean teleportLike = horizontal > 8.0 || Math.abs(dy) > 6.0;
        if (teleportLike && !state.teleported) {
            state.teleported = true;
            state.graceUntilTick = this.tickCounter + this.config.graceTicksAfterTeleport;
            // A teleport's landing spot becomes the rubberband target.
            state.update(current, true);
            return;
        }
        state.teleported = teleportLike;

        boolean airborne = !player.onGround();
        // The air-tick count passed in is from before this tick's increment.
        boolean suspicious = isPlayerSuspicious(airborne, state.airTicks, horizontal, dy, horizontalLimit, upLimit, downLimit, airTickLimit);

        if (airborne) {
            state.airTicks++;
        } else {
            state.airTicks = 0;
        }

        if (suspicious) {
            // Scoring adds 10 and decays by 2, floored at zero. With a threshold of 30, three
            // suspicious checks in a row reach it, while suspicious, clean, suspicious, suspicious
            // gives 10, 8, 18, 28.
            state.violationScore += 10;
            statSuspicious.increment();
        } else {
            state.violationScore = Math.max(0, state.violationScore - 2);
            // The rubberband target moves only on clean checks and teleport-like jumps.
            state.lastSafePos = current;
        }

        state.update(current, false);
        // respond fires on every check while the score stays at or above the threshold.
        if (state.violationScore >= this.config.playerViolationThreshold) {
            respond(player, player, level, state, "player", current);
        }
    }

    /**
     * Uses the raw configured limits, without any effect or latency allowance.
     */
    static boolean isPlayerSuspicious(boolean airborne,
                                      int airTicks,
                                      double horizontal,
                                      double dy,
                                      FlightGuardConfig config) {
        return isPlayerSuspicious(
            airborne,
            airTicks,
            horizontal,
            dy,
            config.playerMaxHorizontalSpeed,
            config.playerMaxUpSpeed,
            config.playerMaxDownSpeed,
            config.playerMaxAirTicks
        );
    }

    static boolean isPlayerSuspicious(boolean airborne,
                                      int airTicks,
                                      double horizontal,
                                      double dy,
                                      double horizontalLimit,
                                      double upLimit,
                                      double downLimit,
                                      int airTickLimit) {
        // Ground contact is never suspicious and clears the air-tick run in the caller.
        if (!airborne) {
            return false;
        }

        // Speed is not tested while airTicks is 0, 1 or 2, but the air-time limit still applies.
        // With a limit of 20, the 21st airborne check is suspicious at any speed.
        boolean shortJumpGrace = airTicks < PLAYER_JUMP_GRACE_TICKS;
        boolean speedViolation = !shortJumpGrace
            && (horizontal > horizontalLimit || dy > upLimit || dy < -downLimit);
        return speedViolation
            || airTicks >= airTickLimit;
    }

    /**
     * With a base of 0.5, a movement speed of 0.13 and 100 ms latency, this gives 0.5 × 1.3 × 1.1
     * = 0.715. Speeds below 0.10 never shrink the limit, the speed scale caps at 2.5, and the
     * latency bonus caps at +20% from 200 ms.
     */
    static double adjustedPlayerHorizontalLimit(ServerPlayer player, int latencyMs, FlightGuardConfig config) {
        double limit = config.playerMaxHorizontalSpeed;
        double movementSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (movementSpeed > 0.0D) {
            double baseMovementSpeed = 0.10D;
            double movementScale = Math.max(1.0D, movementSpeed / baseMovementSpeed);
            limit *= Math.min(2.5D, movementScale);
        }
        if (player.hasEffect(MobEffects.DOLPHINS_GRACE)) {
            limit *= 1.10D;
        }
        limit *= 1.0D + Math.min(0.20D, Math.max(0, latencyMs) / 1000.0D);
        return limit;
    }

    static double adjustedPlayerUpLimit(ServerPlayer player, FlightGuardConfig config) {
        double limit = config.playerMaxUpSpeed;
        MobEffectInstance jumpBoost = MinecraftCompat.getJumpBoost(player);
        if (jumpBoost != null) {
            // Amplifier 1 adds 0.36.
            limit += 0.18D * (jumpBoost.getAmplifier() + 1);
        }
        if (player.hasEffect(MobEffects.SLOW_FALLING)) {
            limit += 0.35D;
        }
        if (player.hasEffect(MobEffects.LEVITATION)) {
            limit += 3.0D;
        }
        return limit;
    }

    static double adjustedPlayerDownLimit(ServerPlayer player, FlightGuardConfig config) {
        double limit = config.playerMaxDownSpeed;
        if (player.hasEffect(MobEffects.SLOW_FALLING)) {
            limit += 1.0D;
        }
        if (player.hasEffect(MobEffects.LEVITATION)) {
            limit += 0.8D;
        }
        return limit;
    }

    /**
     * Latency uses integer division: 150 ms adds 2 ticks, and 480 ms or more adds the full 8.
     */
    static int adjustedPlayerAirTickLimit(ServerPlayer player, int latencyMs, FlightGuardConfig config) {
        int limit = config.playerMaxAirTicks;
        MobEffectInstance jumpBoost = MinecraftCompat.getJumpBoost(player);
        if (jumpBoost != null) {
            limit += 2 + jumpBoost.getAmplifier();
        }
        if (player.hasEffect(MobEffects.SLOW_FALLING)) {
            limit += 8;
        }
        if (player.hasEffect(MobEffects.LEVITATION)) {
            limit += 10;
        }
        if (player.hasEffect(MobEffects.DOLPHINS_GRACE)) {
            limit += 2;
        }
        limit += Math.min(8, Math.max(0, latencyMs) / 60);
        return limit;
    }

    /**
     * Mirrors handlePlayer, but with a 10-block horizontal teleport threshold and no damage grace,
     * effect or latency allowance, or short-jump grace.
     */
    private void handleBoat(ServerPlayer rider, Entity boat, ServerLevel level) {
        MovementState state = this.boatStates.computeIfAbsent(boat.getUUID(), ignored -> new MovementState());
        // Riders of one boat share its state, so the boat is checked once a tick.
        if (state.checkedTick == this.tickCounter) {
            return;
        }
        // This is set before any early return, so a ridden boat in grace or at its baseline
        // survives the pruning in onServerTick.
        state.checkedTick = this.tickCounter;
        statCheckedBoats.increment();
        Vec3 current = boat.position();
        if (!state.initialized) {
            state.reset(current);
            return;
        }
        if (this.tickCounter < state.graceUntilTick) {
            statIgnoredGrace.increment();
            state.update(current, false);
            return;
        }

        double dx = current.x - state.lastPos.x;
        double dy = current.y - state.lastPos.y;
        double dz = current.z - state.lastPos.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        boolean teleportLike = horizontal > 10.0 || Math.abs(dy) > 6.0;
        if (teleportLike && !state.teleported) {
            state.teleported = true;
            state.graceUntilTick = this.tickCounter + this.config.graceTicksAfterTeleport;
            state.update(current, true);
            return;
        }
        state.teleported = teleportLike;

        // Water counts as support just as ground does.
        boolean airborne = !boat.onGround() && !boat.isInWater() && !boat.isUnderWater();
        boolean suspicious = airborne && (horizontal > this.config.boatMaxHorizontalSpeed
            || dy > this.config.boatMaxUpSpeed
            || dy < -this.config.boatMaxDownSpeed
            || state.airTicks >= this.config.boatMaxAirTicks);

        if (airborne) {
            state.airTicks++;
        } else {
            state.airTicks = 0;
        }

        if (suspicious) {
            state.violationScore += 10;
            statSuspicious.increment();
        } else {
            state.violationScore = Math.max(0, state.violationScore - 2);
            state.lastSafePos = current;
        }

        state.update(current, false);
        if (state.violationScore >= this.config.boatViolationThreshold) {
            // The rider is passed so that a kick or log names the player, while a rubberband moves
            // both the boat and the rider.
            respond(rider, boat, level, state, "boat", current);
        }
    }

    private void respond(ServerPlayer rider, Entity entity, ServerLevel level, MovementState state, String kind, Vec3 current) {
        // This is checked again because respond can run in a tick started under an earlier config.
        if (!this.config.enabled) {
            return;
        }
        // Any action other than kick or monitor falls through to rubberbanding.
        switch (this.config.action) {
            case "kick" -> {
                statKicks.increment();
                // A kick leaves the score and state as they are; disconnect clears the state.
                rider.connection.disconnect(Component.literal("[ObbeTia] " + kind + " movement looks abnormal."));
            }
            case "monitor" -> {
                ObbeTiaMod.LOGGER.warn("Meow Flight Guard monitor: {} {} score={} pos={},{},{}",
                    rider.getScoreboardName(), kind, state.violationScore, format(current.x), format(current.y), format(current.z));
                // A drop of 4 is smaller than one suspicious step of 10, so continued suspicious
                // movement keeps logging.
                state.violationScore = Math.max(0, state.violationScore - 4);
            }
            default -> {
                statRubberband.increment();
                Vec3 safe = Objects.requireNonNull(state.lastSafePos, "safePos");
                // For a player check, entity and rider are the same object, so that player is
                // stopped and moved twice.
                entity.setDeltaMovement(Vec3.ZERO);
                entity.setPos(safe.x, safe.y, safe.z);
                rider.setDeltaMovement(Vec3.ZERO);
                rider.teleportTo(safe.x, safe.y, safe.z);
                // Grace stops the snap back from counting as a jump, and the score restarts from
                // zero.
                state.graceUntilTick = this.tickCounter + this.config.graceTicksAfterTeleport;
                state.violationScore = 0;
            }
        }
    }

    /**
     * The deadline is overwritten, not maximised, so a longer pending join grace is replaced.
     */
    private void resetState(Map<UUID, MovementState> states, UUID uuid, Vec3 current, long graceUntilTick) {
        MovementState state = states.computeIfAbsent(uuid, ignored -> new MovementState());
        state.reset(current);
        state.graceUntilTick = graceUntilTick;
    }

    private String format(double value) {
        // Locale.ROOT keeps the decimal point a dot whatever the server's default locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Used for both players and boats: checkedTick matters only for boats, and
     * damageGraceUntilTick only for players.
     */
    private static final class MovementState {
        private Vec3 lastPos = Vec3.ZERO;
        private Vec3 lastSafePos = Vec3.ZERO;
        private int violationScore;
        private int airTicks;
        private long graceUntilTick;
        private long damageGraceUntilTick;
        private boolean initialized;
        /** Whether the last checked tick was a teleport-like jump. */
        private boolean teleported;
        /** The tick in which a boat was last checked. */
        private long checkedTick;

        /**
         * The grace deadlines, the teleport flag and checkedTick are left as they were.
         */
        private void reset(Vec3 pos) {
            this.lastPos = pos;
            this.lastSafePos = pos;
            this.violationScore = 0;
            this.airTicks = 0;
            this.initialized = true;
        }

        /**
         * safe is true only for teleport-like jumps; clean checks set lastSafePos separately.
         */
        private void update(Vec3 pos, boolean safe) {
            this.lastPos = pos;
            this.initialized = true;
            if (safe) {
                this.lastSafePos = pos;
            }
        }
    }

    /**
     * The number of leading airborne checks on which speed limits are skipped.
     */
    private static final int PLAYER_JUMP_GRACE_TICKS = 3;
}
