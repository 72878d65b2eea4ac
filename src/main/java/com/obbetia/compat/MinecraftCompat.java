package com.obbetia.compat;

import java.net.URI;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractBoat;
import net.minecraft.world.level.GameRules;

/**
 * One place for the Minecraft calls whose names move between game versions.
 */
public final class MinecraftCompat {
    /** A day is this many ticks; waking moves day time to the start of the next one. */
    private static final long TICKS_PER_DAY = 24000L;

    private MinecraftCompat() {
    }

    public static boolean hasCommandPermission(ServerPlayer player, int level) {
        return player.hasPermissions(level);
    }

    public static boolean isBoatEntity(Entity entity) {
        return entity instanceof AbstractBoat;
    }

    public static MobEffectInstance getJumpBoost(ServerPlayer player) {
        return player.getEffect(MobEffects.JUMP_BOOST);
    }

    /** Beds only let players sleep through the night while it is dark. */
    public static boolean canPlayersSleepThroughNight(ServerLevel level) {
        return !level.isBrightOutside();
    }

    public static boolean isSleepingLongEnough(ServerPlayer player) {
        return player.isSleepingLongEnough();
    }

    public static int playersSleepingPercentage(ServerLevel level) {
        return level.getGameRules().getInt(GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE);
    }

    public static boolean advanceTimeWhenPlayersSleep(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
    }

    public static void moveToWakeUpFromSleep(ServerLevel level) {
        long nextDay = level.getDayTime() + TICKS_PER_DAY;
        level.setDayTime(nextDay - nextDay % TICKS_PER_DAY);
    }

    public static boolean advanceWeatherWhenPlayersSleep(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE);
    }

    public static boolean isRaining(ServerLevel level) {
        return level.isRaining();
    }

    public static void resetWeatherCycle(ServerLevel level) {
        level.setWeatherParameters(0, 0, false, false);
    }

    public static HoverEvent showTextHoverEvent(Component text) {
        return new HoverEvent.ShowText(text);
    }

    public static ClickEvent openUrlClickEvent(URI uri) {
        return new ClickEvent.OpenUrl(uri);
    }

    public static ClickEvent copyToClipboardClickEvent(String text) {
        return new ClickEvent.CopyToClipboard(text);
    }
}
