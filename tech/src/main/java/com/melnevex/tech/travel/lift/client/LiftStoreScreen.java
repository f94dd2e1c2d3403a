/*
 * Draws the window for a lift store, either a counterweight box or a skip, from values the menu
 * syncs by index: 0 is the store's own weight, 1 is the link flag, 2 is the signed imbalance, 3
 * and 4 go to the balance text, and 5 and 6 are the two crank speeds. The status, blueprint and
 * foreground all branch on the same two tests: the kind of store and whether it is linked. Each
 * frame, drawBody eases the scale's tilt and draws the scale; drawForeground then writes the
 * figures and tooltips over it.
 */
package com.melnevex.tech.travel.lift.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;
import com.melnevex.tech.travel.lift.LiftStoreMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The store's window.
 *
 * <p>A <b>counterweight</b> box shows its own weight and, once linked
 * to a lift, the balance scale and the two speeds each crank makes.
 * Unlinked, it shows a hint instead.
 *
 * <p>A <b>skip</b> shows its load and, once linked, the lift's signed
 * balance and both speeds.
 */
public final class LiftStoreScreen extends UiContainerScreen<LiftStoreMenu> {
	/**
	 * Column for the box's balance panel; the skip layout uses its own fixed coordinates instead.
	 */
	private static final int RIGHT_X = 76;
	private static final int RIGHT_W = 126;

	/**
	 * Carried between frames so the scale swings smoothly; it starts at 0, so the scale tips in
	 * from level when the window opens.
	 */
	private float tilt;

	public LiftStoreScreen(LiftStoreMenu menu, Inventory inv, Component title) {
		super(menu, inv, title, 212, 206,
				menu.kind() == LiftStoreMenu.Kind.COUNTERWEIGHT
						? 0xFFFFB319 : 0xFFB4C2CE);
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("gui.melnevex_tech.lift." + key, args);
	}

	/**
	 * Only the counterweight counts as a box; every other kind takes the skip paths.
	 */
	private boolean box() {
		return menu.kind() == LiftStoreMenu.Kind.COUNTERWEIGHT;
	}

	/**
	 * Any nonzero value in index 1 counts as linked.
	 */
	private boolean linked() {
		return menu.get(1) != 0;
	}

	@Override
	protected String helpTopic() {
		return "lifts";
	}

	@Override
	protected UiBlueprint blueprint() {
		// Item ports on every face.
		UiBlueprint print = new UiBlueprint().ports(UiBlueprint.Kind.ITEM,
				PortMode.BOTH, UiBlueprint.Face.values())
				.spec(Blueprints.label("holds"),
						Component.literal(menu.kind().slots + " slots"))
				.spec(Blueprints.label("lift_block_kg"),
						tr("kg", Math.round(1.0)))
				.spec(Blueprints.label("lift_metal_kg"),
						tr("kg", Math.round(2.0)))
				.spec(Blueprints.label("lift_small_kg"),
						tr("kg", Math.round(0.5)))
				.spec(Blueprints.label("lift_item_kg"),
						tr("kg", Math.round(0.2)));
		// Only the box has a setup step, and it shows as done once the store is linked.
		if (box()) {
			print.step(Component.translatable(
					"gui.melnevex_tech.counterweight.setup.0"), linked());
		}
		return print.note(Blueprints.note(box() ? "counterweight" : "skip"));
	}

	@Override
	protected UiStatus status() {
		if (!linked()) {
			return new UiStatus(tr(box() ? "store.alone" : "store.unhung"),
					tr(box() ? "store.alone.tip" : "store.unhung.tip"),
					0xFFFFB319, true);
		}
		// Positive means the car side is heavier, which selects the car_heavy wording below.
		int imbalance = menu.get(2);
		String kg = LiftHeadBlockEntity.signedKg(imbalance);
		// Within 10 kg counts as balanced; the tooltip carries the
		// signed figure.
		if (Math.abs(imbalance) <= 10) {
			// For example, an imbalance of -7 has a magnitude of 7, so it reads as balanced, while
			// 11 reads as car heavy.
			return new UiStatus(tr("store.balanced"),
					tr("store.balanced.tip", kg),
					0xFF9BE34A, false);
		}
		return new UiStatus(
				tr(imbalance > 0 ? "store.car_heavy" : "store.car_light"),
				tr(imbalance > 0 ? "store.car_heavy.tip" : "store.car_light.tip", kg),
				LiftBalance.colour(imbalance), false);
	}

