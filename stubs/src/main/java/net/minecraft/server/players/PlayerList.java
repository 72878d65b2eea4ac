// Stand-in for Minecraft's PlayerList: the online players, joins, leaves and broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        // Minecraft's placeNewPlayer also loads saved player data, adds the player to the level
        // and sends join packets; this stub only attaches the listener, lists the player and
        // broadcasts.
        players.add(player);
        LOGGER.info("{} logged in at {}", player.getScoreboardName(), player.position());
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getName()).withStyle(ChatFormatting.YELLOW), false);
    }

    public void remove(ServerPlayer player) {
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", player.getName()).withStyle(ChatFormatting.YELLOW), false);
        // Unlike Minecraft, nothing is saved and the player is not taken out of the level.
        player.setRemoved();
        players.remove(player);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        broadcastSystemMessage(message, player -> message, overlay);
    }

    /**
     * With no clients to reach, a broadcast is what the server log shows; each player would
     * receive playerMessage's variant of it.
     */
    public void broadcastSystemMessage(Component message, Function<ServerPlayer, Component> playerMessage, boolean overlay) {
        server.sendSystemMessage(message);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
