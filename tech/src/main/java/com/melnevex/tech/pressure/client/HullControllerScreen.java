package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.pressure.ChamberProgram;
import com.melnevex.tech.pressure.GasMix;
import com.melnevex.tech.pressure.GasText;
import com.melnevex.tech.pressure.HullControllerBlock;
import com.melnevex.tech.pressure.HullControllerBlockEntity;
import com.melnevex.tech.pressure.HullControllerMenu;
import com.melnevex.tech.pressure.PressureContent;
import com.melnevex.tech.tier.TierStat;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Screen shared by the three hull controller roles: habitat, chamber and airlock.
 *
 * <p>Left: the <b>space</b> view with the inside and outside pressure. Middle: the
 * <b>numbers</b>, with the readings of the current role. Right: the <b>gas</b> held and
 * whether the cable is live.
 *
 * <p>The accent follows the role (green habitat / gold chamber / blue airlock), and the
 * hull wall turns red while its pressure rating is exceeded.
 */
public final class HullControllerScreen extends UiContainerScreen<HullControllerMenu>
{
	// The cutaway rectangle of the space view.
	private static final int CUT_X = 12, CUT_Y = 45, CUT_W = 60, CUT_H = 44;
	// The numbers column in the middle and the gas/power column on the right.
	private static final int NUM_X = 84, NUM_W = 106, POWER_X = 196, POWER_W = 50;

	private final UiValue stored = new UiValue();
	private final UiValue inside = new UiValue();

	public HullControllerScreen(HullControllerMenu menu, Inventory inventory, Component title)
	{
		// The accent is fixed from the role when the screen opens.
		super(menu, inventory, title, 256, 206, accentColor(menu.kind()));
	}

	private static int accentColor(HullControllerBlock.Kind kind)
	{
		return switch (kind)
		{
			case HABITAT -> 0xFF3FD8B0;
			case CHAMBER -> 0xFFFFB319;
			case AIRLOCK -> 0xFF5FB8FF;
		};
	}

	private HullControllerBlock.Kind kind()
	{
		return this.menu.kind();
	}

	private static Component tr(String key, Object... args)
	{
		return Component.translatable("gui.melnevex_tech.hull." + key, args);
	}

	@Override
	protected String helpTopic()
	{
		return "pressure";
	}

