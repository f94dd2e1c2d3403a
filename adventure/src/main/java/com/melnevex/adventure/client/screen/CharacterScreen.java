/*
 * Draws a two-page character sheet, with one page of stats and one of resistances, and lets the
 * player queue rank purchases before sending them to the server. Everything is laid out in a fixed
 * 530x252 design space, then scaled and centred to fit the window; mouse input is mapped back into
 * that space before anything hit-tests it. Queued ranks live in the pending array, indexed by stat
 * ordinal. refreshWidgets runs on init, after each change and on every background frame, and
 * derives each button's visibility and enabled state from the profile minus the pending total.
 * confirm applies the spend locally as an optimistic profile and sends the queue; profile()
 * returns that copy until the synced profile matches it or three seconds pass. Each frame,
 * extractBackground advances the animations by dt and draws the chrome, plates, medallion and
 * cards; extractRenderState then draws the widgets and, on a later stratum, the tooltip.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.client.spec.CallingScreen;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.progression.LevelGrowth;
import com.melnevex.adventure.progression.StatAttributes;
import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.resist.CoreResist;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The character sheet, on two pages: stats and resistances.
 */
public final class CharacterScreen extends Screen {
	/**
	 * Design-space size of the sheet. init scales it by at most 1, leaving a 4-pixel margin on
	 * each side of the window, so it is never enlarged beyond its design size.
	 */
	private static final int W = 530;
	private static final int H = 252;
	/**
	 * COL is the left edge of the right-hand column that holds the plates, cards and shift hint.
	 * COL_W is that column's width, which resistLegend uses to stretch the legend to the column's
	 * right edge at 518.
	 */
	private static final int COL = 152;
	private static final int COL_W = 366;
	private static final int CARD_W = 118;
	private static final int CARD_H = 40;
	private static final int TAB_W = 74;

	/**
	 * A card's slot is its index within its own group, so the order of these arrays decides where
	 * each card and its buttons sit on the page.
	 */
	private static final AdventureStat[] STATS = AdventureStat.stats();
	private static final AdventureStat[] RESISTANCES = AdventureStat.resistances();

	/**
	 * Resistance bars map the range 0 to 100 onto the bar width; px clamps any value outside that
	 * range to the nearest end.
	 */
	private static final double BAR_MAX = 100.0;

	/**
	 * Medallion centre. Clicks and the spend preview use the 48x48 square around it, while the
	 * level tooltip uses a circle of radius 24.
	 */
	private static final int MED_X = 78;
	private static final int MED_Y = 150;

	/**
	 * Both identity plates share this top edge and height. The spec plate starts 6 units right of
	 * the species plate, at 152 + 224 + 6 = 382, and is 136 wide, so it ends at 518, level with
	 * the card column.
	 */
	private static final int ID_Y = 36;
	private static final int ID_H = 46;
	private static final int SP_W = 224;
	private static final int SPEC_X = COL + SP_W + 6;
	private static final int SPEC_W = 136;

	/**
	 * The page last shown; the sheet reopens on it.
	 */
	private static Tab lastTab = Tab.STATS;

	/**
	 * The two pages. The current page picks which stat group is drawn, which buttons show, and
	 * which group the totals and tooltips read.
	 */
	private enum Tab {
		STATS, RESISTANCES
	}

	/**
	 * The screen that onClose returns to.
	 */
	private final Screen parent;

	/**
	 * A new sheet opens on the page stored in the static lastTab, unless showResistances overrides
	 * it before the sheet is shown.
	 */
	private Tab tab = lastTab;
	private UiButton statsTab, resistTab;

	/**
	 * Ranks queued per stat, indexed by ordinal, that have not been sent yet. Entries never go
	 * below zero: adjust clamps at zero, and reset and confirm clear the whole array.
	 */
	private final int[] pending = new int[AdventureStat.COUNT];

	/**
	 * One button pair per stat, created in init. refreshWidgets hides any pair whose stat is off
	 * the current page or not buyable.
	 */
	private final UiButton[] plus = new UiButton[AdventureStat.COUNT];
	private final UiButton[] minus = new UiButton[AdventureStat.COUNT];

	/**
	 * Hover glow per card, indexed by ordinal and eased toward 0 or 1 by dt each frame. The stat
	 * and resistance pages share this one array.
	 */
	private final float[] cardHover = new float[AdventureStat.COUNT];
	private float speciesHover;
	private boolean medallionHover;
	private float specHover;

	/**
	 * state holds x, y, vx, vy and remaining life in seconds. animateXp changes the array in
	 * place, so the record itself is never replaced.
	 */
	private record Spark(float[] state, int color) {
	}

	private final List<Spark> sparks = new ArrayList<>();

	private UiButton speciesButton;
	private UiButton reset, confirm;

	/**
	 * Fit scale and top-left offset in screen pixels. dx, dy, the design transform and the
	 * portrait rectangle all read them, so they must be set by init before the first frame.
	 */
	private float scale = 1.0f;
	private float ox, oy;
	/**
	 * Time of the first init. It is kept when init runs again, so the fade and slide-in play only
	 * once.
	 */
	private long opened;

	/**
	 * dt is the number of seconds since the previous background frame. It is 0 on the first frame
	 * and capped at 0.1, so a stall cannot make the XP roll, hover easing or sparks jump.
	 */
	private long lastFrame;
	/**
	 * Time of the last level-up seen by animateXp. medallion eases the level number's pop scale
	 * from this moment.
	 */
	private long levelPopAt;
	/**
	 * Deadline, in nanoTime, after which profile() drops the optimistic copy even if the server
	 * never confirmed the spend.
	 */
	private long optimisticUntil;
	private float dt;

	/**
	 * Displayed XP and level. The value -1 means not yet seeded, so the first animateXp call snaps
	 * to the profile instead of rolling up from zero.
	 */
	private double shownXp = -1;
	private int shownLevel = -1;

	/**
	 * The profile after a confirmed spend, shown until the synced profile equals it or the
	 * deadline passes. While it is null, the synced profile is used.
	 */
	private AdventureProfile optimistic;

	public CharacterScreen(Screen parent) {
		super(Component.translatable("gui.melnevex_adventure.character"));
		this.parent = parent;
	}

	/**
	 * Open on the resistances page.
	 */
	public CharacterScreen showResistances() {
		// This sets only this sheet's page. lastTab changes only when a tab button calls show.
		this.tab = Tab.RESISTANCES;
		return this;
	}

	@Override
	protected void init() {
		// Guarded so a resize, which runs init again, does not restart the opening animations.
		if (this.opened == 0)
			this.opened = System.nanoTime();
		// Example: in a 400x300 window the scale is min(1, 392/530, 292/252), about 0.74, so the
		// sheet draws about 392x186 pixels; ox and oy then centre it at roughly (4, 57).
		this.scale = Math.min(1.0f, Math.min((this.width - 8) / (float) W, (this.height - 8) / (float) H));
		this.ox = (this.width - W * this.scale) / 2;
		this.oy = (this.height - H * this.scale) / 2;

		// init can run more than once, so the old widgets are removed before new ones are built
		// and assigned to the same fields.
		clearWidgets();

		// Close button in the top-right corner of the design space, calling onClose.
		addRenderableWidget(
				new UiButton(W - 24, 6, 16, 16, Component.empty(), UiButton.Style.GHOST, () -> 0xFFCDBFA5, this::onClose)
						.icon(UiIcon.CROSS, 10));

		/* The species plate carries the wake button until a species is chosen. */
		this.speciesButton = addRenderableWidget(new UiButton(COL + 166, 50, 50, 18,
				Component.translatable("gui.melnevex_adventure.wake"), UiButton.Style.PRIMARY, () -> 0xFFFFB319,
				() -> this.minecraft.gui.setScreen(new WakingScreen(this))));

		// Both tab buttons highlight through selected suppliers that read this.tab, so switching
		// pages needs no extra widget update for the highlight.
		int tabX = 189;
		this.statsTab = addRenderableWidget(new UiButton(tabX, 7, TAB_W, 15,
				Component.translatable("gui.melnevex_adventure.tab.stats"), UiButton.Style.SECONDARY, () -> 0xFFFFB319,
				() -> show(Tab.STATS)).selected(() -> this.tab == Tab.STATS));
		this.resistTab = addRenderableWidget(new UiButton(tabX + TAB_W + 4, 7, TAB_W, 15,
				Component.translatable("gui.melnevex_adventure.tab.resistances"), UiButton.Style.SECONDARY,
				() -> 0xFFFFB319, () -> show(Tab.RESISTANCES)).selected(() -> this.tab == Tab.RESISTANCES));

		/* Per-stat minus and plus buttons, at the card's lower right. */
		for (AdventureStat stat : AdventureStat.VALUES) {
			// Buttons are placed by the stat's slot within its own page, so a stat and a
			// resistance in the same slot share a position, and only the pair for the current page
			// is shown.
			int i = stat.ordinal();
			int cx = cardX(slot(stat));
			int cy = cardY(slot(stat));

			// Minus spans x 78 to 95 and plus spans 97 to 114 within the 118-wide card. Both fall
			// inside the last 42 units that the card tooltip excludes, so hovering a button shows
			// no card tip.
			this.minus[i] = addRenderableWidget(new UiButton(cx + CARD_W - 40, cy + 25, 17, 13, Component.empty(),
					UiButton.Style.GHOST, stat::color, () -> adjust(stat, -1)).icon(UiIcon.MINUS, 9));
			this.plus[i] = addRenderableWidget(new UiButton(cx + CARD_W - 21, cy + 25, 17, 13, Component.empty(),
					UiButton.Style.GHOST, stat::color, () -> adjust(stat, 1)).icon(UiIcon.PLUS, 9));
		}

		// Reset only clears the queue. The buttons catch up on the next background frame, which
		// calls refreshWidgets.
		this.reset = addRenderableWidget(new UiButton(372, 228, 58, 18,
				Component.translatable("gui.melnevex_adventure.reset"), UiButton.Style.SECONDARY, () -> 0xFFCDBFA5,
				() -> Arrays.fill(this.pending, 0)));
		this.confirm = addRenderableWidget(new UiButton(434, 228, 84, 18,
				Component.translatable("gui.melnevex_adventure.confirm"), UiButton.Style.PRIMARY, () -> 0xFFFFB319,
				this::confirm));

		// Must run after every button above exists, since it writes to each of them.
		refreshWidgets();
	}

