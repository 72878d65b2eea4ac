// Stand-in for Minecraft's MobEffects: the effects ObbeTia's flight guard reads.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect JUMP_BOOST = new MobEffect("jump_boost");
    public static final MobEffect SLOW_FALLING = new MobEffect("slow_falling");
    public static final MobEffect LEVITATION = new MobEffect("levitation");
    public static final MobEffect DOLPHINS_GRACE = new MobEffect("dolphins_grace");

    private MobEffects() {
    }
}