	@Override
	protected UiBlueprint blueprint()
	{
		// Power in at the back, items on the four sides, data on every face; then the
		// numbers of the current role.
		UiBlueprint bp = new UiBlueprint()
			.port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
			.ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, UiBlueprint.Face.LEFT,
				UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
			.ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values());
		switch (kind())
		{
			case HABITAT ->
			{
				bp.spec(Blueprints.label("hull_max"),
						  Component.literal(Integer.toString(512)))
					.spec(Blueprints.label("pumps"),
						UiUnits.watts(400.0D))
					.spec(Blueprints.label("life_support"),
						Component.translatable("gui.melnevex_tech.hull.life_support_rule",
							TierStat.number(5.0D), TierStat.number(0.25D)));
			}
			case CHAMBER ->
			{
				bp.spec(Blueprints.label("hull_max"),
						  Component.literal(Integer.toString(27)))
					.spec(Blueprints.label("compressor"),
						UiUnits.watts(100.0D))
					.spec(Blueprints.label("chamber_max"),
						UiUnits.atmospheres(6.0D));
			}
			case AIRLOCK ->
			{
				bp.spec(Blueprints.label("hull_max"),
						  Component.literal(Integer.toString(16)))
					.spec(Blueprints.label("pumps"),
						UiUnits.watts(400.0D));
			}
		}
		return bp
			.spec(Blueprints.label("store"), UiUnits.joules(this.menu.capacityJoules()))
			// The note is picked by the role.
			.note(Blueprints.note(kind().id()));
	}

	@Override
	protected UiStatus status()
	{
		HullControllerBlockEntity.Status status = this.menu.status();
		int accent = switch (status)
		{
			case HOLDING, TREATING, DRY, FLOODED -> 0xFF9BE34A;
			case DRAINING, PRESSURIZING, DECOMPRESSING, VENTING, FLOODING, SCANNING -> 0xFF5FB8FF;
			case IDLE -> 0xFFCDBFA5;
			// NO_AIR and NEEDS_HATCHES name something missing, not a failing machine.
			case NO_AIR, NEEDS_HATCHES -> 0xFFFFB319;
			case NO_ROOM, LEAKS, UNLOADED, OVER_RATING, NO_POWER, INTAKE_FLOODED -> 0xFFFF4D4D;
		};
		// Red and gold states pulse; working and waiting states stay steady.
		boolean alarm = accent == 0xFFFF4D4D || accent == 0xFFFFB319;
		return new UiStatus(tr("status." + status.key()), tr("status." + status.key() + ".tip"), accent, alarm);
	}

	@Override
	protected ItemStack slotExample(Slot slot)
	{
		// Only the gas slot shows an example: a filled cylinder of the gas this role uses.
		if (slot.index != 0) return ItemStack.EMPTY;
		return PressureContent.GAS_CYLINDER.get()
			.filled(this.kind() == HullControllerBlock.Kind.CHAMBER ? GasMix.Gas.OXYGEN : GasMix.Gas.AIR, 200.0D);
	}

	@Override
	protected int slotAccent(Slot slot)
	{
		// Only slots 0 and 1 are tinted; 0 means no accent.
		if (slot.index > 1) return 0;
		return slot.index == 0 ? 0xFF3FD8B0 : 0xFFFFB319;
	}

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY)
	{
		this.stored.update(this.menu.storedJoules());
		this.inside.update((float) this.menu.insideAtm());
		HullControllerBlockEntity.Status status = this.menu.status();
		// A scanning controller is drawn as breached too, because no room has been confirmed yet;
		// the early return below then skips the water, air glow and ring.
		boolean intact = status != HullControllerBlockEntity.Status.NO_ROOM
			&& status != HullControllerBlockEntity.Status.LEAKS
			&& status != HullControllerBlockEntity.Status.UNLOADED
			&& status != HullControllerBlockEntity.Status.SCANNING;

		// The energy store bar, pulsing while the controller has no power.
		int capacity = Math.max(1, this.menu.capacityJoules());
		// The pulse swings the bar between 0.35 and 0.70 strength while there is no power, and is
		// 0 otherwise.
		float starve = status == HullControllerBlockEntity.Status.NO_POWER
			? 0.35F + 0.35F * Ui.pulse(1.4F) : 0.0F;
		UiBar.draw(g, 198, 98, 46, 6, this.stored, capacity, 0xFF5FB8FF,
			false, starve, active(), 0.0F, 0);

		// The surroundings: tinted like water when the outside pressure is above one
		// atmosphere.
		boolean outsideAir = this.menu.outsideAtm() > 1.05D;
		g.fill(6, 39, 78, 95, outsideAir ? Ui.alpha(0xFF5FB8FF, 0.25F) : 0xFF1C1915);

		// The hull wall: red while its pressure rating is exceeded.
		int wall = (this.menu.status() == HullControllerBlockEntity.Status.OVER_RATING) ? 0xFFFF4D4D : 0xFFB4C2CE;
		g.fill(10, 43, 74, 91, wall);
		g.fill(CUT_X, CUT_Y, CUT_X + CUT_W, CUT_Y + CUT_H, 0xFF15130F); // the cutaway interior

		if (!intact)
		{
			// The hole in the dome: an outside column bleeding in, hatched warning tape
			// over the interior.
			int holeX = 37;
			g.fill(holeX, 43, holeX + 10, 45, outsideAir ? 0xFF5FB8FF : 0xFF1C1915);
			Ui.hatch(g, CUT_X, CUT_Y, CUT_W, CUT_H, Ui.alpha(0xFFFF4D4D, 0.25F), 5);
			// Nothing inside is drawn over the tape while the hull is breached or unscanned.
			return;
		}

		// The water line, as a share of the volume.
		float fill = waterShare();
		// Rounding means a share under about 1.1% of the 44-pixel height draws no water at all.
		int waterHeight = Math.round(CUT_H * fill);
		if (waterHeight > 0)
		{
			g.fill(CUT_X, CUT_Y + CUT_H - waterHeight, CUT_X + CUT_W, CUT_Y + CUT_H,
				Ui.alpha(0xFF5FB8FF, 0.7F));
		}
		// The air above it: its glow rises with the inside atmospheres.
		float depth = (float) Math.clamp((this.menu.insideAtm() - 0.5D) / 3.0D, 0.0D, 1.0D);
		int airColor = this.kind() == HullControllerBlock.Kind.CHAMBER && oxygen()
			? 0xFFF2F2EE : 0xFF3FD8B0;
		// The air fills only the part above the water line, so the two never overlap.
		g.fill(CUT_X, CUT_Y, CUT_X + CUT_W, CUT_Y + CUT_H - waterHeight,
			Ui.alpha(airColor, 0.10F + 0.25F * depth));

		// An expanding ring while the controller is working.
		if (active())
		{
			// The ring grows over a two-second loop from radius 0 to 28 while fading out; t runs
			// from 0 to just under 1.
			float t = (Ui.seconds() % 2.0F) / 2.0F;
			Ui.ring(g, 42.0F, 67.0F, t * 28.0F,
				t * 28.0F + 1.2F, Ui.alpha(airColor, 0.6F * (1.0F - t)));
		}
	}

	private boolean active()
	{
		HullControllerBlockEntity.Status status = this.menu.status();
		return status == HullControllerBlockEntity.Status.HOLDING
			|| status == HullControllerBlockEntity.Status.TREATING
			|| status == HullControllerBlockEntity.Status.DRAINING
			|| status == HullControllerBlockEntity.Status.PRESSURIZING
			|| status == HullControllerBlockEntity.Status.DECOMPRESSING
			|| status == HullControllerBlockEntity.Status.FLOODING;
	}

	private boolean oxygen()
	{
		// Bit 8 of the chamber flags marks oxygen; the low three bits hold the mode and bit 0x10
		// picks the treatment program, so these flags share one int.
		return this.kind() == HullControllerBlock.Kind.CHAMBER
			&& (this.menu.extra(1) & 8) != 0;
	}

	/** Share of the volume drawn as water; a chamber never shows any. */
	private float waterShare()
	{
		// Volume is clamped to at least 1 so the division never divides by zero; a volume of 0
		// with water reported still draws a full column because the share is clamped to 1.
		int volume = Math.max(1, this.menu.volume());
		return switch (this.kind())
		{
			// For a habitat, extra slot 0 is the water left, so 300 water in a volume of 600 fills
			// half the cutaway, 22 of its 44 pixels.
			case HABITAT -> Math.clamp((float) this.menu.extra(0) / volume, 0.0F, 1.0F);
			// For an airlock, extra slot 2 is the water left; slot 0 holds the phase.
			case AIRLOCK -> Math.clamp((float) this.menu.extra(2) / volume, 0.0F, 1.0F);
			case CHAMBER -> 0.0F;
		};
	}

	@Override
	protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY)
	{
		// — SPACE —
		section(g, CUT_X - 4, 30, 68, tr("space"), this.accent);
		Ui.textCentered(g, this.font, tr("atm", GasText.atm(this.inside.shown)), CUT_X + CUT_W / 2, 63, 0xFFF1E6D0, false);
		Ui.textCentered(g, this.font,
			tr("outside", GasText.atm(this.menu.outsideAtm())), CUT_X + CUT_W / 2, 98, 0xFFA0937D, false);
		// Tooltip over the space view.
		tip(CUT_X - 6, 39, 72, 64, this.accent,
			tr("space"), tr("space.tip." + this.kind().key()));

		// — NUMBERS — volume, draw and hull rating, then the readings of the role.
		int numX = NUM_X, numBottom = NUM_X + NUM_W, y = 40;
		section(g, numX, 30, NUM_W, tr("numbers"), this.accent);
		y = row(g, numX, numBottom, y, tr("volume"),
			Component.literal(Integer.toString(this.menu.volume())), 0xFFF1E6D0);
		y = row(g, numX, numBottom, y, tr("draws"), UiUnits.watts(this.menu.watts()),
			active() ? 0xFFF1E6D0 : 0xFFA0937D);
		// The rating turns red only while it is exceeded.
		y = row(g, numX, numBottom, y, tr("hull"), this.menu.ratedAtm() > 0.0D
				? UiUnits.atmospheres(this.menu.ratedAtm()) : Component.literal("-"),
			this.menu.status() == HullControllerBlockEntity.Status.OVER_RATING ? 0xFFFF4D4D : 0xFFF1E6D0);
		switch (this.kind())
		{
			case HABITAT ->
			{
				y = row(g, numX, numBottom, y, tr("water_left"),
					Component.literal(Integer.toString(this.menu.extra(0))),
					this.menu.extra(0) > 0 ? 0xFF5FB8FF : 0xFFA0937D);
				// Life-support draw, sent in tenths of a watt.
				y = row(g, numX, numBottom, y, tr("life_support"),
					UiUnits.watts((double) this.menu.extra(1) / 10.0D), 0xFFF1E6D0);
				// Water drained so far.
				row(g, numX, numBottom, y, tr("drained"),
					Component.literal(Integer.toString(this.menu.extra(2))),
					0xFFA0937D);
			}
			case AIRLOCK ->
			{
				// The phase, the litres in the receiver, the water left and the cycle count.
				String[] phases = {"dry", "flooding", "flooded", "draining"};
				// The phase is clamped to 0..3 so an out-of-range value from the menu cannot index
				// past the four names.
				int phase = Math.clamp(this.menu.extra(0), 0, 3);
				// The dry phase is green; every phase with water moving or held is blue.
				y = row(g, numX, numBottom, y, tr("phase"), tr("phase." + phases[phase]),
					phase == 0 ? 0xFF9BE34A : 0xFF5FB8FF);
				y = row(g, numX, numBottom, y, tr("receiver"),
					Component.translatable("gui.melnevex_tech.gas.litres",
						GasText.litres(this.menu.extra(1))), 0xFFF1E6D0);
				y = row(g, numX, numBottom, y, tr("water_left"),
					Component.literal(Integer.toString(this.menu.extra(2))), 0xFFA0937D);
				row(g, numX, numBottom, y, tr("cycles"),
					Component.literal(Integer.toString(this.menu.extra(3))), 0xFFA0937D);
			}
			case CHAMBER ->
			{
				int flags = this.menu.extra(1);
				// The mode sits in the low three bits, so it can read up to 7; it is clamped to 3
				// before indexing the names so an unknown mode shows as decompress and does not go
				// out of bounds.
				int mode = flags & 0x7;
				String[] modes = {"off", "hold", "treat", "decompress"};
				y = row(g, numX, numBottom, y, tr("mode"), tr("mode." + modes[Math.clamp(mode, 0, 3)]),
					mode == 0 ? 0xFFA0937D : 0xFFFFB319);
				// Targets are sent in hundredths of an atmosphere.
				double target = this.menu.extra(0) / 100.0D;
				y = row(g, numX, numBottom, y, tr("target"), tr("target_pressure", GasText.atm(target)), 0xFFF1E6D0);
				y = row(g, numX, numBottom, y, tr("breathing"), tr(oxygen() ? "gas.oxygen" : "gas.air"),
					oxygen() ? 0xFFF1E6D0 : 0xFFA0937D);
				if (mode == 2 || mode == 3)
				{
					// Time left as minutes:seconds; treatment also shows its step.
					int left = this.menu.extra(2);
					// The time left is whole seconds; 125 shows as 2:05.
					Component time = Component.literal(String.format(Locale.ROOT,
						"%d:%02d", left / 60, left % 60));
					// In treatment the label shows the current step out of the length of the
					// program picked by flag 0x10; decompression shows only the time left.
					row(g, numX, numBottom, y, mode == 2
						? tr("step", this.menu.extra(3),
							ChamberProgram.treatment((flags & 0x10) != 0).size())
						: tr("left"), time, 0xFFFFB319);
				}
			}
		}
		tip(numX - 2, 38, NUM_W + 4, CUT_H + 24, this.accent,
			tr("numbers"), tr("numbers.tip." + this.kind().key()), tr("how.tip." + this.kind().key()));

		// — GAS —
		int gasX = POWER_X, gasW = POWER_W;
		section(g, gasX, 30, gasW, tr("gas"), 0xFF3FD8B0);
		Ui.textCentered(g, this.font,
			Component.translatable("gui.melnevex_tech.gas.litres",
				GasText.litres(this.menu.gasLitres())), gasX + gasW / 2, 60, 0xFFCDBFA5, false);
		tip(gasX, 38, gasW, 50, 0xFF3FD8B0, tr("gas"), tr("gas.tip." + this.kind().key()));

		// — POWER — the cable state, in the furnace's wording.
		Component power = Component.translatable(this.menu.supplied()
			? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
		Ui.textCentered(g, this.font, power, gasX + gasW / 2, 89,
			this.menu.supplied() ? 0xFFA0937D : 0xFFFF4D4D, false);
		tip(gasX, 88, gasW, 18, 0xFF5FB8FF,
			Component.translatable("gui.melnevex_tech.furnace.power"),
			tr("power.tip." + this.kind().key()));

		section(g, 10, 108, this.imageWidth - 20, this.playerInventoryTitle, 0xFFA0937D);
	}

	private int row(GuiGraphicsExtractor g, int x, int right, int y, Component label, Component value, int color)
	{
		Ui.text(g, this.font, label, x, y, 0xFFCDBFA5);
		Ui.textRight(g, this.font, value, right, y, color, false);
		// Each row takes 9 pixels, and the caller carries the returned y into the next row.
		return y + 9;
	}
}
