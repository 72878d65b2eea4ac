/*
 * When the game reports that a server-side hurt on a player returned true, tells ObbeTia's flight
 * guard that the player was just damaged.
 */
package com.obbetia.mixin;

import com.obbetia.ObbeTiaMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerDamageMixin {
	@Inject(method = "hurtServer", at = @At("RETURN"))
	private void obbetia$markDamageGrace(
		ServerLevel level,
		DamageSource source,
		float amount,
		CallbackInfoReturnable<Boolean> cir
	) {
		if (cir.getReturnValue()) {
			// The cast through Object is needed because the mixin class is not declared as a
			// ServerPlayer.
			ObbeTiaMod.flightGuard().onPlayerDamaged((ServerPlayer) (Object) this);
		}
	}
}
