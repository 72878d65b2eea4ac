// Stand-in for Minecraft's MobEffect: an effect type, by name.
package net.minecraft.world.effect;

public record MobEffect(String name) {
}
