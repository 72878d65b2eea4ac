// Stand-in for Minecraft's play connection listener of one player.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerGamePacketListenerImpl.class);

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final int latency;

    /**
     * The connection argument is ignored here; Minecraft's listener keeps it to exchange the
     * player's packets.
     */
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.player = player;
        this.latency = cookie.latency();
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public int latency() {
        return latency;
    }

    /** Like vanilla, the player is removed when the connection closes, on a later tick. */
    public void disconnect(Component reason) {
        server.execute(() -> onDisconnect(reason));
    }

    public void onDisconnect(Component reason) {
        if (player.isRemoved()) {
            return;
        }
        LOGGER.info("{} lost connection: {}", player.getScoreboardName(), reason.getString());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().remove(player);
    }
}