	/** The pending rank total across all stats. */
	private int pendingTotal() {
		// Sum of queued ranks across every stat on both pages, not just the page on screen.
		return Arrays.stream(this.pending).sum();
	}

	/** The vanilla levels a click on the hovered medallion channels: all of them, unless maxed. */
	private int previewLevels() {
		// medallionHover is set during the background pass, so a click reads the hover state of
		// the last drawn frame. A result of zero means no preview, and both medallion and
		// mouseClicked rely on that.
		return this.medallionHover && this.minecraft.player != null && !profile().maxed()
				? this.minecraft.player.experienceLevel : 0;
	}

	/**
	 * Whether a stat's card is on the current page.
	 */
	private boolean shown(AdventureStat stat) {
		// True when the stat's resistance flag matches the page, so each stat appears on exactly
		// one of the two pages.
		return stat.resistance() == (this.tab == Tab.RESISTANCES);
	}

	/*
	 * Layout: three cards to a row, with slots counted per page.
	 */

	private static int cardX(int i) {
		// Example: slot 4 is in column 4 % 3 = 1, so x = 152 + 1 * 124 = 276; cardY puts it in row
		// 4 / 3 = 1, at y = 90 + 46 = 136.
		return COL + (i % 3) * (CARD_W + 6);
	}

	private static int cardY(int i) {
		return 90 + (i / 3) * 46;
	}

	/**
	 * Linear search through the stat's own group. It falls back to slot 0 when the stat is not
	 * found there.
	 */
	private static int slot(AdventureStat stat) {
		AdventureStat[] group = stat.resistance() ? RESISTANCES : STATS;
		for (int i = 0; i < group.length; i++)
			if (group[i] == stat)
				return i;
		return 0;
	}

	/**
	 * The group for the current page. totals, totalAt and tooltip all index it in the same order,
	 * so a total's index maps back to its stat.
	 */
	private AdventureStat[] tabStats() {
		return this.tab == Tab.RESISTANCES ? RESISTANCES : STATS;
	}

	/**
	 * Storing the page in the static lastTab is what makes the next sheet reopen on it; the button
	 * states then follow the new page.
	 */
	private void show(Tab next) {
		lastTab = next;
		tab = next;
		refreshWidgets();
	}

	/**
	 * Null both without a player and before a species is chosen. The wake button, the plates and
	 * the tooltip each branch on that null.
	 */
	private Species species() {
		return this.minecraft.player == null ? null : SpeciesData.species(this.minecraft.player);
	}

	/**
	 * Reads the attachment without creating it, and falls back to SpeciesState.NEW when there is
	 * no player or no data.
	 */
	private SpeciesState speciesState() {
		return this.minecraft.player == null ? SpeciesState.NEW
				: (SpeciesState) this.minecraft.player.getExistingData(SpeciesData.STATE).orElse(SpeciesState.NEW);
	}

	/**
	 * Calling screen reachability: level 10, or a specialization already chosen.
	 */
	private boolean callingOpen(AdventureProfile p) {
		// The spec plate's chevron, click target and tooltip hint all use this same test, so they
		// stay consistent with each other.
		return p.level() >= 10 || speciesState().specOrNull() != null;
	}

	/**
	 * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
	 * not.
	 */
	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/**
	 * Called many times per frame. Each call may clear the optimistic copy, either once the synced
	 * profile equals it or once the deadline has passed, after which the synced profile shows.
	 */
	private AdventureProfile profile() {
		AdventureProfile synced = this.minecraft.player == null ? AdventureProfile.NEW
				: AdventureData.peek(this.minecraft.player).orElse(AdventureProfile.NEW);
		if (this.optimistic != null
				&& (synced.equals(this.optimistic) || System.nanoTime() > this.optimisticUntil))
			this.optimistic = null;
		return this.optimistic != null ? this.optimistic : synced;
	}

	private void refreshWidgets() {
		AdventureProfile p = profile();
		// Points still free after the queue. For example, with 3 unspent and 3 queued this is 0,
		// and every plus button disables.
		int remaining = p.unspent() - pendingTotal();

		for (AdventureStat stat : AdventureStat.VALUES) {
			int i = stat.ordinal();
			/* Buttons show only for buyable stats on the current page. */
			boolean visible = shown(stat) && stat.buyable();
			this.minus[i].visible = this.plus[i].visible = visible;
			// Plus needs a free point and room below maxRank. The check counts the queued ranks,
			// so a stat at rank 18 of 20 with 2 queued cannot take another.
			this.plus[i].active = visible && remaining > 0 && p.rank(stat) + this.pending[i] < stat.maxRank();
			// Minus only removes queued ranks; ranks that were already bought cannot be lowered
			// here.
			this.minus[i].active = visible && this.pending[i] > 0;
		}

		int total = pendingTotal();
		this.reset.active = total > 0;
		this.confirm.active = total > 0;
		// The confirm label carries the queued count only while something is queued.
		this.confirm.setMessage(total > 0 ? Component.translatable("gui.melnevex_adventure.confirm_n", total)
				: Component.translatable("gui.melnevex_adventure.confirm"));
		// The wake button shows and works only while no species is chosen.
		this.speciesButton.visible = this.speciesButton.active = species() == null;
	}

