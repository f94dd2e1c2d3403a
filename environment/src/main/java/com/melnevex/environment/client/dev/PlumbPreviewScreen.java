package com.melnevex.environment.client.dev;

import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.client.PlumbHud;
import com.melnevex.environment.plumb.Plumb;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A full-screen canvas for the plumb: one staged {@link Reading} drawn by the shipped
 * renderer, {@link PlumbHud#draw}, for dev captures.
 *
 * <p>No background is painted and nothing else is rendered.
 */
public final class PlumbPreviewScreen extends Screen {

	private final Reading reading;
	private final Set<Instrument> held;

	public PlumbPreviewScreen(Reading reading, Set<Instrument> held) {
		super(Component.literal("Plumb"));
		this.reading = reading;
		this.held = held;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
		// Deliberately empty — see the class note.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Plumb.Layout layout = Plumb.layout(reading, Tolerance.HUMAN);
		// A NaN bob fraction puts the bob at the computed depth, since a preview has no eased
		// state. Passing width puts the plumb flush with the right edge, with no slide.
		PlumbHud.draw(g, font, reading, Tolerance.HUMAN, held, layout, width, height, Float.NaN);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
