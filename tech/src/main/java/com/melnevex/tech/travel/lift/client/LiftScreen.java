package com.melnevex.tech.travel.lift.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;
import com.melnevex.tech.travel.lift.LiftKind;
import com.melnevex.tech.travel.lift.LiftMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The lift's window for both heads (headframe and pulley).
 *
 * <ul>
 *   <li><b>LEFT – the shaft.</b> The car in the well, the landings,
 *   the target marker, where it is blocked, and the floor.</li>
 *   <li><b>RIGHT.</b> The balance scale with both crank speeds below,
 *   then the drive with its energy bar, and the car's current height
 *   and speed.</li>
 * </ul>
 */
public final class LiftScreen extends UiContainerScreen<LiftMenu> {
	public static final int WIDTH = 236;
	public static final int HEIGHT = 190;

	// The shaft prism — everything on the left is measured against it.
	private static final int SHAFT_X = 12;
	private static final int SHAFT_Y = 36;
	private static final int SHAFT_W = 28;
	private static final int SHAFT_H = 128;

	private static final int RIGHT_X = 52;
	private static final int RIGHT_W = 174;

	// Tops of the balance and drive sections.
	private static final int BAL_Y = 42;
	private static final int DRIVE_Y = 110;

	private final UiValue store = new UiValue();
	private float tilt;
	private float carShown = Float.NaN;

	public LiftScreen(LiftMenu menu, Inventory inv, Component title) {
		super(menu, inv, title, WIDTH, HEIGHT,
				menu.pulley() ? 0xFFFFB319 : 0xFFB4C2CE);
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("gui.melnevex_tech.lift." + key, args);
	}

	private static String metres(double m) {
		return String.format(Locale.ROOT, "%.1f", m);
	}

	private int kg(int index) {
		return menu.get(index);
	}

	@Override
	protected String helpTopic() {
		return "lifts";
	}

	@Override
	protected int[] statusBand() {
		return new int[]{10, 170, 216};
	}

	@Override
	protected UiBlueprint blueprint() {
		boolean pulley = menu.pulley();
		String machine = pulley ? "pulley" : "headframe";
		// An unknown car falls back to the kind that fits the head, so the blueprint always has a
		// weight to show.
		LiftKind car = menu.car() != null ? menu.car()
				: pulley ? LiftKind.PLATFORM : LiftKind.CAGE;
		LiftHeadBlockEntity.DriveKind drive = menu.drive();

		// Ports exist only where a powered drive is attached.
		UiBlueprint print = new UiBlueprint();
		if (drive == LiftHeadBlockEntity.DriveKind.WINCH) {
			print.ports(UiBlueprint.Kind.POWER, PortMode.INPUT,
					UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
					UiBlueprint.Face.BACK, UiBlueprint.Face.FRONT,
					UiBlueprint.Face.TOP);
		}
		if (drive == LiftHeadBlockEntity.DriveKind.STEAM) {
			print.ports(UiBlueprint.Kind.FLUID, PortMode.INPUT,
					UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
					UiBlueprint.Face.BACK, UiBlueprint.Face.FRONT,
					UiBlueprint.Face.TOP);
		}

		return print.spec(Blueprints.label("lift_rope"),
						Component.literal((pulley ? 256 : 2048) + " m"))
				.spec(Blueprints.label("lift_top_speed"),
						tr("mps", metres(pulley ? 3.0 : 8.0)))
				.spec(Blueprints.label("lift_drive"), pulley
						? tr("bp.hand_watts")
						: drive == LiftHeadBlockEntity.DriveKind.STEAM
						? tr("bp.steam_watts", Math.round(640.0))
						: tr("bp.winch_watts", Math.round(384.0)))
				.spec(Blueprints.label("lift_car"),
						tr("kg", Math.round(car.kg)))
				.spec(Blueprints.label("lift_counter_for"), tr("kg",
						Math.round(car.kg + (car.riders > 0 ? 80.0 : 0.0))),
						0xFFFFB319)
				.spec(Blueprints.label("lift_travel"), Component.literal(
						metres((menu.get(5) - menu.get(6)) / 10.0) + " m"))
				.spec(Blueprints.label("lift_landings"),
						Component.literal(Integer.toString(menu.get(23))))
				.step(Blueprints.step(machine, 0), menu.setup(0))
				.step(Blueprints.step(machine, 1), menu.setup(1))
				.step(Blueprints.step(machine, 2), menu.setup(2))
				.step(Blueprints.step(machine, 3), menu.setup(3))
				.step(Blueprints.step(machine, 4), menu.setup(4))
				.note(Blueprints.note(machine));
	}

