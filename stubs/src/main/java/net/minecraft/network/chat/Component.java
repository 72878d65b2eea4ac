// Stand-in for Minecraft's text component: literal and translatable text with styles and siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface Component {
    Style getStyle();

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** The plain text, with translations resolved from the stand-in's en_us strings. */
    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, part) -> {
            text.append(part);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
