// Stand-in for Minecraft's net.minecraft.network.chat.Style
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour and emphasis of a piece of text; immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, null);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final HoverEvent hoverEvent;
    private final ClickEvent clickEvent;

    private Style(Integer color, boolean bold, boolean italic, HoverEvent hoverEvent) {
        this(color, bold, italic, hoverEvent, null);
    }

    private Style(Integer color, boolean bold, boolean italic, HoverEvent hoverEvent, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    public @org.jspecify.annotations.Nullable TextColor getColor() { return color == null ? null : TextColor.fromRgb(color); }
    public Style withColor(int rgb) { return new Style(rgb, bold, italic, hoverEvent, clickEvent); }
    /**
     * A null value gives false here, while Minecraft's Style keeps null to mean unset.
     */
    public Style withBold(Boolean value) { return new Style(color, value != null && value, italic, hoverEvent, clickEvent); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value != null && value, hoverEvent, clickEvent); }
    public Style withHoverEvent(HoverEvent event) { return new Style(color, bold, italic, event, clickEvent); }
    /** Text inserted into chat when the text is shift-clicked; set only by withInsertion. */
    private String insertion;

    public String getInsertion() { return insertion; }

    public Style withInsertion(String text) {
        Style out = new Style(color, bold, italic, hoverEvent, clickEvent);
        out.insertion = text;
        return out;
    }

    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, italic, hoverEvent, event); }
    public Style withColor(ChatFormatting format) { return format.isColor() ? withColor(format.getColor()) : this; }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            // Formats other than bold, italic, reset and the colours, such as underline, leave the
            // style unchanged here, unlike Minecraft.
            default -> format.isColor() ? withColor(format.getColor()) : this;
        };
    }
}
