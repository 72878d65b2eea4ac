/*
 * Replaces the server's plain-text chat log line with ObbeTia's styled console output, unless the
 * chat log is set to be preserved.
 */
package com.obbetia.mixin;

import com.obbetia.ConsoleTextRenderer;
import com.obbetia.ObbeTiaMod;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class MinecraftServerChatLogMixin {
	@Inject(method = "logChatMessage", at = @At("HEAD"), cancellable = true)
	private void obbetia$renderColoredChat(Component content, ChatType.Bound chatType, String fallback, CallbackInfo ci) {
		if (ObbeTiaMod.shouldPreserveChatLog()) {
			return;
		}
		String rendered = ConsoleTextRenderer.renderChat(content, chatType);
		// A blank rendering leaves the callback uncancelled, so vanilla logs the message itself
		// and it is not lost.
		if (!rendered.isBlank()) {
			ObbeTiaMod.printStyledConsoleLog(Thread.currentThread().getName(), "INFO", rendered);
			// Cancelling at HEAD skips vanilla's own logging, so the message is not printed twice.
			ci.cancel();
		}
	}
}
