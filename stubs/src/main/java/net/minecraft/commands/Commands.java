// Stand-in for Minecraft's command dispatcher. There are no clients here, so players are driven
// from the console: join, leave, chat, move, hurt, sleep and boat stand in for what a client
// does; list, gamemode, time, weather, gamerule and stop are the vanilla commands the jobs need.
package net.minecraft.commands;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractBoat;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

public final class Commands {
    private static final List<String> GAME_MODES = List.of("survival", "creative", "adventure", "spectator");
    private static final Vec3 SPAWN = new Vec3(0.5D, 64.0D, 0.5D);

    private Commands() {
    }

    /**
     * Unlike Minecraft, which parses the line with its Brigadier dispatcher, this stub splits it
     * on whitespace and switches on the first word. A blank line is ignored, and missing or
     * unparsable arguments become a failure message.
     */
    public static void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.strip().startsWith("/") ? command.strip().substring(1) : command.strip();
        if (line.isEmpty()) {
            return;
        }
        String[] args = line.split("\\s+");
        try {
            perform(source, source.getServer(), args, line);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            source.sendFailure("Incomplete or invalid command: " + line + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
        }
    }

    private static void perform(CommandSourceStack source, MinecraftServer server, String[] args, String line) {
        ServerLevel overworld = server.overworld();
        switch (args[0]) {
            case "join" -> {
                if (server.getPlayerList().getPlayerByName(args[1]) != null) {
                    source.sendFailure(args[1] + " is already online");
                    return;
                }
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[1]).getBytes(StandardCharsets.UTF_8));
                int permissionLevel = args.length > 2 && args[2].equals("op") ? 4 : 0;
                ServerPlayer player = new ServerPlayer(overworld, args[1], uuid, SPAWN, permissionLevel);
                server.getPlayerList().placeNewPlayer(new Connection(), player, new CommonListenerCookie(0));
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, server);
            }
            case "leave" -> player(server, args[1]).connection.onDisconnect(Component.literal("Disconnected"));
            case "chat" -> {
                ServerPlayer player = player(server, args[1]);
                String message = line.substring(line.indexOf(args[1], args[0].length()) + args[1].length()).strip();
                server.logChatMessage(Component.literal(message), ChatType.bind(ChatType.CHAT, player), null);
            }
            case "move" -> {
                ServerPlayer player = player(server, args[1]);
                double x = Double.parseDouble(args[2]);
                double y = Double.parseDouble(args[3]);
                double z = Double.parseDouble(args[4]);
                boolean onGround = !(args.length > 5 && args[5].equals("air"));
                Entity vehicle = player.getVehicle();
                if (vehicle != null) {
                    vehicle.setPos(x, y, z);
                    vehicle.setOnGround(onGround);
                }
                player.setPos(x, y, z);
                player.setOnGround(onGround);
            }
            case "hurt" -> {
                ServerPlayer player = player(server, args[1]);
                boolean hurt = player.hurtServer(player.level(), new DamageSource("generic"), Float.parseFloat(args[2]));
                source.sendSuccess(hurt ? player.getScoreboardName() + " took " + args[2] + " damage, health " + player.getHealth()
                        : player.getScoreboardName() + " took no damage");
            }
            case "sleep" -> {
                ServerPlayer player = player(server, args[1]);
                if (overworld.isBrightOutside()) {
                    player.sendSystemMessage(Component.literal("You can sleep only at night"), true);
                } else {
                    player.startSleeping();
                    source.sendSuccess(player.getScoreboardName() + " is sleeping in a bed");
                }
            }
            case "boat" -> {
                ServerPlayer player = player(server, args[1]);
                player.startRiding(new AbstractBoat(overworld, player.position()));
                source.sendSuccess(player.getScoreboardName() + " is riding a boat");
            }
            case "list" -> {
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                // The maximum of 20 is fixed here, while Minecraft reports the server's configured
                // player limit.
                source.sendSuccess("There are " + players.size() + " of a max of 20 players online: "
                        + players.stream().map(ServerPlayer::getScoreboardName).collect(Collectors.joining(", ")));
            }
            case "gamemode" -> {
                if (!GAME_MODES.contains(args[1])) {
                    throw new IllegalArgumentException(args[1]);
                }
                // A target player is required here, while Minecraft's gamemode falls back to the
                // command's source when none is named.
                ServerPlayer player = player(server, args[2]);
                player.setGameMode(args[1]);
                source.sendSuccess("Set " + player.getScoreboardName() + "'s game mode to " + args[1]);
            }
            case "time" -> {
                if (!args[1].equals("set")) {
                    throw new IllegalArgumentException(args[1]);
                }
                // Only a number is accepted, unlike Minecraft, which also takes day, noon, night
                // and midnight.
                overworld.setDayTime(Long.parseLong(args[2]));
                source.sendSuccess("Set the time to " + args[2]);
            }
            case "weather" -> {
                if (!args[1].equals("clear") && !args[1].equals("rain")) {
                    throw new IllegalArgumentException(args[1]);
                }
                overworld.setWeatherParameters(0, 6000, args[1].equals("rain"), false);
                source.sendSuccess("Set the weather to " + args[1]);
            }
            case "gamerule" -> {
                GameRules rules = overworld.getGameRules();
                if (rules.get(args[1]) == null) {
                    source.sendFailure("Unknown gamerule: " + args[1]);
                } else if (args.length < 3) {
                    source.sendSuccess("Gamerule " + args[1] + " is currently set to: " + rules.get(args[1]));
                } else if (rules.set(args[1], args[2])) {
                    source.sendSuccess("Gamerule " + args[1] + " is now set to: " + args[2]);
                } else {
                    throw new IllegalArgumentException(args[2]);
                }
            }
            case "stop" -> {
                source.sendSuccess("Stopping the server");
                server.halt(false);
            }
            default -> source.sendFailure("Unknown or incomplete command: " + line);
        }
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player was found: " + name);
        }
        return player;
    }
}
