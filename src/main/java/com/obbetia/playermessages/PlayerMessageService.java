/*
 * Builds join and leave chat messages from text templates held in a PlayerMessageConfig. The
 * config starts at its defaults and reloadConfig replaces it wholesale. Each enabled check
 * combines the master switch with the per-event switch. Rendering substitutes the player's name
 * and UUID into the chosen template.
 */
package com.obbetia.playermessages;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerMessageService {
    private PlayerMessageConfig config = new PlayerMessageConfig();

    /**
     * Swaps in a whole new config object, so later calls see the reloaded values together.
     */
    public void reloadConfig() {
        this.config = PlayerMessageConfig.loadOrCreate();
    }

    public String configLoadSummary() {
        return this.config.loadSummary();
    }

    public String describeConfig() {
        return "enabled=" + this.config.enabled + ", join=" + this.config.joinMessageEnabled + ", leave=" + this.config.leaveMessageEnabled + ", join-message=" + this.config.joinMessage + ", leave-message=" + this.config.leaveMessage;
    }

    public boolean isEnabled() {
        return this.config.enabled;
    }

    public boolean isJoinMessageEnabled() {
        return this.config.enabled && this.config.joinMessageEnabled;
    }

    public boolean isLeaveMessageEnabled() {
        return this.config.enabled && this.config.leaveMessageEnabled;
    }

    public Component createJoinMessage(ServerPlayer player) {
        return Component.literal(this.renderTemplate(this.config.joinMessage, player));
    }

    public Component createLeaveMessage(ServerPlayer player) {
        return Component.literal(this.renderTemplate(this.config.leaveMessage, player));
    }

    /**
     * Replaces every %player% and %uuid% occurrence; for example "Hi %player%" for a player named
     * Steve gives "Hi Steve". A null name string throws NullPointerException.
     */
    private String renderTemplate(String template, ServerPlayer player) {
        String playerName = Objects.requireNonNull(player.getName().getString(), "playerName");
        return template.replace("%player%", playerName).replace("%uuid%", player.getUUID().toString());
    }
}
