/*
 * Turns Minecraft text into terminal escape sequences in two layers: renderComponent walks a
 * component's styled segments and prefixes each non-empty segment with the escapes for its Style
 * via styleToAnsi. It then passes the segment text through renderLegacyFormatting, so inline § and
 * & codes are translated too. renderChat decorates a message with its chat type before handing it
 * to renderComponent. Every color comes from ansiColor, built from separate red, green and blue
 * channels, whether it starts as a TextColor, a single-letter code or an RGB sequence. The class
 * holds no mutable state.
 */
package com.obbetia;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Converts Minecraft's text component styling into ANSI terminal safely.
 *
 * <p>It focuses on the console-safe styling subset: colors and basic text
 * decorations.</p>
 */
public final class ConsoleTextRenderer {
    private static final String ANSI_RESET = "";

    private ConsoleTextRenderer() {
    }

    /**
     * Renders vanilla Minecraft section/ampersand color and decoration codes.
     *
     * <p>Supported examples: {@code §4} and {@code &4} for dark red,
     * {@code §c} and {@code &c} for red, {@code §l}/{@code &l} for bold,
     * and {@code §x§R§R§G§G§B§B} / {@code &x&R&R&G&G&B&B} for exact RGB.
     * Unknown codes are preserved unchanged.</p>
     */
    public static String renderLegacyFormatting(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Text without either marker character is returned as the same string, with no copying.
        if (text.indexOf('§') < 0 && text.indexOf('&') < 0) {
            return text;
        }

        // The 16 extra characters give the builder headroom, because each two-character code
        // becomes a longer escape.
        StringBuilder rendered = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            // A marker in the last position has no code after it, so it is copied as plain text.
            if (!isLegacyFormattingMarker(current) || i + 1 >= text.length()) {
                rendered.append(current);
                continue;
            }

            char code = text.charAt(i + 1);
            // Both 'x' and 'X' try the fourteen-character RGB form first. If that does not parse,
            // the code falls through to the single-letter table, which has no entry for x, so the
            // marker is kept.
            if (Character.toLowerCase(code) == 'x') {
                String ansi = ansiForLegacyHexColor(text, i, current);
                if (ansi != null) {
                    rendered.append(ansi);
                    // Together with the loop's own increment, this skips all fourteen characters
                    // of a sequence such as "&x&f&f&0&0&0&0".
                    i += 13;
                    continue;
                }
            }

            String ansi = ansiForLegacyCode(code);
            // Only the marker is copied here and the code character is not consumed, so the next
            // iteration copies it too. An untranslated pair such as "&z" or "&k" therefore comes
            // out unchanged.
            if (ansi == null) {
                rendered.append(current);
                continue;
            }

            rendered.append(ansi);
            // Skips the code character that was just translated.
            i++;
        }