	@Override
	protected UiStatus status() {
		LiftHeadBlockEntity.Status s = menu.status();
		// Tooltips carry the diagnosis; the bar stays short.
		Component tip = switch (s) {
			case BLOCKED -> tr("status.blocked.tip", blockerName(), menu.get(18));
			case STALLED -> tr("status.stalled.tip",
					LiftHeadBlockEntity.signedKg(kg(8)));
			case CANT_COME ->
					tr("status.cant_come.tip", LiftHeadBlockEntity.signedKg(kg(8)));
			case NO_DRIVE ->
					tr(menu.pulley() ? "status.no_drive.tip" : "status.no_winder.tip");
			case NO_CAR -> tr(menu.pulley() ? "status.no_car.tip" : "status.no_cage.tip");
			default -> tr("status." + s.key() + ".tip");
		};
		// A headframe with no drive uses the winder wording; every other status uses its own key.
		Component word = tr(s == LiftHeadBlockEntity.Status.NO_DRIVE && !menu.pulley()
				? "status.no_winder" : "status." + s.key());
		return switch (s) {
			case BLOCKED, NO_POWER -> new UiStatus(word, tip, 0xFFFF4D4D, false);
			case UP, DOWN -> new UiStatus(word, tip, 0xFF9BE34A, false);
			case READY, BALANCED, WAITING -> new UiStatus(word, tip, 0xFFCDBFA5, false);
			// Every status not listed here is a warning, with the last argument set to true.
			default -> new UiStatus(word, tip, 0xFFFFB319, true);
		};
	}

	private Component blockerName() {
		int id = menu.get(19);
		if (id < 0) return tr("someone");
		if (id == 0) return tr("something");
		// The id is stored one above the block registry id. A negative value means someone, and 0
		// means something unnamed.
		return BuiltInRegistries.BLOCK.byId(id - 1).getName();
	}

	// ------------------------------------------------------------ shaft

	/**
	 * Height in tenths of a metre to a screen-local pixel row. The
	 * difference is cast to float before the divide: int / int would
	 * truncate to 0 over most of the travel.
	 */
	private float shaftY(int y10) {
		// Returns a float row in screen-local pixels. A shaft with no travel (top at or below
		// bottom) pins every mark to mid-well, which also keeps the divide below away from zero.
		int top = menu.get(5);
		int bottom = menu.get(6);
		if (top <= bottom) return SHAFT_Y + SHAFT_H * 0.5f;
		// t runs 0 at the top to 1 at the bottom, clamped so heights outside the travel sit on the
		// ends. Example: top 500, bottom 100, y10 300 gives t = 200 / 400 = 0.5.
		float t = Math.clamp((float) (top - y10) / (top - bottom), 0f, 1f);
		// Marks use rows SHAFT_Y+6 to SHAFT_Y+6+112, inset from both ends of the 128-pixel well.
		// With t = 0.5 that is row 36 + 6 + 56 = 98.
		return (SHAFT_Y + 6) + t * (SHAFT_H - 16);
	}

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		LiftKind car = menu.car();
		int shaftX = SHAFT_X;

