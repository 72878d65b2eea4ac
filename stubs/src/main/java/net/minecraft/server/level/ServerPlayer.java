// Stand-in for Minecraft's ServerPlayer. Messages sent to a player are written to the log, the
// action bar only when its text changes.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPlayer extends Entity {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerPlayer.class);
    private static final int SLEEP_DURATION = 100;

    public ServerGamePacketListenerImpl connection;
    private final String name;
    private final int permissionLevel;
    private final Abilities abilities = new Abilities();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private String gameMode = "survival";
    private float health = 20.0F;
    private boolean sleeping;
    private int sleepCounter;
    private String actionBar = "";

    public ServerPlayer(ServerLevel level, String name, UUID uuid, Vec3 position, int permissionLevel) {
        super(level, uuid, position);
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSpectator() {
        return gameMode.equals("spectator");
    }

    public boolean isCreative() {
        return gameMode.equals("creative");
    }

    /** The stand-in has no elytra. */
    public boolean isFallFlying() {
        return false;
    }

    public double getAttributeValue(Attribute attribute) {
        // This stub returns the attribute's default and ignores modifiers, which Minecraft adds to
        // the base value.
        return attribute.defaultValue();
    }

    public void addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    public float getHealth() {
        return health;
    }

    /** True when the damage was applied; creative and spectator players take none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft, this stub ignores the level and the source and applies no armor,
        // resistance or invulnerability ticks; it only subtracts the amount, clamped at zero.
        if (isCreative() || isSpectator() || amount <= 0.0F) {
            return false;
        }
        health = Math.max(0.0F, health - amount);
        return true;
    }

    /** The client lands where the server puts it; the log shows the correction. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        setOnGround(true);
        LOGGER.info("{} was moved back to {}", name, position());
    }

    public void startSleeping() {
        sleeping = true;
        sleepCounter = 0;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean isSleepingLongEnough() {
        return sleeping && sleepCounter >= SLEEP_DURATION;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        if (sleeping) {
            sleeping = false;
            sleepCounter = wakeImmediately ? 0 : SLEEP_DURATION;
            LOGGER.info("{} woke up", name);
        }
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        String text = message.getString();
        // Here messages only reach the log, whereas Minecraft sends each one to the client as a
        // packet, overlay or not.
        if (!overlay) {
            LOGGER.info("[to {}] {}", name, text);
        } else if (!text.equals(actionBar)) {
            actionBar = text;
            LOGGER.info("[{}'s action bar] {}", name, text);
        }
    }

    public void tick() {
        if (sleeping) {
            sleepCounter = Math.min(SLEEP_DURATION, sleepCounter + 1);
            if (level().isBrightOutside()) {
                stopSleepInBed(false, true);
            }
        }
    }
}
