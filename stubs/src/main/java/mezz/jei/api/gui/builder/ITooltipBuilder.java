// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.Component;

/** The lines of a tooltip being built. */
public interface ITooltipBuilder {
    void add(Component line);
}