		// The shaft well and the head bar across its top.
		Ui.well(g, SHAFT_X, SHAFT_Y, SHAFT_W, SHAFT_H, 2);
		g.fill(SHAFT_X - 2, SHAFT_Y - 2, SHAFT_X + SHAFT_W + 2, SHAFT_Y + 3, accent);

		// The floor is the ground of the shaft, not of the car.
		int floor = SHAFT_Y + SHAFT_H - 8;
		if (menu.get(22) != 0) {
			// Dashed floor line while flag 22 is set.
			for (int x = SHAFT_X + 2; x < SHAFT_X + SHAFT_W - 2; x += 4) {
				g.fill(x, floor + 1, x + 2, floor + 2, 0xFFFFB319);
			}
		} else if (car != null) {
			Ui.hatch(g, SHAFT_X + 1, floor + 1, SHAFT_W - 2, 5, 0xFF5A5046, 3);
		}

		// Landings, target, car and balance need a car, so nothing more is drawn without one;
		// drawForeground shows the hint in that case.
		if (car == null) return;

		// Landings first so the car draws over them.
		int cx = shaftX + SHAFT_W / 2;
		// At most eight landing marks are drawn; they are read from slots 25 through 32.
		int landings = Math.min(menu.get(23), 8);
		for (int i = 0; i < landings; i++) {
			int ly = Math.round(shaftY(menu.get(25 + i)));
			g.fill(SHAFT_X + SHAFT_W - 1, ly, SHAFT_X + SHAFT_W + 4, ly + 2, 0xFFC77F00);
		}

		// Where the car is blocked, pulsing.
		if (menu.status() == LiftHeadBlockEntity.Status.BLOCKED) {
			// menu slot 18 is scaled by ten into the tenths-of-a-metre units shaftY takes. While
			// slot 7 is positive the mark sits at that level; otherwise it is raised by 10 (one
			// metre).
			int by = Math.round(shaftY(
					menu.get(18) * 10 + (menu.get(7) > 0 ? 0 : 10)));
			g.fill(SHAFT_X + 1, by - 1, SHAFT_X + SHAFT_W - 1, by + 1,
					Ui.alpha(0xFFFF4D4D, 0.6f + 0.4f * Ui.pulse(1f)));
		}

		// The target, when a button set one.
		int target = menu.get(21);
		// Short.MIN_VALUE in slot 21 means no target is set.
		if (target != Short.MIN_VALUE) {
			int ty = Math.round(shaftY(target));
			// Four one-pixel columns that shrink by one row per step, stacked into a small
			// triangle pointing at the shaft.
			for (int i = 0; i < 4; i++) {
				g.fill(SHAFT_X - 6 + i, ty - 3 + i, SHAFT_X - 5 + i, ty + 4 - i, 0xFFFFB319);
			}
		}

		// The car eases toward its reported height; rounded, not
		// truncated, so it lines up with the marks.
		float want = shaftY(menu.get(4));
		// NaN marks "never drawn": the first frame snaps the car to its height, and later frames
		// ease toward it at 60 per unit of dt.
		carShown = Float.isNaN(carShown) ? want
				: Ui.approach(carShown, want, 60f, dt);
		int carY = Math.round(carShown);
		// The rope from the head down to the car.
		g.fill(cx, SHAFT_Y + 3, cx + 1, carY - 6,
				menu.pulley() ? 0xFFB08A58 : 0xFFB4C2CE);
		// The car body, wider for a cage.
		int half = car == LiftKind.CAGE ? 10 : 6;
		Ui.plate(g, cx - half, carY - 6, 2 * half + 1, 8,
				menu.status() == LiftHeadBlockEntity.Status.BLOCKED
						? 0xFFFF4D4D : accent, false);
		int riders = menu.get(20);
		// At most five rider marks, 4 pixels apart. With the narrow car (half = 6) the fifth mark
		// runs past the body's right edge.
		for (int i = 0; i < Math.min(riders, 5); i++) {
			g.fill(cx - half + 3 + i * 4, carY - 4, cx - half + 5 + i * 4, carY - 1,
					0xFF15130F);
		}

