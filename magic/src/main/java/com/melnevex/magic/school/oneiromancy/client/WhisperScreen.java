/*
 * Client screen for whispering, built from a WhisperMinds payload. It shows up to six minds at a
 * time in a scrollable list, a toggle for whether the player's mind is closed, a text line and a
 * send button. Choosing a row or toggling the door tells the server at once with a HoldThread or
 * CloseMind packet. Sending issues a whisper command that names the chosen mind, then closes the
 * screen. Scrolling changes top, the first visible index, and rebuilds the widgets, which carries
 * the typed text across.
 */
package com.melnevex.magic.school.oneiromancy.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Whisper panel: lists the nearby minds and sends one line to the chosen one. */
public final class WhisperScreen extends UiScaledScreen {

	private static final int W = 260;
	private static final int H = 196;
	/**
	 * At most ROWS minds are visible at once, each ROW_H tall, starting at LIST_Y.
	 */
	private static final int ROWS = 6;
	private static final int ROW_H = 16;
	private static final int LIST_Y = 48;

	private final List<OneiroNetwork.Mind> minds;
	private final float cost;
	private boolean closed;
	private Optional<UUID> chosen;
	private EditBox line;
	private UiButton sendButton;
	/**
	 * Index of the first visible mind; scrolling keeps it within 0 to minds.size() - ROWS.
	 */
	private int top;

	private WhisperScreen(OneiroNetwork.WhisperMinds payload) {
		super(Component.translatable("gui.melnevex_magic.whisper.title"), null, W, H,
				School.ONEIROMANCY.accent());
		this.minds = payload.minds();
		this.cost = payload.cost();
		this.closed = payload.closed();
		// A held id from the server is kept only if that mind is still listed. Otherwise the first
		// listed mind is preselected, or nothing at all when the list is empty.
		Optional<UUID> held = payload.held()
				.filter(id -> minds.stream().anyMatch(m -> m.id().equals(id)));
		this.chosen = held.isPresent() ? held
				: minds.stream().findFirst().map(OneiroNetwork.Mind::id);
	}

	static void open(OneiroNetwork.WhisperMinds payload) {
		Minecraft.getInstance().gui.setScreen(new WhisperScreen(payload));
	}

	@Override
	protected void layout() {
		// layout runs again on every rebuild, so the typed text is read from the old box before
		// the box is replaced. The box is null on the first pass.
		String typed = line == null ? "" : line.getValue();

		addRenderableWidget(new UiButton(142, 6, 88, 16, doorLabel(), UiButton.Style.GHOST,
				() -> School.ONEIROMANCY.accent(), this::toggleDoor));

		// Shows the smaller of ROWS and the minds left after top. For example, 9 minds with top 3
		// shows indices 3 through 8.
		for (int i = 0; i < Math.min(ROWS, minds.size() - top); i++) {
			OneiroNetwork.Mind mind = minds.get(top + i);
			addRenderableWidget(new UiButton(14, LIST_Y + i * ROW_H, 232, 14,
					row(mind), UiButton.Style.SECONDARY, () -> School.ONEIROMANCY.accent(),
					() -> choose(mind))
					.selected(() -> chosen.map(mind.id()::equals).orElse(false)));
		}

		line = new EditBox(font, 14, 162, 168, 18, tr("line"));
		line.setMaxLength(256);
		line.setHint(tr("line.hint"));
		line.setValue(typed);
		addRenderableWidget(line);
		setInitialFocus(line);

		sendButton = addRenderableWidget(new UiButton(188, 161, 58, 20,
				tr("send"), UiButton.Style.PRIMARY, () -> School.ONEIROMANCY.accent(),
				this::send));
	}

