// Stand-in for Minecraft's ChatType: a chat decoration bound to its sender.
package net.minecraft.network.chat;

import net.minecraft.world.entity.Entity;

/**
 * A chat type here is only a translation key, unlike Minecraft's registry-keyed chat decorations.
 */
public record ChatType(String translationKey) {
    public static final ChatType CHAT = new ChatType("chat.type.text");

    public static Bound bind(ChatType chatType, Entity sender) {
        return new Bound(chatType, sender.getName());
    }

    public record Bound(ChatType chatType, Component name) {
        public Component decorate(Component content) {
            return Component.translatable(chatType.translationKey(), name, content);
        }
    }
}