		// The balance scale (shared with the store screen).
		int imbalance = kg(8);
		// Both the tilt and the imbalance come from slot 8. The tilt eases toward its target, so
		// the scale swings rather than jumps.
		tilt = Ui.approach(tilt, LiftBalance.tiltFor(imbalance), 2.5f, dt);
		LiftBalance.drawBody(g, RIGHT_X, BAL_Y, RIGHT_W, tilt, imbalance);

		// The energy bar for winch and steam drives.
		LiftHeadBlockEntity.DriveKind drive = menu.drive();
		if (drive == LiftHeadBlockEntity.DriveKind.WINCH
				|| drive == LiftHeadBlockEntity.DriveKind.STEAM) {
			store.update(menu.get(14));
			// Capacity is clamped to at least 1, so an empty or zero-capacity store still gives
			// the bar a nonzero maximum.
			UiBar.draw(g, RIGHT_X, DRIVE_Y + 23, RIGHT_W, 7, store,
					Math.max(1, menu.get(15)),
					drive == LiftHeadBlockEntity.DriveKind.WINCH
							? 0xFF5FB8FF : 0xFFB4C2CE,
					false,
					menu.status() == LiftHeadBlockEntity.Status.NO_POWER
							? 0.4f + 0.3f * Ui.pulse(1.4f) : 0f,
					menu.get(13) != 0, 0f, 0);
		}
	}

	@Override
	protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		LiftKind car = menu.car();
		boolean pulley = menu.pulley();

		// ----- right: balance -----------------------------------------
		section(g, RIGHT_X, BAL_Y - 10, RIGHT_W, tr("balance"), accent);
		// Without a car, car.floor() below would have nothing to act on, so this branch shows the
		// hint and the shaft tooltip and then returns early.
		if (car == null) {
			List<FormattedCharSequence> hint = font.split(
					tr(pulley ? "hint.no_car" : "hint.no_cage"), RIGHT_W);
			for (int i = 0; i < Math.min(5, hint.size()); i++) {
				g.text(font, hint.get(i), RIGHT_X, BAL_Y + 4 + i * 10, 0xFFCDBFA5, false);
			}
			tip(SHAFT_X, SHAFT_Y, SHAFT_W, SHAFT_H, accent,
					tr("shaft"), tr("shaft.tip"));
			return;
		}
		int imbalance = kg(8);
		LiftBalance.drawText(g, font, RIGHT_X, BAL_Y, RIGHT_W, imbalance,
				kg(9), kg(10));

		// Both cranks' speeds, under the scale.
		int up = menu.get(11);
		int down = menu.get(12);
		Component speeds = tr("speeds", speed(up), speed(down));
		Ui.text(g, font, speeds, RIGHT_X, BAL_Y + 55, 0xFFF1E6D0);
		tip(RIGHT_X, BAL_Y - 2, RIGHT_W, 66, LiftBalance.colour(imbalance),
				tr("balance"), tr(pulley ? "balance.tip_hands" : "balance.tip_winder"),
				tr("balance.tip_speeds", speed(up), speed(down)));

		// ----- right: drive --------------------------------------------
		section(g, RIGHT_X, DRIVE_Y, RIGHT_W, tr("drive"), accent);
		LiftHeadBlockEntity.DriveKind drive = menu.drive();
		// One line for the drive; the next one below it is for hints.
		switch (drive) {
			case NONE -> Ui.text(g, font,
					tr(pulley ? "drive.no_crank" : "drive.no_winder"),
					RIGHT_X, DRIVE_Y + 11, 0xFFFFB319);
			case CRANK -> Ui.text(g, font, tr("drive.crank"),
					RIGHT_X, DRIVE_Y + 11, 0xFFF1E6D0);
			case WINCH -> {
				// Slots 13 and 16 hold tenths of a watt. A negative drive figure is shown as
				// regeneration with its sign flipped, and a negative wire figure as power given
				// back.
				double watts = menu.get(13) / 10.0;
				double wire = menu.get(16) / 10.0;
				Ui.text(g, font, watts < 0
								? tr("drive.regen", UiUnits.watts(-watts))
								: tr("drive.winch", UiUnits.watts(watts)),
						RIGHT_X, DRIVE_Y + 11,
						watts < 0 ? 0xFF9BE34A : 0xFFF1E6D0);
				Ui.textRight(g, font, wire < 0
								? tr("drive.giving", UiUnits.watts(-wire))
								: tr("drive.wire", UiUnits.watts(wire)),
						RIGHT_X + RIGHT_W, DRIVE_Y + 11, 0xFFA0937D, false);
				tip(RIGHT_X, DRIVE_Y + 9, RIGHT_W, 24, 0xFF5FB8FF,
						tr("drive.winch_name"), tr("drive.winch.tip"),
						tr("drive.store",
								UiUnits.joules(menu.get(14)),
								UiUnits.joules(menu.get(15))),
						tr("drive.banked",
								UiUnits.joules(menu.get(24) * 100.0)));
			}
			case STEAM -> {
				double watts = menu.get(13) / 10.0;
				double steam = menu.get(16) / 10.0;
				Ui.text(g, font, tr("drive.steam",
								UiUnits.watts(watts)),
						RIGHT_X, DRIVE_Y + 11, 0xFFF1E6D0);
				Ui.textRight(g, font, tr("drive.boiler",
								UiUnits.watts(steam)),
						RIGHT_X + RIGHT_W, DRIVE_Y + 11, 0xFFA0937D, false);
				tip(RIGHT_X, DRIVE_Y + 9, RIGHT_W, 24, 0xFFB4C2CE,
						tr("drive.steam_name"), tr("drive.steam.tip"),
						tr("drive.tank", menu.get(14), menu.get(15)));
			}
		}
		// The second line is shown for a crank, or for a pulley with no drive. A headframe with no
		// drive already gets its message on the first line.
		if (drive == LiftHeadBlockEntity.DriveKind.CRANK
				|| drive == LiftHeadBlockEntity.DriveKind.NONE && pulley) {
			Ui.text(g, font,
					tr(pulley ? "drive.crank_how" : "drive.no_winder"),
					RIGHT_X, DRIVE_Y + 22, 0xFFA0937D);
		}
		// The car's current height and speed.
		int v = menu.get(7);
		// Slot 4 is in tenths of a metre and is shifted by the car's floor, so the height shown is
		// the floor's height. Example: 125 with floor 1 reads as 13.5.
		double y = menu.get(4) / 10.0 + car.floor();
		Component now = v == 0
				? tr("now_still", metres(y))
				: tr("now", v > 0 ? "▲" : "▼",
				speed(Math.abs(v)), metres(y));
		Ui.text(g, font, now,
				RIGHT_X, DRIVE_Y + 35, v == 0 ? 0xFFCDBFA5 : 0xFF9BE34A);

		// ----- left: the shaft -----------------------------------------
		tip(SHAFT_X, SHAFT_Y, SHAFT_W, SHAFT_H, accent,
				tr("shaft"), tr("shaft.tip"),
				tr("shaft.span", metres(menu.get(5) / 10.0 + car.floor()),
						metres(menu.get(6) / 10.0 + car.floor())),
				tr("shaft.landings", menu.get(23)));
	}

	/**
	 * Speeds arrive in centimetres per second. Zero or below reads as stuck; 150 reads as 1.5 m/s.
	 */
	private static Component speed(int cm) {
		return cm <= 0 ? tr("stuck") : tr("mps", metres(cm / 100.0));
	}
}
