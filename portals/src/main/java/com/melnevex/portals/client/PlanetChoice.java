package com.melnevex.portals.client;

import com.melnevex.core.client.ui.UiButton;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** A choice field without a dropdown: a click cycles forward through the values, a
    shift-click or the other accepted button cycles backwards, and the mouse wheel steps too. */
final class PlanetChoice<T> extends UiButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> label;
    private final Function<T, Component> help;
    private final Supplier<T> current;
    private final Consumer<T> set;

    PlanetChoice(int x, int y, int w, int h, Component name, List<T> values, Supplier<T> current,
                 Function<T, Component> label, Function<T, Component> help, Consumer<T> set) {
        // The button's own action does nothing, because cycling happens in onPress.
        super(x, y, w, h, Component.empty(), UiButton.Style.SECONDARY, () -> 0xFFFF_B319, () -> {});
        this.name = name;
        this.values = values;
        this.label = label;
        this.help = help;
        this.current = current;
        this.set = set;
        // Step only hands the new value to set and does not update the label. Refresh must be
        // called again for the label and tooltip to follow.
        refresh();
    }

    void refresh() {
        T value = current.get();
        setMessage(Component.empty().append(name).append(": ").append(label.apply(value)));
        setTooltip(Tooltip.create(help.apply(value)));
    }

    private void step(int by) {
        int at = values.indexOf(current.get());
        // A value not found in the list restarts at the first value going forward or the last
        // going back. floorMod wraps at both ends, so from index 0 a step of -1 lands on the last
        // value.
        int next = at < 0 ? (by > 0 ? 0 : values.size() - 1) : Math.floorMod(at + by, values.size());
        set.accept(values.get(next));
    }

    @Override
    public void onPress(InputWithModifiers input) {
        super.onPress(input);
        // Shift with any accepted press, or a press of button 1 (right), steps backwards.
        boolean back = input.hasShiftDown() || (input instanceof MouseButtonEvent click && click.button() == 1);
        step(back ? -1 : 1);
    }

    // Both buttons that cycle the choice are accepted as clicks
    @Override
    protected boolean isValidClickButton(MouseButtonInfo button) {
        return button.button() == 0 || button.button() == 1;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Scrolling up steps backwards. A zero scrollY, an inactive button or an unhovered button
        // leaves the event unhandled.
        if (!active || !isHovered() || scrollY == 0) return false;
        step(scrollY > 0 ? -1 : 1);
        return true;
    }
}
