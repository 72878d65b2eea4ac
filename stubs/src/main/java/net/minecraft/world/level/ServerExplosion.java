// Stand-in for Minecraft's ServerExplosion. ObbeTia's mixin plugin checks that this class exists
// to know the game version; the stand-in server never explodes anything.
package net.minecraft.world.level;

public class ServerExplosion {
}
