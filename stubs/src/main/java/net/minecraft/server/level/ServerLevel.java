// Stand-in for Minecraft's ServerLevel: the overworld's day time, rain and gamerules.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

public class ServerLevel {
    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    private long dayTime;
    private boolean raining;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Day, as vanilla counts it in clear weather: beds work from 12542 to 23459. */
    public boolean isBrightOutside() {
        long time = Math.floorMod(dayTime, 24000L);
        return time < 12542L || time > 23459L;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // This stub keeps only the rain flag and ignores clearTime, weatherTime and thundering,
        // while Minecraft stores all four.
        this.raining = raining;
    }

    public void tick() {
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.tick();
        }
    }
}