        return rendered.toString();
    }

    /**
     * Decorates content with the chat type and renders it as ANSI.
     *
     * <p>{@link ChatType.Bound#decorate(Component)} applies the chat-format
     * parameters while preserving the original component styling.</p>
     */
    public static String renderChat(Component content, ChatType.Bound chatType) {
        // A null content fails at once with a NullPointerException labelled "content", while a
        // null chat type just renders the content undecorated.
        Component safeContent = Objects.requireNonNull(content, "content");
        Component decorated = chatType == null
                ? safeContent
                : Objects.requireNonNull(chatType.decorate(safeContent), "decoratedChat");
        return renderComponent(decorated);
    }

    /**
     * Renders a vanilla text component's colors/decorations into ANSI escapes.
     */
    public static String renderComponent(Component component) {
        if (component == null) {
            return "";
        }

        StringBuilder rendered = new StringBuilder();
        // Visiting starts from Style.EMPTY, and returning an empty Optional tells visit to keep
        // going, so every segment is reached.
        component.visit((style, text) -> {
            if (!text.isEmpty()) {
                // styleToAnsi begins with the reset sequence, so each segment's styling replaces
                // the previous one instead of adding to it; empty segments emit nothing.
                rendered.append(styleToAnsi(style));
                rendered.append(renderLegacyFormatting(text));
            }
            return Optional.empty();
        }, Style.EMPTY);

        // When every visited segment was empty, the component's plain string is rendered instead,
        // and no trailing reset is added on this path.
        if (rendered.isEmpty()) {
            return renderLegacyFormatting(component.getString());
        }
        rendered.append(ANSI_RESET);
        return rendered.toString();
    }

    /**
     * Builds the escape prefix for one segment: reset first, then the color, then one sequence per
     * enabled decoration. A null or empty style yields only the reset.
     */
    private static String styleToAnsi(Style style) {
        StringBuilder ansi = new StringBuilder(32).append(ANSI_RESET);
        if (style == null || style.isEmpty()) {
            return ansi.toString();
        }

        TextColor color = style.getColor();
        if (color != null) {
            // The color value is packed as 0xRRGGBB; for example, 0xFFAA00 splits into red 255,
            // green 170 and blue 0.
            int rgb = color.getValue();
            ansi.append(ansiColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
        }

        if (style.isBold()) {
            ansi.append("");
        }
        if (style.isItalic()) {
            ansi.append("");
        }
        if (style.isUnderlined()) {
            ansi.append("");
        }
        if (style.isStrikethrough()) {
            ansi.append("");
        }
        if (style.isObfuscated()) {
            ansi.append("");
        }

        return ansi.toString();
    }

    private static boolean isLegacyFormattingMarker(char current) {
        return current == '§' || current == '&';
    }

    /**
     * Reads the six marker-digit pairs that follow the marker and x; for "§x§1§2§3§4§5§6" the
     * digits collect into "123456". Each pair must reuse the opening marker, so a mix such as
     * "§x&1..." returns null.
     */
    private static String ansiForLegacyHexColor(String text, int startIndex, char marker) {
        // The sequence spans startIndex through startIndex + 13, so that last index must lie
        // inside the text.
        if (startIndex + 13 >= text.length()) {
            return null;
        }

        StringBuilder hex = new StringBuilder(6);
        for (int offset = 2; offset <= 12; offset += 2) {
            if (text.charAt(startIndex + offset) != marker) {
                return null;
            }
            char digit = text.charAt(startIndex + offset + 1);
            if (!isHexDigit(digit)) {
                return null;
            }
            hex.append(digit);
        }

        try {
            int rgb = Integer.parseInt(hex.toString(), 16);
            return ansiColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean isHexDigit(char value) {
        return (value >= '0' && value <= '9')
                || (value >= 'a' && value <= 'f')
                || (value >= 'A' && value <= 'F');
    }

    /**
     * Matching is case-insensitive, so "&C" and "&c" give the same color. A null result means the
     * code has no translation and is left in the output as typed; k is in this group.
     */
    private static String ansiForLegacyCode(char code) {
        return switch (Character.toLowerCase(code)) {
            case '0' -> ansiColor(0, 0, 0);
            case '1' -> ansiColor(0, 0, 170);
            case '2' -> ansiColor(0, 170, 0);
            case '3' -> ansiColor(0, 170, 170);
            case '4' -> ansiColor(170, 0, 0);
            case '5' -> ansiColor(170, 0, 170);
            case '6' -> ansiColor(255, 170, 0);
            case '7' -> ansiColor(170, 170, 170);
            case '8' -> ansiColor(85, 85, 85);
            case '9' -> ansiColor(85, 85, 255);
            case 'a' -> ansiColor(85, 255, 85);
            case 'b' -> ansiColor(85, 255, 255);
            case 'c' -> ansiColor(255, 85, 85);
            case 'd' -> ansiColor(255, 85, 255);
            case 'e' -> ansiColor(255, 255, 85);
            case 'f' -> ansiColor(255, 255, 255);
            case 'l' -> "";
            case 'm' -> "";
            case 'n' -> "";
            case 'o' -> "";
            case 'k' -> null;
            case 'r' -> ANSI_RESET;
            default -> null;
        };
    }

    /**
     * Each of the three channels is written in decimal, with semicolons between them.
     */
    private static String ansiColor(int red, int green, int blue) {
        return "" + red + ";" + green + ";" + blue + "";
    }
}