	private void adjust(AdventureStat stat, int direction) {
		int i = stat.ordinal();
		// Shift queues or removes ranks in steps of five.
		int step = this.minecraft.hasShiftDown() ? 5 : 1;
		AdventureProfile p = profile();

		if (direction > 0) {
			// Room is the smaller of free points and rank headroom. Example: 10 unspent, 2 queued
			// in total, max 20, rank 17, this stat already 1 queued: min(8, 20 - 17 - 1) = 2, so a
			// shift-click adds 2, not 5.
			int room = Math.min(p.unspent() - pendingTotal(), stat.maxRank() - p.rank(stat) - this.pending[i]);
			// The max with 0 keeps a negative room, for example after the profile shrinks, from
			// lowering the queue.
			this.pending[i] += Math.max(0, Math.min(step, room));
		} else {
			// Never drops below zero, so removing 5 from a queue of 3 leaves 0.
			this.pending[i] = Math.max(0, this.pending[i] - step);
		}
		refreshWidgets();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter confirms only while something is queued; any other key, or Enter with an empty
		// queue, goes to the default handling.
		if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) && pendingTotal() > 0) {
			confirm();
			return true;
		}
		return super.keyPressed(event);
	}

	private void confirm() {
		/* The spend is applied locally at once and replaced by the synced
		 * profile when it matches, or after three seconds. */
		Optional<AdventureProfile> next = profile().spend(this.pending);
		// When spend rejects the queue, the queue is dropped and nothing is sent or shown.
		if (next.isEmpty()) {
			Arrays.fill(this.pending, 0);
			return;
		}
		// Sends one count per stat in ordinal order, including zeros, so the server receives the
		// whole queue.
		ClientPacketDistributor.sendToServer(new AdventureNetwork.SpendPoints(Arrays.stream(this.pending).boxed().toList()));

		this.optimistic = next.get();
		// Three seconds in nanoseconds, compared against System.nanoTime in profile().
		this.optimisticUntil = System.nanoTime() + 3_000_000_000L;
		// Cleared only after both the local spend and the packet have used it.
		Arrays.fill(this.pending, 0);
		this.minecraft.getSoundManager()
				.play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.0f));
		refreshWidgets();
	}

	/*
	 * Design space. The sheet is laid out at W x H and drawn scaled and
	 * offset to fit the window; mouse input is mapped back with the same
	 * offset and scale.
	 */
	private double dx(double x) {
		// Inverse of the design transform: screen x minus offset, divided by scale.
		return (x - this.ox) / this.scale;
	}

	private double dy(double y) {
		return (y - this.oy) / this.scale;
	}

	/**
	 * Keeps the button information and replaces only the coordinates.
	 */
	private MouseButtonEvent toDesign(MouseButtonEvent e) {
		return new MouseButtonEvent(dx(e.x()), dy(e.y()), e.buttonInfo());
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		MouseButtonEvent design = toDesign(event);
		// Right-click on a plate opens its screen. The spec plate only responds once callingOpen
		// allows it, and the species plate only once a species exists.
		if (design.button() == 1) {
			/* Right-clicking an identity plate opens its screen. */
			if (species() != null && inside(design.x(), design.y(), COL, ID_Y, SP_W, ID_H)) {
				press(new WakingScreen(this));
				return true;
			}
			if (callingOpen(profile()) && inside(design.x(), design.y(), SPEC_X, ID_Y, SPEC_W, ID_H)) {
				press(new CallingScreen(this));
				return true;
			}
		}
		/* A left click on the medallion channels the previewed levels into character experience. */
		if (design.button() == 0 && inside(design.x(), design.y(), MED_X - 24, MED_Y - 24, 48, 48) && previewLevels() > 0) {
			ClientPacketDistributor.sendToServer(new AdventureNetwork.ChannelLevels(previewLevels()));
			this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
			return true;
		}
		// The widgets are laid out in design units, so they receive the mapped event.
		return super.mouseClicked(design, doubleClick);
	}

	/**
	 * Plays the button click, since these hotspots are not widgets.
	 */
	private void press(Screen next) {
		// These plate hotspots play the button click themselves before switching screens.
		this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
		this.minecraft.gui.setScreen(next);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Mapped like clicks so the widgets see release positions in the same space as presses.
		return super.mouseReleased(toDesign(event));
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double mx, double my) {
		// Drag deltas are scaled too, so a drag moves by the same design distance as the pointer
		// moves on screen.
		return super.mouseDragged(toDesign(event), mx / this.scale, my / this.scale);
	}

	@Override
	public void mouseMoved(double x, double y) {
		super.mouseMoved(dx(x), dy(y));
	}

	@Override
	public boolean mouseScrolled(double x, double y, double sx, double sy) {
		return super.mouseScrolled(dx(x), dy(y), sx, sy);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		/* Widgets in design space, then the tooltip on a later stratum. */
		g.pose().pushMatrix();
		applyDesignTransform(g);
		// Floored design-space mouse coordinates used for widget hover and the tooltip, matching
		// those computed in extractBackground.
		int mx = (int) Math.floor(dx(mouseX));
		int my = (int) Math.floor(dy(mouseY));
		super.extractRenderState(g, mx, my, partialTick);

		// The tooltip goes on a later stratum so it draws above the widgets.
		g.nextStratum();
		tooltip(g, mx, my);
		g.pose().popMatrix();
	}

	private void applyDesignTransform(GuiGraphicsExtractor g) {
		/* Slides up into place over the first 0.3 seconds. */
		float age = (System.nanoTime() - this.opened) / 1_000_000_000f;
		float slide = (1 - Ui.easeOutCubic(age / 0.3f)) * 10;
		g.pose().translate(this.ox, this.oy + slide);
		g.pose().scale(this.scale, this.scale);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		long now = System.nanoTime();
		// Timing is taken here, once per frame, before anything else reads dt.
		this.dt = this.lastFrame == 0 ? 0 : Math.min(0.1f, (now - this.lastFrame) / 1_000_000_000f);
		this.lastFrame = now;
		// The dimming overlay fades in over 0.2 seconds from the first init.
		float fade = Ui.easeOutCubic((now - this.opened) / 1_000_000_000f / 0.2f);

		// Refreshing every frame lets the buttons follow server syncs and the expiry of the
		// optimistic profile without waiting for a click.
		refreshWidgets();
		AdventureProfile p = profile();
		// Runs before anything is drawn, so the medallion and sparks use this frame's values.
		animateXp(p);

		if (this.minecraft.options.getMenuBackgroundBlurriness() >= 1)
			g.blurBeforeThisStratum();
		// Dark overlay behind the sheet, with its alpha scaled by the fade.
		g.fill(0, 0, this.width, this.height, Ui.alpha(0xB8040609, fade));

		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		applyDesignTransform(g);

		int mx = (int) Math.floor(dx(mouseX));
		int my = (int) Math.floor(dy(mouseY));

		/* The window, then its header. */
		Ui.panel(g, 0, 0, W, H, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
		header(g, p);
		// Given raw mouse coordinates, because portrait computes its rectangle in screen pixels.
		portrait(g, mouseX, mouseY);

		/* The rest of the content goes on a fresh stratum. */
		pose.popMatrix();
		// Cards, plates and the medallion go on a fresh stratum above the panel and portrait, and
		// the transform is applied again there.
		g.nextStratum();
		pose.pushMatrix();
		applyDesignTransform(g);

		// Set here and read by previewLevels both when drawing the medallion and when handling a
		// click.
		this.medallionHover = inside(mx, my, MED_X - 24, MED_Y - 24, 48, 48);
		medallion(g, p);
		totals(g);
		speciesCard(g, mx, my);
		specCard(g, p, mx, my);

		if (this.tab == Tab.RESISTANCES) {
			for (AdventureStat stat : RESISTANCES)
				resistCard(g, stat, p, mx, my);
			// The legend fills the first free slot after the resistance cards.
			resistLegend(g, RESISTANCES.length);
		} else {
			for (AdventureStat stat : STATS)
				statCard(g, stat, p, mx, my);
		}

		Ui.text(g, this.font, Component.translatable("gui.melnevex_adventure.shift_hint"),
				COL, 233, 0xFFA0937D);

		pose.popMatrix();
	}

	/* Header and the portrait well. The portrait is the player model. */

	private void header(GuiGraphicsExtractor g, AdventureProfile p) {
		UiIcon.PERSON.drawScaled(g, 17, 14, 14, 0xFFFFB319);
		Ui.eyebrow(g, this.font, Component.translatable("gui.melnevex_adventure.eyebrow").getString(), 30, 7,
				0xFFFFB319);

		/* Name and rank title; the unspent-point chip sits at the right. */
		String name = this.minecraft.player == null ? "" : this.minecraft.player.getName().getString();
		// The title key is picked by rankTier, so level 42 uses rank.3.
		Component rank = Component.translatable("gui.melnevex_adventure.rank." + rankTier(p.level()));
		// Joins the name and rank title, and the result is clipped to 153 units so it stays left
		// of the chip.
		String line = name + "  ·  " + rank.getString();
		g.text(this.font, Ui.clip(this.font, line, 153), 30, 17, 0xFFCDBFA5, false);

		// The chip counts points left after the queue, so it drops as ranks are queued.
		int left = p.unspent() - pendingTotal();
		Component chip = left > 0
				? Component.translatable(
						left == 1 ? "gui.melnevex_adventure.chip_one" : "gui.melnevex_adventure.chip", left)
				: Component.translatable("gui.melnevex_adventure.chip_none");
		// The chip width is the text width plus 22 for the star and padding. It is right-aligned
		// 30 units from the edge, which leaves room for the close button.
		int cw = this.font.width(chip) + 22;
		int cx = W - 30 - cw;
		int cy = 7;
		if (left > 0) {
			/* Points to spend: the star pulses. */
			float beat = Ui.pulse(1.8f);
			Ui.roundRect(g, cx, cy, cw, 14, 7, 0xFFC77F00);
			Ui.roundGradient(g, cx + 1, cy + 1, cw - 2, 12, 6, 0xFF3A2C12, 0xFF1C150A);
			UiIcon.STAR.drawScaled(g, cx + 10, cy + 7, 10, Ui.mix(0xFFFFB319, 0xFFFFE0A0, beat));
			g.text(this.font, chip, cx + 17, cy + 3, 0xFFFFE0A0, false);
		} else {
			Ui.roundRect(g, cx, cy, cw, 14, 7, 0xFF3A342C);
			Ui.roundRect(g, cx + 1, cy + 1, cw - 2, 12, 6, 0xFF231F1B);
			UiIcon.STAR.drawScaled(g, cx + 10, cy + 7, 10, 0xFFA0937D);
			g.text(this.font, chip, cx + 17, cy + 3, 0xFFA0937D, false);
		}

		// Gold divider under the header, drawn at 55% alpha.
		Ui.rule(g, 10, 28, W - 20, Ui.alpha(0xFFFFB319, 0.55f));
	}

	private void portrait(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		/* The portrait well spans x 12-144, y 36-142. */
		Ui.well(g, 12, 36, 132, 106, 5);
		// The well is drawn even without a player; only the model is skipped.
		if (this.minecraft.player == null)
			return;
		// The entity rectangle and size are computed in screen pixels from the offset and scale;
		// the model size scales with the sheet but never goes below 12.
		int x0 = Math.round(this.ox + 14 * this.scale);
		int y0 = Math.round(this.oy + 38 * this.scale);
		int x1 = Math.round(this.ox + 142 * this.scale);
		int y1 = Math.round(this.oy + 126 * this.scale);
		InventoryScreen.extractEntityInInventoryFollowsMouse(g, x0, y0, x1, y1,
				Math.max(12, Math.round(34 * this.scale)), 0.0625f, mouseX, mouseY, this.minecraft.player);
	}

	/* Level medallion. Shown XP rolls toward the real value, and a gained
	 * level pops and bursts. */

	private void animateXp(AdventureProfile p) {
		// The first call only seeds the shown values, so opening the sheet neither rolls the XP
		// nor plays a level-up.
		if (this.shownXp < 0) {
			this.shownXp = p.xp();
			this.shownLevel = p.level();
			return;
		}

		/* Exponential approach plus a small linear step, so it always arrives. */
		double diff = p.xp() - this.shownXp;
		// Snaps once within half a point, so the roll ends on the exact value.
		if (Math.abs(diff) < 0.5) {
			this.shownXp = p.xp();
		} else {
			double step = diff * (1 - Math.exp(-3.2 * this.dt));
			double cap = 12.0f * this.dt;
			this.shownXp += step + Math.signum(diff) * Math.min(Math.abs(diff), cap);
		}

		// The level comes from the rolled XP, so the number and the pop follow the animation
		// rather than the profile.
		int level = AdventureLevels.levelFor((long) this.shownXp);
		// Only a rise triggers the pop, burst and chime; a fall just updates the shown level.
		if (level > this.shownLevel) {
			this.levelPopAt = System.nanoTime();
			burst(MED_X, MED_Y, 18, 0xFFFFB319);
			this.minecraft.getSoundManager()
					.play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f + 0.02f * (level % 10), 0.8f));
		}
		this.shownLevel = level;

		/* Spark physics: x, y, vx, vy, life. */
		for (int i = this.sparks.size() - 1; i >= 0; i--) {
			float[] s = this.sparks.get(i).state();
			s[0] += s[2] * this.dt;
			s[1] += s[3] * this.dt;
			// Gravity of 30 units per second squared pulls sparks down the screen, since y grows
			// downward.
			s[3] += 30 * this.dt;
			s[4] -= this.dt;
			if (s[4] <= 0)
				this.sparks.remove(i);
		}
	}

	private void burst(float x, float y, int count, int color) {
		for (int i = 0; i < count; i++) {
			// Angles are evenly spaced around the circle plus up to 0.3 radians of jitter, and
			// speeds run from 40 to 90. The -20 on vy lifts each spark, and lives run from 0.6 to
			// 1 second. Every third spark takes the light colour.
			double angle = (Math.PI * 2 * i / count) + Math.random() * 0.3;
			float speed = 40 + (float) Math.random() * 50;
			this.sparks.add(new Spark(
					new float[] { x, y, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed - 20,
							0.6f + (float) Math.random() * 0.4f },
					i % 3 == 0 ? 0xFFFFE0A0 : color));
		}
	}

	private void medallion(GuiGraphicsExtractor g, AdventureProfile p) {
		// The ring and number follow the rolled XP, while the XP text and the preview below read
		// parts of the real profile.
		long xp = (long) this.shownXp;
		int level = AdventureLevels.levelFor(xp);
		float progress = AdventureLevels.progress(xp);

		// popScale starts at 1.22 when a level is gained and eases back to 1 over half a second.
		float pop = Ui.easeOutCubic((System.nanoTime() - this.levelPopAt) / 1_000_000_000f / 0.5f);
		float popScale = 1 + 0.22f * (1 - pop);

		// The rim pulses while points remain after the queue.
		boolean unspent = p.unspent() - pendingTotal() > 0;
		int core = unspent ? Ui.mix(0xFFC77F00, 0xFFFFB319, Ui.pulse(1.8f)) : 0xFFC77F00;

		/* Shield + ring. */
		Ui.disk(g, MED_X, MED_Y, 24, core);
		Ui.disk(g, MED_X, MED_Y, 23, 0xFF1C1915);
		Ui.ring(g, MED_X, MED_Y, 17.5f, 21, 0xFF3A342C);

		// Arcs start at -pi/2, so progress is measured from the top of the ring.
		double start = -Math.PI / 2;
		if (progress > 0)
			Ui.arc(g, MED_X, MED_Y, 17.5f, 21, start, start + Math.PI * 2 * progress, 0xFFFFB319);

		/* Spend preview: ghost the projected span, pulsing. */
		int preview = previewLevels();
		if (preview > 0) {
			// What channelling all vanilla levels would add, capped at the XP ceiling, so the
			// target level never exceeds the maximum.
			long gain = AdventureProgression.worth(this.minecraft.player.experienceLevel, preview);
			long target = Math.min(AdventureLevels.maxXp(), p.xp() + gain);
			int targetLevel = AdventureLevels.levelFor(target);
			int ghost = Ui.alpha(0xFF8CF03C, 0.45f + 0.35f * Ui.pulse(0.9f));
			// When the spend crosses a level, the rest of the ring is ghosted and the target level
			// is labelled beside the medallion; otherwise only the span up to the target's
			// progress is ghosted.
			if (targetLevel > level) {
				Ui.arc(g, MED_X, MED_Y, 17.5f, 21, start + Math.PI * 2 * progress, start + Math.PI * 2, ghost);
				Component up = Component.literal("→ " + targetLevel);
				Ui.textOutlined(g, this.font, up, MED_X + 27, MED_Y - 4, 0xFF8CF03C, 0xC0000000);
			} else {
				float tp = AdventureLevels.progress(target);
				Ui.arc(g, MED_X, MED_Y, 17.5f, 21, start + Math.PI * 2 * progress,
						start + Math.PI * 2 * tp, ghost);
			}
		}

		/* The number itself, scaled about its own centre so the pop grows in
		 * place. */
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(MED_X, MED_Y);
		pose.scale(popScale, popScale);
		Component number = Component.literal(Integer.toString(level));
		// Three-digit levels draw at 1.5 instead of 2 to fit the ring, and the y offset centres
		// the text for either size.
		float s = level >= 100 ? 1.5f : 2.0f;
		Ui.textScaledCentered(g, this.font, number, 0, -4 * s + 1, s, 0xFFFFE0A0, true);
		pose.popMatrix();

		/* Sparks. */
		for (Spark spark : this.sparks) {
			float[] st = spark.state();
			// Size falls from 2.0 at full life to 0.4 as the spark dies, and alpha fades with it.
			float life = Math.clamp(st[4], 0.0f, 1.0f);
			float size = 1.6f * life + 0.4f;
			pose.pushMatrix();
			pose.translate(st[0], st[1]);
			// A 45-degree turn makes each square draw as a diamond.
			pose.rotate(0.7853982f);
			Ui.fillF(g, -size, -size, size, size, Ui.alpha(spark.color(), life));
			pose.popMatrix();
		}

		/* XP line + to-next. */
		Component xpLine = p.maxed()
				? Component.translatable("gui.melnevex_adventure.xp_max")
				: Component.translatable("gui.melnevex_adventure.xp",
						Ui.grouped(AdventureLevels.intoLevel(xp)), Ui.grouped(AdventureLevels.spanOfLevel(xp)));
		Ui.textCentered(g, this.font, xpLine, MED_X, 178, 0xFFCDBFA5, false);

		if (!p.maxed()) {
			// XP still needed to reach the next level's start, which is skipped when maxed since
			// there is no next level.
			long left = AdventureLevels.totalForLevel(level + 1) - xp;
			Ui.textCentered(g, this.font, Component.translatable("gui.melnevex_adventure.to_next",
					Ui.grouped(left), level + 1), MED_X, 189, 0xFFA0937D, false);
		}
	}

	/* Live totals for the current page. Hover names the stat. */

	private static final int[] TOTAL_COL = { 16, 60, 104 };

	private void totals(GuiGraphicsExtractor g) {
		Ui.well(g, 12, 202, 132, 44, 5);

		/* Three to a row. */
		AdventureStat[] shown = tabStats();
		// Example: index 4 lands at x 60 and y 208 + 13 = 221.
		for (int i = 0; i < shown.length; i++) {
			AdventureStat stat = shown[i];
			int x = TOTAL_COL[i % 3];
			int y = 208 + (i / 3) * 13;

			AdventureIcons.stat(g, stat, x + 4, y + 3.5f, 9, stat.color());
			g.text(this.font, totalValue(stat), x + 11, y, 0xFFF1E6D0, false);
		}
	}

	/** The total-column index at a mouse position, or -1. */
	private int totalAt(int mx, int my) {
		// Each hit box runs from x - 2 to x + 42 and from y - 2 to y + 10, using the same grid as
		// totals; the result indexes tabStats.
		for (int i = 0; i < tabStats().length; i++) {
			int x = TOTAL_COL[i % 3];
			int y = 208 + (i / 3) * 13;
			if (mx >= x - 2 && mx < x + 42 && my >= y - 2 && my < y + 10)
				return i;
		}
		return -1;
	}

	/**
	 * What the player has now, read from the live attributes.
	 */
	private String totalValue(AdventureStat stat) {
		LocalPlayer player = this.minecraft.player;
		// Shows a dash without a player instead of a number.
		if (player == null)
			return "-";

		return switch (stat) {
		case VITALITY -> trim(player.getMaxHealth());
		case DEFENSE -> trim(player.getAttributeValue(Attributes.ARMOR));
		case TOUGHNESS -> trim(player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
		case MIGHT -> trim(player.getAttributeValue(Attributes.ATTACK_DAMAGE));
		// Movement speed as a percentage of 0.1, so 0.13 shows as 130%.
		case AGILITY -> Math.round(player.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.1 * 100) + "%";
		// Block break speed is shown as a percentage of 1, so 1.25 shows as 125%.
		case INDUSTRY -> Math.round(player.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) * 100) + "%";
		case FOCUS -> trim(player.getAttributeValue(AdventureAttributes.MAX_TUFT));
		case PRECISION -> Math.round(player.getAttributeValue(AdventureAttributes.CRIT_CHANCE) * 100) + "%";
		case FORTUNE -> trim(player.getAttributeValue(Attributes.LUCK));
		/* One formatter for every resistance, here as on the cards and in
		 * the tooltip. */
		default -> trim(resistValue(stat));
		};
	}

	private static String trim(double v) {
		// Values within 0.05 of a whole number print without decimals; others get one decimal. So
		// 3.02 shows as "3" and 3.26 shows as "3.3", always with a dot because of Locale.ROOT.
		return Math.abs(v - Math.rint(v)) < 0.05
				? Long.toString(Math.round(v))
				: String.format(Locale.ROOT, "%.1f", v);
	}

	/* Identity plates. */

	private void speciesCard(GuiGraphicsExtractor g, int mx, int my) {
		int x = COL, y = ID_Y, w = SP_W, h = ID_H;
		Species race = species();
		SpeciesState state = speciesState();
		int color = race == null ? 0xFFFFB319 : race.color();

		// The plate only lights on hover once a species exists; before that, the wake button
		// handles the plate.
		this.speciesHover = Ui.approach(this.speciesHover,
				race != null && inside(mx, my, x, y, w, h) ? 1 : 0, 14, this.dt);
		idPlate(g, x, y, w, h, color, this.speciesHover);

		if (race != null) {
			AdventureIcons.rpg(g, AdventureIcons.Rpg.species(race), x + 23, y + 23, 20, color);
		} else {
			AdventureIcons.rpg(g, AdventureIcons.Rpg.OMEN, x + 23, y + 23, 20, color);
		}

		Ui.eyebrow(g, this.font, Component.translatable("gui.melnevex_adventure.species.eyebrow").getString(), x + 46, y + 7, color);

		if (race == null) {
			g.text(this.font, Component.translatable("gui.melnevex_adventure.species.none"),
					x + 46, y + 18, 0xFFFFE0A0, false);
			// Without a species, only the eyebrow and the prompt draw, with no coat, omen or
			// chevron.
			return;
		}

		// Right text limit, leaving 14 units for the chevron.
		int right = x + w - 14;
		if (state.called()) {
			Component called = Component.translatable("gui.melnevex_adventure.species.called");
			// The called mark is right-aligned at that limit, with the star 3.5 units in from the
			// mark's start.
			int cw = this.font.width(called) + 9;
			UiIcon.STAR.drawScaled(g, right - cw + 3.5f, y + 10.5f, 8, 0xFFFFB319);
			g.text(this.font, called, right - cw + 9, y + 7, 0xFFFFE0A0, false);
		}

		Component name = Component.translatable(race.langKey());
		g.text(this.font, name, x + 46, y + 18, color, false);
		// A 7x7 coat swatch sits 5 units after the species name, with a 1-unit dark frame,
		// followed by the scrolling coat name.
		int sx = x + 46 + this.font.width(name) + 5;
		g.fill(sx, y + 18, sx + 7, y + 25, 0xFF0E0C0A);
		g.fill(sx + 1, y + 19, sx + 6, y + 24, race.coatColor(state.coat()));
		Ui.ticker(g, this.font,
				Component.translatable(race.langKey() + ".coat." + state.coat()).getString(),
				sx + 10, y + 18, right - (sx + 10), 0xFFA0937D);

		Omen omen = state.omenOrNull();
		if (omen != null) {
			int oc = omenInk(omen);
			AdventureIcons.rpg(g, AdventureIcons.Rpg.OMEN, x + 50.5f, y + 33.5f, 9, oc);
			// The omen line sits at y + 30 to y + 41, which is the band speciesTip and tooltip
			// test for the omen tip.
			Ui.ticker(g, this.font, Component.translatable(omen.langKey()).getString(),
					x + 57, y + 30, right - (x + 57), oc);
		}

		/* Click affordance. */
		chevron(g, x + w - 9, y + h / 2, Ui.mix(0xFFA0937D, color, this.speciesHover));
	}

	private void specCard(GuiGraphicsExtractor g, AdventureProfile p, int mx, int my) {
		int x = SPEC_X, y = ID_Y, w = SPEC_W, h = ID_H;
		Specialization spec = speciesState().specOrNull();
		boolean open = callingOpen(p);
		// Colour order: the spec's own colour, then gold if the calling can be chosen, then muted
		// grey while locked.
		int color = spec != null ? spec.color() : open ? 0xFFFFB319 : 0xFFA0937D;

		this.specHover = Ui.approach(this.specHover, open && inside(mx, my, x, y, w, h) ? 1 : 0, 14, this.dt);
		idPlate(g, x, y, w, h, color, this.specHover);

		Ui.eyebrow(g, this.font, Component.translatable("gui.melnevex_adventure.spec.eyebrow").getString(), x + 46, y + 7, color);

		// The text limit stays wider while the plate is locked, since no chevron is drawn then.
		int right = x + w - (open ? 14 : 6);
		if (spec != null) {
			AdventureIcons.rpg(g, AdventureIcons.Rpg.spec(spec), x + 23, y + 23, 20, color);
			Ui.ticker(g, this.font, Component.translatable(spec.langKey()).getString(), x + 46, y + 18, right - (x + 46), color);

			/* Mastery pips: each fills as the linked skill crosses a
			 * milestone. */
			int tier = spec.tier(rpg());
			int px = x + 46;
			int py = y + 31;
			for (int i = 0; i < 3; i++) {
				int bx = px + i * 7;
				g.fill(bx, py, bx + 6, py + 6, 0xFF0E0C0A);
				g.fill(bx + 1, py + 1, bx + 5, py + 5, i < tier ? color : 0xFF15130F);
			}

			Skill skill = spec.skill();
			// After the pips come the linked skill's icon and its current level.
			AdventureIcons.rpg(g, AdventureIcons.Rpg.skill(skill), px + 26.5f, y + 33.5f, 9, skill.color());
			g.text(this.font, Integer.toString(rpg().level(skill)), px + 33, y + 30, 0xFFCDBFA5, false);
		} else if (open) {
			AdventureIcons.rpg(g, AdventureIcons.Rpg.TECHNIQUE, x + 23, y + 23, 18, color);
			Ui.ticker(g, this.font, Component.translatable("gui.melnevex_adventure.spec.choose").getString(),
					x + 46, y + 18, right - (x + 46), 0xFFFFE0A0);
		} else {
			AdventureIcons.rpg(g, AdventureIcons.Rpg.LOCK, x + 23, y + 23, 16, 0xFFA0937D);
			// The locked message names level 10, the same threshold callingOpen checks.
			Ui.ticker(g, this.font, Component.translatable("gui.melnevex_adventure.spec.at_level", 10).getString(),
					x + 46, y + 18, right - (x + 46), 0xFFCDBFA5);
		}

		if (open)
			chevron(g, x + w - 9, y + h / 2, Ui.mix(0xFFA0937D, color, this.specHover));
	}

	/** One identity plate's chrome: hover-lit border, tinted slab, framed icon square.
	 * Icon positions and contents stay per-plate. */
	private static void idPlate(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, float hover) {
		// The border mixes from 30% toward the plate colour at rest to 75% at full hover.
		Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A, color, 0.3f + 0.45f * hover));
		Ui.roundRect(g, x + 1, y + 1, w - 2, h - 2, 4, Ui.mix(0xFF2A2621, color, 0.04f * hover));
		Ui.roundRect(g, x + 8, y + 8, 30, 30, 5, Ui.shade(color, 0.5f));
		Ui.roundRect(g, x + 9, y + 9, 28, 28, 4, Ui.shade(color, 0.2f));
	}

	/** A small right-pointing chevron: the identity plate's click affordance. */
	private static void chevron(GuiGraphicsExtractor g, int x, int cy, int color) {
		// Four columns, each one pixel narrower at both ends: the first spans cy - 3 to cy + 4,
		// and the last spans cy to cy + 1.
		for (int i = 0; i < 4; i++)
			g.fill(x + i, cy - 3 + i, x + i + 1, cy + 4 - i, color);
	}

	/** Omen ink: the omen's colour mixed 30% toward the light text colour. */
	private static int omenInk(Omen omen) {
		return Ui.mix(omen.color(), 0xFFF1E6D0, 0.3f);
	}

	private RpgState rpg() {
		// Reads the attachment without creating it, falling back to RpgState.NEW.
		return this.minecraft.player == null ? RpgState.NEW
				: (RpgState) this.minecraft.player.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
	}

	/* A stat card. */

	private void statCard(GuiGraphicsExtractor g, AdventureStat stat, AdventureProfile p, int mx, int my) {
		int i = stat.ordinal();
		// The position and hover slot both come from the stat's ordinal.
		int x = cardX(i), y = cardY(i), w = CARD_W, h = CARD_H;
		int color = stat.color();

		boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
		this.cardHover[i] = Ui.approach(this.cardHover[i], over ? 1 : 0, 14, this.dt);
		float hv = this.cardHover[i];

		int rank = p.rank(stat);
		int add = this.pending[i];
		// after is the rank once the queue lands, which drives the rank text, the effect and the
		// preview bar.
		int after = rank + add;
		// Ranks granted by level growth, shown as a separate "+n" after the rank and added into
		// the effect.
		int grown = LevelGrowth.ranks(stat, p.level());

		/* Chrome. */
		Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A, color, 0.12f + 0.5f * hv + (add > 0 ? 0.3f : 0)));
		Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4, Ui.mix(0xFF2A2621, color, 0.04f + 0.05f * hv), 0xFF231F1B);

		/* Icon square. */
		Ui.roundRect(g, x + 6, y + 6, 22, 22, 4, Ui.shade(color, 0.55f));
		Ui.roundGradient(g, x + 7, y + 7, 20, 20, 3, Ui.shade(color, 0.32f), Ui.shade(color, 0.15f));
		AdventureIcons.stat(g, stat, x + 17, y + 17, 16, Ui.shade(color, 1.1f + 0.15f * hv));

		/* Rank: green while queued. */
		MutableComponent rankText = Component.literal(Integer.toString(after))
				.withColor(add > 0 ? 0xFF9BE34A : 0xFFCDBFA5);
		rankText.append(Component.literal("/" + stat.maxRank()).withColor(0xFFA0937D));
		if (grown > 0)
			rankText.append(Component.literal(" +" + grown).withColor(0xFF8CF03C));
		Ui.textRight(g, this.font, rankText, x + w - 4, y + 6, 0xFFFFFFFF, false);

		/* Name clipped to what the rank text leaves. */
		int nameRoom = w - 33 - 4 - this.font.width(rankText) - 2 + 1;
		Ui.ticker(g, this.font, Component.translatable(stat.langKey()).getString(), x + 33, y + 6, nameRoom, 0xFFF1E6D0);

		/* The effect at the rank after the queued raise, plus level growth.
		 * Green while a raise is queued. */
		String effect = Component.translatable(stat.langKey() + ".effect", stat.formatTotal(after + grown)).getString();
		Ui.ticker(g, this.font, effect, x + 33, y + 17, w - 33 - 5, add > 0 ? 0xFF9BE34A : after > 0 ? 0xFFCDBFA5 : 0xFFA0937D);

		/* Progress bar. */
		int bx = x + 33, by = y + 30, bw = w - 33 - 44, bh = 4;
		Ui.roundRect(g, bx - 1, by - 1, bw + 2, bh + 2, 2, 0xFF3A342C);
		g.fill(bx, by, bx + bw, by + bh, 0xFF15130F);

		// Example: max 20, rank 5, after 8, bar 41 wide: fw = round(10.25) = 10 and pw =
		// round(16.4) = 16, so 6 pixels pulse as the preview.
		int fw = Math.round(bw * rank / (float) stat.maxRank());
		int pw = Math.round(bw * after / (float) stat.maxRank());

		/* The preview portion pulses so the add reads. */
		if (pw > fw) {
			int pulse = Ui.mix(color, 0xFFFFFFFF, 0.25f + 0.35f * Ui.pulse(0.9f));
			g.fill(bx + fw, by, bx + pw, by + bh, pulse);
		}
		if (fw > 0) {
			g.fill(bx, by, bx + fw, by + bh, color);
			g.fill(bx, by + bh - 1, bx + fw, by + bh, Ui.shade(color, 0.7f));
		}

		/* Segment ticks every 5. */
		for (int r = 5; r < stat.maxRank(); r += 5) {
			int tx = bx + Math.round(bw * r / (float) stat.maxRank());
			g.fill(tx, by, tx + 1, by + bh, 0x70000000);
		}

	}

	/* Resistance card and bar. */

	private void resistCard(GuiGraphicsExtractor g, AdventureStat stat, AdventureProfile p, int mx, int my) {
		int i = stat.ordinal();
		// Unlike statCard, the position comes from slot(), while the hover and pending entries
		// still use the ordinal.
		int s = slot(stat);
		int x = cardX(s), y = cardY(s), w = CARD_W, h = CARD_H;
		int color = stat.color();

		boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
		this.cardHover[i] = Ui.approach(this.cardHover[i], over ? 1 : 0, 14, this.dt);
		float hv = this.cardHover[i];

		int add = this.pending[i];
		double grown = LevelGrowth.bonus(stat, p.level());
		double bought = stat.bonus(p.rank(stat));
		/* What the queued ranks add. */
		double adding = stat.bonus(p.rank(stat) + add) - bought;
		// The total previews the live attribute plus the queued gain.
		double total = resistValue(stat) + adding;
		/* Whatever the attribute holds beyond level growth and bought ranks. */
		double other = Math.max(0.0, resistValue(stat) - grown - bought);

		/* Chrome, same as a stat card. */
		Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A, color, 0.12f + 0.5f * hv + (add > 0 ? 0.3f : 0)));
		Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4, Ui.mix(0xFF2A2621, color, 0.04f + 0.05f * hv), 0xFF231F1B);
		Ui.roundRect(g, x + 6, y + 6, 22, 22, 4, Ui.shade(color, 0.55f));
		Ui.roundGradient(g, x + 7, y + 7, 20, 20, 3, Ui.shade(color, 0.32f), Ui.shade(color, 0.15f));
		AdventureIcons.stat(g, stat, x + 17, y + 17, 16, Ui.shade(color, 1.1f + 0.15f * hv));

		/* The total leads; green while a queued rank lands, red when negative. */
		MutableComponent head = Component.literal(trim(total))
				.withColor(add > 0 ? 0xFF9BE34A : total < 0 ? 0xFFFF4D4D : color);
		if (stat.buyable())
			head.append(Component.literal(" " + (p.rank(stat) + add) + "/" + stat.maxRank()).withColor(0xFFA0937D));
		Ui.textRight(g, this.font, head, x + w - 4, y + 6, 0xFFFFFFFF, false);

		int nameRoom = w - 33 - 4 - this.font.width(head) - 2 + 1;
		Ui.ticker(g, this.font, Component.translatable(stat.langKey()).getString(), x + 33, y + 6, nameRoom, 0xFFF1E6D0);

		// The effect line is grey while the total is zero.
		Ui.ticker(g, this.font, resistLine(stat, total).getString(), x + 33, y + 17, w - 33 - 5,
				add > 0 ? 0xFF9BE34A : total != 0 ? 0xFFCDBFA5 : 0xFFA0937D);

		/* Bar: growth, bought, queued and other spans. */
		int bx = x + 33, by = y + 30, bw = stat.buyable() ? w - 33 - 44 : w - 33 - 6, bh = 4;
		Ui.roundRect(g, bx - 1, by - 1, bw + 2, bh + 2, 2, 0xFF3A342C);
		g.fill(bx, by, bx + bw, by + bh, 0xFF15130F);

		// Boundaries are cumulative and each is clamped at 100, so spans past the bar's end
		// collapse. Example with a 41-wide bar and spans 5, 10, 4, 15: the edges fall at 2, 6, 8
		// and 14.
		int grownW = px(bw, grown);
		int boughtW = px(bw, grown + bought);
		int addingW = px(bw, grown + bought + adding);
		int otherW = px(bw, grown + bought + adding + other);

		if (grownW > 0)
			g.fill(bx, by, bx + grownW, by + bh, Ui.shade(color, 0.55f));
		if (boughtW > grownW)
			g.fill(bx + grownW, by, bx + boughtW, by + bh, color);
		if (addingW > boughtW) {
			int pulse = Ui.mix(color, 0xFFFFFFFF, 0.25f + 0.35f * Ui.pulse(0.9f));
			g.fill(bx + boughtW, by, bx + addingW, by + bh, pulse);
		}
		if (otherW > addingW) {
			g.fill(bx + addingW, by, bx + otherW, by + bh, Ui.mix(color, 0xFFF1E6D0, 0.55f));
			// The span from other sources is hatched so it reads apart from growth, bought and
			// queued ranks.
			Ui.hatch(g, bx + addingW, by, otherW - addingW, bh, 0x55000000, 2);
		}
		if (otherW > 0)
			g.fill(bx, by + bh - 1, bx + otherW, by + bh, 0x40000000);

		/* Ticks at the quarters. */
		for (int mark = 25; mark < (int) BAR_MAX; mark += 25) {
			int tx = bx + px(bw, mark);
			g.fill(tx, by, tx + 1, by + bh, mark == 75 ? 0xC0000000 : 0x70000000);
		}
	}

	private void resistLegend(GuiGraphicsExtractor g, int firstFree) {
		int x = cardX(firstFree), y = cardY(firstFree);
		// The legend width runs from its slot to the column's right edge, so it fills the rest of
		// that row.
		int w = COL + COL_W - x, h = CARD_H;

		Ui.roundRect(g, x, y, w, h, 5, 0xFF3A342C);
		Ui.roundRect(g, x + 1, y + 1, w - 2, h - 2, 4, 0xFF1C1915);

		for (int n = 0; n < 3; n++)
			Ui.ticker(g, this.font, Component.translatable("gui.melnevex_adventure.resist.legend." + n).getString(),
					x + 7, y + 5 + n * 11, w - 14, n == 0 ? 0xFFCDBFA5 : 0xFFA0937D);
	}

	/* Bar helpers. */

	private static int px(int width, double value) {
		// Example: width 41, value 19 gives round(7.79) = 8; values below 0 or above 100 draw as 0
		// or the full width.
		return (int) Math.round(width * Math.clamp(value, 0.0, BAR_MAX) / BAR_MAX);
	}

	private double resistValue(AdventureStat stat) {
		LocalPlayer player = this.minecraft.player;
		ResistKind kind = StatAttributes.resistKind(stat);
		// Stats with no resist kind, or no player, read as 0.
		if (player == null || kind == null)
			return 0;

		AttributeInstance instance = player.getAttribute(kind.attribute());
		// 0 when the player has no such attribute instance.
		return instance == null ? 0 : instance.getValue();
	}

	/**
	 * The line under a resistance: how the amount changes the effect, plus
	 * which effects it blocks.
	 */
	private Component resistLine(AdventureStat stat, double total) {
		int percent = ResistMath.percent(total);

		// A positive total makes effects weaker and a negative one makes them stronger, with the
		// sign of percent flipped for display. At zero, buyable resistances say none and the
		// others show the shielding text.
		Component first = total > 0
				? Component.translatable("gui.melnevex_adventure.resist.weaker", percent)
				: total < 0
						? Component.translatable("gui.melnevex_adventure.resist.stronger", -percent)
						: Component.translatable(stat.buyable()
								? "gui.melnevex_adventure.resist.none"
								: "gui.melnevex_adventure.resist.shielding");

		/* Only what this amount actually blocks. */
		List<Blockable> blocked = blockable(stat).stream()
				.filter(b -> ResistMath.blocks(total, b.strength()))
				.toList();
		// With nothing blocked, the line is just the first part, without the blocks suffix.
		if (blocked.isEmpty())
			return first;

		List<String> names = blocked.stream().map(b -> b.name().getString()).toList();
		return Component.translatable("gui.melnevex_adventure.resist.line", first,
				Component.translatable("gui.melnevex_adventure.resist.blocks", String.join(", ", names)));
	}

	private record Blockable(Component name, double strength) {
	}

	/**
	 * The blockable effects resisted by one resistance, read from the mob
	 * effect registry's data map.
	 */
	private static List<Blockable> blockable(AdventureStat stat) {
		// Each call walks the mob effect data map. Entries for another resistance, entries not
		// marked blockable, and keys with no registered effect are all skipped.
		ResistKind kind = StatAttributes.resistKind(stat);
		List<Blockable> out = new ArrayList<>();
		if (kind == null)
			return out;

		for (var e : BuiltInRegistries.MOB_EFFECT.getDataMap(CoreResist.RESISTED_BY).entrySet()) {
			ResistRule rule = e.getValue();
			if (rule.resistance() != kind || !rule.blockable())
				continue;
			MobEffect effect = BuiltInRegistries.MOB_EFFECT.getValue(e.getKey());
			if (effect != null)
				out.add(new Blockable(effect.getDisplayName(), rule.strengthAt(0)));
		}

		/* Weakest first. */
		out.sort(Comparator.comparingDouble(Blockable::strength));
		return out;
	}

	/* Tooltips, in design space. Hitboxes and tips live in one place; later
	 * checks take precedence. */

	private void tooltip(GuiGraphicsExtractor g, int mx, int my) {
		// Each later check overwrites lines and accent, so the order of precedence is cards,
		// legend, totals, species plate, spec plate, then medallion.
		List<Component> lines = null;
		int accent = 0xFFFFB319;
		AdventureProfile p = profile();

		for (AdventureStat stat : tabStats()) {
			int x = cardX(slot(stat)), y = cardY(slot(stat));
			// The card hit box leaves out the last 42 units of buyable cards, so hovering the rank
			// buttons shows no tip.
			if (mx >= x && mx < x + CARD_W - (stat.buyable() ? 42 : 0) && my >= y && my < y + CARD_H) {
				lines = stat.resistance() ? resistTip(stat, p) : statTip(stat, p);
				accent = stat.color();
			}
		}

		if (this.tab == Tab.RESISTANCES) {
			/* The legend card's free slot. */
			if (mx >= cardX(RESISTANCES.length) && mx < COL + COL_W
					&& my >= cardY(RESISTANCES.length) && my < cardY(RESISTANCES.length) + CARD_H) {
				lines = List.of(
						Component.translatable("gui.melnevex_adventure.resist.title").withColor(0xFFFFB319),
						Component.translatable("gui.melnevex_adventure.resist.tip1"),
						Component.translatable("gui.melnevex_adventure.resist.tip2"),
						Component.translatable("gui.melnevex_adventure.resist.tip3").withColor(0xFFA0937D));
			}
		}

		// The totals well's tip replaces any card tip found above.
		int total = totalAt(mx, my);
		if (total >= 0) {
			AdventureStat stat = tabStats()[total];
			lines = stat.resistance()
					? List.of(Component.translatable(stat.langKey()).withColor(stat.color()),
							Component.translatable("gui.melnevex_adventure.total.resist").withColor(0xFFA0937D))
					: List.of(Component.translatable("gui.melnevex_adventure.total." + stat.id()).withColor(stat.color()),
							Component.translatable("gui.melnevex_adventure.total.hint").withColor(0xFFA0937D));
			accent = stat.color();
		}
		/* Identity plates. The wake button's area is skipped while it shows. */
		if (inside(mx, my, COL, ID_Y, SP_W, ID_H) && (species() != null || !this.speciesButton.isMouseOver(mx, my))) {
			Species race = species();
			accent = race == null ? 0xFFFFB319 : race.color();
			lines = race == null
					? List.of(Component.translatable("gui.melnevex_adventure.species.none").withColor(0xFFFFB319),
							Component.translatable("gui.melnevex_adventure.species.pick_tip"))
					: speciesTip(race, mx, my);
			/* The omen line hands off to its own tip. */
			if (race != null && speciesState().omenOrNull() != null && inside(mx, my, COL + 46, 64, SP_W - 60, 11))
				accent = speciesState().omenOrNull().color();
		}
		if (inside(mx, my, SPEC_X, ID_Y, SPEC_W, ID_H)) {
			Specialization spec = speciesState().specOrNull();
			accent = spec == null ? 0xFFFFB319 : spec.color();
			lines = specTip(spec, p);
		}

		// A circle of radius 24, unlike the square used for clicks, so the square's corners click
		// without showing this tip.
		if (Math.hypot(mx - MED_X, my - MED_Y) <= 24) {
			lines = List.of(
					Component.translatable("gui.melnevex_adventure.level.title",
							p.level()).withColor(0xFFFFB319),
					Component.translatable("gui.melnevex_adventure.level.tip1",
							p.earned(), p.spent()),
					Component.translatable("gui.melnevex_adventure.level.growth"),
					Component.translatable("gui.melnevex_adventure.level.tip2").withColor(0xFFA0937D));
		}

		if (lines != null) {
			UiTooltip.draw(g, this.font, lines, mx, my, accent, W, H);
		}
	}

	/**
	 * The species tip. Names, keys and durations come from the species and
	 * its state.
	 */
	private List<Component> speciesTip(Species race, int mx, int my) {
		SpeciesState state = speciesState();
		Omen omen = state.omenOrNull();

		/* The omen line hands off to its own tip. */
		if (omen != null && inside(mx, my, COL + 46, 64, SP_W - 60, 11)) {
			return List.of(
					Component.translatable(omen.langKey()).withColor(omenInk(omen)),
					Component.translatable(omen.langKey() + ".desc"),
					Component.translatable("gui.melnevex_adventure.omen.tip").withColor(0xFFA0937D));
		}
		/* The called mark hands off to its own tip. */
		if (state.called() && inside(mx, my, COL + 154, 40, 56, 12)) {
			return List.of(
					Component.translatable("gui.melnevex_adventure.species.called").withColor(0xFFFFB319),
					Component.translatable("gui.melnevex_adventure.species.called.tip"));
		}

		// The cooldown comes from both the state and the species, and is formatted from ticks.
		long cooldown = SpeciesSkills.cooldownTicks(state, race);
		return List.of(
				Component.translatable(race.langKey()).withColor(race.color()),
				Component.translatable(race.langKey() + ".passive").withColor(race.color()),
				Component.translatable(race.langKey() + ".passive.desc"),
				Component.translatable("gui.melnevex_adventure.species.skill_line",
						Component.translatable(race.langKey() + ".skill"),
						AdventureKeys.SKILL.getTranslatedKeyMessage(), UiUnits.ticks(cooldown)).withColor(race.color()),
				Component.translatable(race.langKey() + ".skill.desc"),
				Component.translatable("gui.melnevex_adventure.species.open_tip").withColor(0xFFA0937D));
	}

	private List<Component> specTip(Specialization spec, AdventureProfile p) {
		if (spec == null) {
			List<Component> lines = new ArrayList<>(List.of(
					Component.translatable("gui.melnevex_adventure.calling").withColor(0xFFFFB319),
					Component.translatable("gui.melnevex_adventure.spec.none_tip", 10)));
			// The hint to open the calling screen is added only when callingOpen allows it.
			if (callingOpen(p))
				lines.add(Component.translatable("gui.melnevex_adventure.spec.open_tip").withColor(0xFFA0937D));
			return lines;
		}

		int tier = spec.tier(rpg());
		List<Component> lines = new ArrayList<>(List.of(
				Component.translatable(spec.langKey()).withColor(spec.color()),
				Component.translatable(spec.langKey() + ".passive").withColor(spec.color()),
				Component.translatable(spec.langKey() + ".passive.desc"),
				Component.translatable("gui.melnevex_adventure.species.skill_line",
						Component.translatable(spec.langKey() + ".technique"),
						AdventureKeys.TECHNIQUE.getTranslatedKeyMessage(), UiUnits.ticks(spec.cooldownSeconds() * 20L)).withColor(spec.color()),
				Component.translatable(spec.langKey() + ".technique.desc")));

		/* One line per milestone; reached ones show green. */
		for (int m = 0; m < Skill.MILESTONES.length; m++) {
			lines.add(Component.translatable("gui.melnevex_adventure.spec.mastery_line",
					Component.translatable(spec.skill().langKey()), Skill.MILESTONES[m],
					Component.translatable(spec.langKey() + ".mastery" + (m + 1))).withColor(m < tier ? 0xFF9BE34A : 0xFFA0937D));
		}
		lines.add(Component.translatable("gui.melnevex_adventure.spec.open_tip").withColor(0xFFA0937D));
		return lines;
	}

	private List<Component> statTip(AdventureStat stat, AdventureProfile p) {
		List<Component> lines = new ArrayList<>(List.of(
				Component.translatable(stat.langKey()).withColor(stat.color()),
				Component.translatable(stat.langKey() + ".desc"),
				Component.translatable("gui.melnevex_adventure.rank_line",
						p.rank(stat), stat.maxRank(), stat.format(1)).withColor(0xFFA0937D)));
		growthLine(stat, p).ifPresent(lines::add);
		return lines;
	}

	private List<Component> resistTip(AdventureStat stat, AdventureProfile p) {
		double grown = LevelGrowth.bonus(stat, p.level());
		double bought = stat.bonus(p.rank(stat));
		double value = resistValue(stat);

		List<Component> lines = new ArrayList<>(List.of(
				Component.translatable(stat.langKey()).withColor(stat.color()),
				Component.translatable(stat.langKey() + ".desc"),
				Component.translatable("gui.melnevex_adventure.resist.sources",
						trim(grown), trim(bought), trim(value - grown - bought)).withColor(0xFFCDBFA5)));

		/* Each blockable effect with the strength it takes to block it. */
		List<Blockable> blockable = blockable(stat);
		// Lists each blockable effect with the strength needed to block it, weakest first; the
		// line is skipped when there are none.
		if (!blockable.isEmpty()) {
			List<String> parts = blockable.stream()
					.map(b -> b.name().getString() + " " + trim(b.strength()))
					.toList();
			lines.add(Component.translatable("gui.melnevex_adventure.resist.blocks_at", String.join(", ", parts))
					.withColor(0xFFCDBFA5));
		}

		// A buyable resistance shows its rank line; the others show the shielding text instead.
		lines.add(stat.buyable()
				? Component.translatable("gui.melnevex_adventure.rank_line",
						p.rank(stat), stat.maxRank(), stat.format(1)).withColor(0xFFA0937D)
				: Component.translatable("gui.melnevex_adventure.resist.shielding_tip").withColor(0xFFA0937D));
		growthLine(stat, p).ifPresent(lines::add);
		return lines;
	}

	/** The level-growth line shared by stat and resistance tips. */
	private static java.util.Optional<Component> growthLine(AdventureStat stat, AdventureProfile p) {
		// Stats with no growth interval get no growth line.
		if (stat.growEvery() <= 0)
			return java.util.Optional.empty();
		// A positive next level means more growth is coming, so the line names that level;
		// otherwise the finished variant shows the ranks already earned.
		int next = LevelGrowth.nextLevel(stat, p.level());
		return java.util.Optional.of((next > 0
				? Component.translatable("gui.melnevex_adventure.growth.line", stat.growEvery(),
						LevelGrowth.ranks(stat, p.level()), next)
				: Component.translatable("gui.melnevex_adventure.growth.done", stat.growEvery(),
						LevelGrowth.ranks(stat, p.level()))).withColor(0xFF8CF03C));
	}

	/** The rank title tier for a level. */
	private static int rankTier(int level) {
		// Tier thresholds run 5, 15, 30, 50, 75 and 100; for example level 42 gives tier 3 and
		// level 4 gives tier 0.
		if (level >= 100)
			return 6;
		if (level >= 75)
			return 5;
		if (level >= 50)
			return 4;
		if (level >= 30)
			return 3;
		if (level >= 15)
			return 2;
		if (level >= 5)
			return 1;
		return 0;
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened the sheet; the previous screen is not kept anywhere
		// else.
		this.minecraft.gui.setScreen(this.parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The sheet does not pause the game.
		return false;
	}
}
