// Stand-in for Minecraft's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    /** The en_us strings of the translation keys that the mod and the stand-in server use. */
    private static final Map<String, String> EN_US = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game",
            "sleep.players_sleeping", "%s/%s players sleeping",
            "sleep.skipping_night", "Sleeping through this night",
            "chat.type.text", "<%s> %s");

    private final String text;
    /** Null for literal text; the format arguments of a translatable one. */
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style merged = style.applyTo(parentStyle);
        Optional<T> result = consumer.accept(merged, ownText());
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) {
            result = siblings.get(i).visit(consumer, merged);
        }
        return result;
    }

    private String ownText() {
        if (args == null) {
            return text;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        // Translations come only from the five en_us strings above, not from Minecraft's language
        // files. Component arguments are flattened to plain text, so their styles are lost, while
        // Minecraft keeps them as styled parts.
        return String.format(EN_US.getOrDefault(text, text), shown);
    }

    @Override
    public String toString() {
        return getString();
    }
}
