/*
 * Decides at mixin-config time whether three version-sensitive mixins apply, by probing the game's
 * class files on the classpath. Probes read class bytes through the class loader as resources and
 * parse them with ASM, so no target class is loaded or defined. Any other mixin always applies,
 * and the remaining hooks do nothing.
 */
package com.obbetia.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ObbeTiaMixinPlugin implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Mixin names are matched by suffix. The join/leave mixin is gated on ServerExplosion
		// existing rather than on its own target class.
		if (mixinClassName.endsWith("ServerPlayerDamageMixin")) {
			return hasMethod("net.minecraft.server.level.ServerPlayer", "hurtServer");
		}
		if (mixinClassName.endsWith("PlayerListJoinLeaveMessageMixin")) {
			return classExists("net.minecraft.world.level.ServerExplosion");
		}
		if (mixinClassName.endsWith("MinecraftServerChatLogMixin")) {
			return hasMethod("net.minecraft.server.MinecraftServer", "logChatMessage");
		}
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	private static boolean classExists(String className) {
		return ObbeTiaMixinPlugin.class.getClassLoader().getResource(resourcePath(className)) != null;
	}

	/**
	 * Matches on the method name alone, so any descriptor counts; a missing class file or an
	 * IOException gives false.
	 */
	private static boolean hasMethod(String className, String methodName) {
		try (InputStream input = ObbeTiaMixinPlugin.class.getClassLoader().getResourceAsStream(resourcePath(className))) {
			if (input == null) {
				return false;
			}
			ClassNode node = new ClassNode();
			// Only declarations are parsed; method bodies, debug info and frames are skipped.
			new ClassReader(input).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			for (MethodNode method : node.methods) {
				if (methodName.equals(method.name)) {
					return true;
				}
			}
		} catch (IOException ignored) {
		}
		return false;
	}

	private static String resourcePath(String className) {
		// For example, net.minecraft.server.MinecraftServer becomes
		// net/minecraft/server/MinecraftServer.class.
		return className.replace('.', '/') + ".class";
	}
}
