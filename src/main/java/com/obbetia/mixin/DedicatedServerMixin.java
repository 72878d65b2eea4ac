/*
 * Intercepts every Thread.start() call made while the dedicated server initialises, so the vanilla
 * console input thread can be held back while any other thread starts as usual; ObbeTiaMod's
 * preserve setting restores plain vanilla behaviour.
 */
package com.obbetia.mixin;

import com.obbetia.ObbeTiaMod;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(DedicatedServer.class)
abstract class DedicatedServerMixin {
	@Redirect(method = "initServer", at = @At(value = "INVOKE", target = "Ljava/lang/Thread;start()V"))
	private void obbetia$skipVanillaConsoleHandler(Thread thread) {
		// Checked before the thread name, so no thread is deferred when vanilla input is
		// preserved.
		if (ObbeTiaMod.shouldPreserveVanillaConsoleInput()) {
			thread.start();
		} else if ("Server console handler".equals(thread.getName())) {
			// The thread is handed over unstarted rather than dropped, so ObbeTiaMod decides
			// whether it ever runs.
			ObbeTiaMod.deferVanillaConsoleThread(thread);
			ObbeTiaMod.LOGGER.info("ObbeTia 已禁用 Vanilla 控制台输入线程。");
		} else {
			thread.start();
		}
	}
}