	/**
	 * The store's slots come first, so any index below kind.slots belongs to it; the player
	 * inventory slots after them get 0.
	 */
	@Override
	protected int slotAccent(Slot slot) {
		// Only the store's own slots get the accent.
		return slot.index < menu.kind().slots ? accent : 0;
	}

	@Override
	protected ItemStack slotExample(Slot slot) {
		// Only the box's first slot shows a cobblestone example; the skip shows none.
		return box() && slot.index == 0 ? new ItemStack(Items.COBBLESTONE) : ItemStack.EMPTY;
	}

	@Override
	protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// The grid is sized per kind; the framed plate follows.
		LiftStoreMenu.Kind kind = menu.kind();
		// Ceiling division: 10 slots in 4 columns gives (10 + 3) / 4 = 3 rows, and each slot takes
		// 18 pixels.
		int rows = (kind.slots + kind.columns - 1) / kind.columns;
		Ui.roundRect(g, kind.x - 4, kind.y - 4,
				kind.columns * 18 + 6, rows * 18 + 6, 3, 0xFF231F1B);
	}

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Only a linked box draws the scale. While unlinked, tilt is not updated, so it keeps its
		// last value.
		if (!linked() || !box()) return;
		// Same balance scale as the head.
		int imbalance = menu.get(2);
		tilt = Ui.approach(tilt, LiftBalance.tiltFor(imbalance), 2.5f, dt);
		LiftBalance.drawBody(g, RIGHT_X, 46, RIGHT_W, tilt, imbalance);
	}

	@Override
	protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int own = menu.get(0);
		int imbalance = menu.get(2);

		// ----- the right: balance or plain load ---------------------------
		if (box()) {
			section(g, RIGHT_X, 32, RIGHT_W, tr("balance"), accent);
			if (!linked()) {
				List<FormattedCharSequence> hint = font.split(
						tr("hint.box_alone"), RIGHT_W);
				for (int i = 0; i < Math.min(5, hint.size()); i++) {
					g.text(font, hint.get(i), RIGHT_X, 46 + i * 10, 0xFFCDBFA5, false);
				}
			} else {
				LiftBalance.drawText(g, font, RIGHT_X, 46, RIGHT_W, imbalance, menu.get(3), menu.get(4));
				tip(RIGHT_X, 44, RIGHT_W, 56, LiftBalance.colour(imbalance),
						tr("balance"), tr("balance.tip_box"),
						tr("balance.tip_speeds",
								speed(menu.get(5)), speed(menu.get(6))));
			}
			// The left: the box's own weight.
			section(g, 10, 32, 56, tr("weight"), accent);
			// x 38 is the middle of the weight section, which spans 10 to 66.
			Ui.textCentered(g, font, tr("kg", own), 38, 100, 0xFFF1E6D0, false);
			if (linked()) {
				Ui.text(g, font, tr("speeds_short",
								speed(menu.get(5)),
								speed(menu.get(6))),
						76, 100, 0xFFCDBFA5);
			}
		} else {
			// One panel across the whole width.
			section(g, 10, 30, 192, tr("load"), accent);
			Ui.text(g, font, tr("load_kg", own), 26, 86, 0xFFF1E6D0);
			if (linked()) {
				Ui.textRight(g, font, tr("lift_balance",
								LiftHeadBlockEntity.signedKg(imbalance),
								speed(menu.get(5)),
								speed(menu.get(6))),
						186, 86, LiftBalance.colour(imbalance), false);
			}
			// Only the first wrapped line of the skip hint is drawn, and the empty check keeps
			// getFirst from throwing.
			List<FormattedCharSequence> hint = font.split(tr("hint.skip"), 160);
			if (!hint.isEmpty()) g.text(font, hint.getFirst(), 26, 97, 0xFFA0937D, false);
		}
	}

	private static Component speed(int cm) {
		// Speeds arrive in hundredths of a metre per second, so 250 shows as 2.5; zero or a
		// negative value shows as stuck.
		return cm <= 0 ? tr("stuck") : tr("mps", String.format(Locale.ROOT, "%.1f", cm / 100.0));
	}
}
