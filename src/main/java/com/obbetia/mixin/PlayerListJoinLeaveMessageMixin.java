/*
 * Lets ObbeTia replace or suppress the chat broadcasts sent when a player joins or leaves. HEAD
 * injections store the player being placed or removed in per-thread slots, and RETURN injections
 * clear them. In between, redirects on both broadcastSystemMessage overloads inside placeNewPlayer
 * and remove send the message through shared handlers. These handlers consult ObbeTiaMod's
 * settings and read the stored player to build a custom message. Every injection uses require = 0,
 * so a missing target or overload is skipped instead of failing the mixin.
 */
package com.obbetia.mixin;

import com.obbetia.ObbeTiaMod;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
abstract class PlayerListJoinLeaveMessageMixin {
	/**
	 * Holds a player only while placeNewPlayer runs on the calling thread, so the redirected
	 * broadcast can see who is joining even though its arguments do not carry the player.
	 */
	@Unique
	private static final ThreadLocal<ServerPlayer> obbetia$joiningPlayer = new ThreadLocal<>();
	/**
	 * Same scheme as the joining slot, scoped to remove.
	 */
	@Unique
	private static final ThreadLocal<ServerPlayer> obbetia$leavingPlayer = new ThreadLocal<>();

	/**
	 * Must run before the broadcast call inside placeNewPlayer, since the redirect reads the slot
	 * at that point.
	 */
	@Inject(method = "placeNewPlayer", at = @At("HEAD"), require = 0)
	private void obbetia$cacheJoiningPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
		obbetia$joiningPlayer.set(player);
	}

	/**
	 * Clearing at return stops a later, unrelated broadcast on this thread from picking up a stale
	 * player.
	 */
	@Inject(method = "placeNewPlayer", at = @At("RETURN"), require = 0)
	private void obbetia$clearJoiningPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
		obbetia$joiningPlayer.remove();
	}

	@Inject(method = "remove", at = @At("HEAD"), require = 0)
	private void obbetia$cacheLeavingPlayer(ServerPlayer player, CallbackInfo ci) {
		obbetia$leavingPlayer.set(player);
	}

	@Inject(method = "remove", at = @At("RETURN"), require = 0)
	private void obbetia$clearLeavingPlayer(ServerPlayer player, CallbackInfo ci) {
		obbetia$leavingPlayer.remove();
	}

	@Redirect(
		method = "placeNewPlayer",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
		require = 0
	)
	private void obbetia$customJoinMessage(PlayerList playerList, Component message, boolean overlay) {
		obbetia$handleJoinBroadcast(playerList, message, null, overlay);
	}

	/**
	 * Covers the overload that also takes a per-recipient message function; the function is kept
	 * only for the pass-through path.
	 */
	@Redirect(
		method = "placeNewPlayer",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Ljava/util/function/Function;Z)V"
		),
		require = 0
	)
	private void obbetia$customJoinMessageWithFilter(
		PlayerList playerList,
		Component message,
		Function<ServerPlayer, Component> playerMessageFactory,
		boolean overlay
	) {
		obbetia$handleJoinBroadcast(playerList, message, playerMessageFactory, overlay);
	}

	@Redirect(
		method = "remove",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
		require = 0
	)
	private void obbetia$customLeaveMessage(PlayerList playerList, Component message, boolean overlay) {
		obbetia$handleLeaveBroadcast(playerList, message, null, overlay);
	}

	@Redirect(
		method = "remove",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Ljava/util/function/Function;Z)V"
		),
		require = 0
	)
	private void obbetia$customLeaveMessageWithFilter(
		PlayerList playerList,
		Component message,
		Function<ServerPlayer, Component> playerMessageFactory,
		boolean overlay
	) {
		obbetia$handleLeaveBroadcast(playerList, message, playerMessageFactory, overlay);
	}

	/**
	 * Three outcomes: with preserve on or the feature disabled, the original call is replayed
	 * unchanged; with join messages switched off, nothing is broadcast at all; otherwise the
	 * custom join message is sent, or the vanilla one if no joining player is stored.
	 */
	private void obbetia$handleJoinBroadcast(
		PlayerList playerList,
		Component message,
		Function<ServerPlayer, Component> playerMessageFactory,
		boolean overlay
	) {
		Component safeMessage = Objects.requireNonNull(message, "message");
		if (ObbeTiaMod.shouldPreserveJoinLeaveLog() || !ObbeTiaMod.playerMessages().isEnabled()) {
			obbetia$passThroughBroadcast(playerList, safeMessage, playerMessageFactory, overlay);
			return;
		}
		if (!ObbeTiaMod.playerMessages().isJoinMessageEnabled()) {
			return;
		}
		ServerPlayer joining = obbetia$joiningPlayer.get();
		Component output = joining == null ? safeMessage : ObbeTiaMod.playerMessages().createJoinMessage(joining);
		// This call is made from the mixin, not from placeNewPlayer's body, so the redirect does
		// not catch it again. It always uses the two-argument overload, so any per-recipient
		// function is dropped.
		playerList.broadcastSystemMessage(Objects.requireNonNull(output, "output"), overlay);
	}

	private void obbetia$handleLeaveBroadcast(
		PlayerList playerList,
		Component message,
		Function<ServerPlayer, Component> playerMessageFactory,
		boolean overlay
	) {
		Component safeMessage = Objects.requireNonNull(message, "message");
		if (ObbeTiaMod.shouldPreserveJoinLeaveLog() || !ObbeTiaMod.playerMessages().isEnabled()) {
			obbetia$passThroughBroadcast(playerList, safeMessage, playerMessageFactory, overlay);
			return;
		}
		if (!ObbeTiaMod.playerMessages().isLeaveMessageEnabled()) {
			return;
		}
		// Falls back to the vanilla message when no leaving player was captured, for example if
		// the HEAD injection did not apply.
		ServerPlayer leaving = obbetia$leavingPlayer.get();
		Component output = leaving == null ? safeMessage : ObbeTiaMod.playerMessages().createLeaveMessage(leaving);
		playerList.broadcastSystemMessage(Objects.requireNonNull(output, "output"), overlay);
	}

	/**
	 * Repeats whichever overload vanilla originally called: a null function means the two-argument
	 * form was the one redirected.
	 */
	private void obbetia$passThroughBroadcast(
		PlayerList playerList,
		Component message,
		Function<ServerPlayer, Component> playerMessageFactory,
		boolean overlay
	) {
		Component safeMessage = Objects.requireNonNull(message, "message");
		if (playerMessageFactory == null) {
			playerList.broadcastSystemMessage(safeMessage, overlay);
		} else {
			playerList.broadcastSystemMessage(safeMessage, playerMessageFactory, overlay);
		}
	}
}