	@Override
	protected void body(GuiGraphicsExtractor g, int mx, int my) {
		Ui.eyebrow(g, font, tr("title").getString().toUpperCase(Locale.ROOT),
				14, 10, School.ONEIROMANCY.accent());
		Ui.eyebrow(g, font, tr("minds", 256).getString()
				.toUpperCase(Locale.ROOT), 14, 36, -6253699);

		if (minds.isEmpty()) {
			g.text(font, tr("none", 256), 14, 52,
					-3293275, false);
			g.text(font, tr("none.how"), 14, 64, -6253699, false);
		} else if (minds.size() > ROWS) {
			// Counts the minds past the visible window; for example, 10 minds with top 2 leaves 2
			// below. At 0 the list is scrolled to its end, so the hint reports how many sit above
			// instead.
			int below = minds.size() - top - ROWS;
			Component more = below > 0 ? tr("more", below)
					: tr("more.above", top);
			g.text(font, more, 14, 145, -6253699, false);
		}

		if (sendButton != null) {
			// Re-checked every frame: the button is active only with non-blank text and a chosen
			// id that still matches a listed mind.
			sendButton.active = !line.getValue().isBlank() && chosenMind().isPresent();
		}

		Ui.eyebrow(g, font, tr("line").getString().toUpperCase(Locale.ROOT),
				14, 150, -6253699);
		// The cost is shown rounded to a whole number, so 2.6 shows as 3.
		Component price = tr("cost", String.format(Locale.ROOT, "%.0f", cost));
		Ui.textRight(g, font, price, 246, 150, -3293275, false);

		tip(142, 6, 88, 16, mx, my, School.ONEIROMANCY.accent(),
				tr(closed ? "door.closed.tip" : "door.open.tip"));
		tip(14, 150, 232, 10, mx, my, School.ONEIROMANCY.accent(), tr("cost.tip"));
	}

	@Override
	protected boolean scrolledDesign(double x, double y, double amount) {
		// Scrolling applies only when the list overflows and the pointer is inside the list band,
		// from LIST_Y up to 154.
		if (minds.size() <= ROWS || y < LIST_Y || y >= 154.0) {
			return false;
		}
		// signum turns any wheel delta into a single row, and a positive amount moves top back.
		// With 9 minds, top stays within 0 to 3.
		int next = Math.clamp(top - (int) Math.signum(amount), 0, minds.size() - ROWS);
		if (next != top) {
			top = next;
			rebuildWidgets();
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter in the focused text box sends the line instead of falling through to the base key
		// handling.
		if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
				&& line != null && line.isFocused()) {
			send();
			return true;
		}
		return super.keyPressed(event);
	}

	private Component row(OneiroNetwork.Mind mind) {
		MutableComponent text = Component.literal(mind.name())
				.append(Component.literal("  ·  ").withColor(-6253699))
				.append(tr("blocks", mind.blocks()).withColor(-3293275));
		if (mind.teammate()) {
			text.append(Component.literal("  ·  ").withColor(-6253699))
					.append(tr("team").withColor(-6560950));
		}
		return text;
	}

	private void choose(OneiroNetwork.Mind mind) {
		chosen = Optional.of(mind.id());
		// The choice is kept locally and also reported to the server.
		ClientPacketDistributor.sendToServer(new OneiroNetwork.HoldThread(mind.id()));
	}

	private void toggleDoor() {
		closed = !closed;
		ClientPacketDistributor.sendToServer(new OneiroNetwork.CloseMind(closed));
		// Rebuilds the widgets so the door button picks up its new label.
		rebuildWidgets();
	}

	private Optional<OneiroNetwork.Mind> chosenMind() {
		// Resolves the chosen id against the current list, so an id with no matching mind yields
		// empty.
		return chosen.flatMap(id -> minds.stream().filter(m -> m.id().equals(id))
				.findFirst());
	}

	private Component doorLabel() {
		return tr(closed ? "door.closed" : "door.open");
	}

	/** Sends the typed line to the chosen mind through the whisper command. */
	private void send() {
		String text = line == null ? "" : line.getValue().strip();
		Optional<OneiroNetwork.Mind> to = chosenMind();
		// Matches the send button's own check and also requires a local player.
		if (text.isEmpty() || to.isEmpty() || minecraft.player == null) {
			return;
		}
		// The mind's name is the command's target, followed by the stripped text.
		minecraft.player.connection.sendCommand("melnevex whisper "
				+ to.get().name() + " " + text);
		onClose();
	}

	private static MutableComponent tr(String key, Object... args) {
		return Component.translatable("gui.melnevex_magic.whisper." + key, args);
	}
}
