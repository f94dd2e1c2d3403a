// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A one-line text field: typed characters go in at the end. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private @Nullable Component hint;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    private @Nullable String suggestion;
    private int textColorUneditable = 0xFF707070;
    private boolean invertHighlightedTextColor = true;

    /** Grey text shown after the typed text, as a completion hint. */
    public void setSuggestion(@Nullable String suggestion) {
        // The suggestion is kept but never drawn here, whereas Minecraft draws it after the typed
        // text.
        this.suggestion = suggestion;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setInvertHighlightedTextColor(boolean invert) {
        this.invertHighlightedTextColor = invert;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text (cut to the maximum length) and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /** A printable character typed while focused goes in at the end. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !event.isAllowedChatCharacter()) return false;
        // This always appends, whereas Minecraft inserts at the cursor and replaces any selection.
        setValue(value + event.codepointAsString());
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (bordered) g.outline(getX(), getY(), getWidth(), getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (value.isEmpty() && hint != null && !isFocused()) g.text(font, hint, getX() + 4, getY() + (getHeight() - 8) / 2, 0xFF707070, false);
        else g.text(font, value, getX() + 4, getY() + (getHeight() - 8) / 2, textColor, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(Component.translatable("narration.edit_box", value));
    }
}
