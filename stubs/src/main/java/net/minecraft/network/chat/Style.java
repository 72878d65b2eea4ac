// Stand-in for Minecraft's Style: colour, decorations and click/hover events; unset values inherit.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style();

    private TextColor color;
    private Boolean bold;
    private Boolean italic;
    private Boolean underlined;
    private Boolean strikethrough;
    private Boolean obfuscated;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;

    private Style() {
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    public boolean isStrikethrough() {
        return Boolean.TRUE.equals(strikethrough);
    }

    public boolean isObfuscated() {
        return Boolean.TRUE.equals(obfuscated);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public boolean isEmpty() {
        return color == null && bold == null && italic == null && underlined == null
                && strikethrough == null && obfuscated == null && clickEvent == null && hoverEvent == null;
    }

    /**
     * A null format throws here, where Minecraft's withColor clears the colour instead.
     */
    public Style withColor(ChatFormatting format) {
        Style style = copy();
        style.color = new TextColor(format.getColor());
        return style;
    }

    public Style withBold(Boolean value) {
        Style style = copy();
        style.bold = value;
        return style;
    }

    public Style withUnderlined(Boolean value) {
        Style style = copy();
        style.underlined = value;
        return style;
    }

    public Style withClickEvent(ClickEvent event) {
        Style style = copy();
        style.clickEvent = event;
        return style;
    }

    public Style withHoverEvent(HoverEvent event) {
        Style style = copy();
        style.hoverEvent = event;
        return style;
    }

    /** This style over a parent: what this one leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        Style style = copy();
        style.color = color != null ? color : parent.color;
        style.bold = bold != null ? bold : parent.bold;
        style.italic = italic != null ? italic : parent.italic;
        style.underlined = underlined != null ? underlined : parent.underlined;
        style.strikethrough = strikethrough != null ? strikethrough : parent.strikethrough;
        style.obfuscated = obfuscated != null ? obfuscated : parent.obfuscated;
        style.clickEvent = clickEvent != null ? clickEvent : parent.clickEvent;
        style.hoverEvent = hoverEvent != null ? hoverEvent : parent.hoverEvent;
        return style;
    }

    private Style copy() {
        Style style = new Style();
        style.color = color;
        style.bold = bold;
        style.italic = italic;
        style.underlined = underlined;
        style.strikethrough = strikethrough;
        style.obfuscated = obfuscated;
        style.clickEvent = clickEvent;
        style.hoverEvent = hoverEvent;
        return style;
    }
}
