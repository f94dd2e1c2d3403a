/*
 * Shows a two-column guide: the left column lists topics filtered by category and search text, or
 * lists the categories themselves. The right column shows the chosen topic either as wrapped,
 * paginated sheets or as a contents list of its sections. init works out the geometry and rebuilds
 * the pages. refreshControls rebuilds every widget from the current fields and is deferred while a
 * click is being dispatched. Navigation pushes Visit snapshots for back. Each frame records the
 * body lines it draws so that hovering and clicking can find item links, whose cards rotate
 * through recipe previews.
 */
package com.melnevex.core.client.help;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Guidebook-style viewer over {@link Documentation}'s topics, with search, categories, a contents list per
 * topic and item links that preview the item's recipes.
 */
public final class DocumentationScreen extends Screen {
	private static final int HEADER = 26;
	/**
	 * Vertical pitch of list rows; each row button is 18 pixels tall, so 3 pixels separate rows.
	 */
	private static final int ROW = 21;
	/** Height of one body line in UI pixels. */
	private static final int LINE = 10;

	/**
	 * Matches a paragraph opening with at least three capitals or spaces and a colon, e.g. "GOAL:
	 * Smelt iron" gives tag "GOAL" and text "Smelt iron".
	 */
	private static final Pattern LABEL = Pattern.compile("^([A-Z][A-Z ]{2,}):\\s*(.*)$");
	/**
	 * Matches a one- or two-digit ordinal, a dot and whitespace, e.g. "3. Place it" gives tag "3";
	 * "100. Place it" fails and stays plain text.
	 */
	private static final Pattern STEP = Pattern.compile("^(\\d{1,2})\\.\\s+(.*)$");

	/** Accent colour of links, highlights and secondary buttons. */
	private static final int LINK = 0xFF3FD8B0;

	private final Screen parent;
	/**
	 * Read once; every topic number used here (topic, Result.topic, Visit.topic) is an index into
	 * this list.
	 */
	private final List<Documentation.Topic> topics = Documentation.topics();
	/**
	 * Newest visit last; remember caps it at 64 entries.
	 */
	private final Deque<Visit> history = new ArrayDeque<>();
	/**
	 * Keyed by a stable id so refreshControls can refocus the matching widget after rebuilding
	 * them all.
	 */
	private final Map<String, AbstractWidget> widgets = new LinkedHashMap<>();

	private final GuideLinks links = GuideLinks.fromItems();
	/**
	 * Refilled each frame by extractBackground, so hit-testing sees only the lines of the sheet
	 * drawn last.
	 */
	private final List<Drawn> drawn = new ArrayList<>();
	/** Recipe previews, cached per item while the screen is open. */
	private final Map<Item, List<GuideRecipes.Preview>> recipes = new HashMap<>();
	private @Nullable Link hovered;
	/**
	 * Millisecond time at which the pointer started on the hovered item; shownRecipe rotates
	 * previews relative to it.
	 */
	private long hoveredSince;

	/**
	 * For each section of the current topic, the index of its first sheet; paginate refills it.
	 */
	private final List<Integer> sectionStarts = new ArrayList<>();

	private EditBox search;
	/**
	 * An empty category means all topics.
	 */
	private String query = "", category = "";
	/**
	 * contents shows the section list instead of sheets; choosingCategory puts categories in the
	 * left column; handlingClick and refreshPending defer rebuilds during a click.
	 */
	private boolean contents, choosingCategory, handlingClick, refreshPending, focusSearchAfterRefresh;
	/**
	 * Reading position to restore at the next init, set by atSection and back and cleared once
	 * used.
	 */
	private GuideNavigation.Anchor pendingAnchor;
	/**
	 * The offsets are the first visible row of the topic, contents and category lists.
	 */
	private int topic, page, topicOffset, sectionOffset, categoryOffset;
	/** Topics matching the current category and search. */
	private List<Result> results = List.of();
	private List<Sheet> sheets = List.of();
	/**
	 * Panel rectangle and list metrics, recomputed by each init.
	 */
	private int x, y, w, h, listW, visibleTopics, visibleSections;
	/**
	 * Set on the first init only, so a resize does not replay the fade-in.
	 */
	private long opened;

	/** A page: a heading, then its body diagrammed as blocks in reading order. */
	private record Sheet(String heading, List<Block> blocks) {}

	private enum Kind { TEXT, LABEL, STEP, GAP }

	/**
	 * One diagrammed block: already-wrapped {@code lines} plus the {@code tag} that names what the writer
	 * meant (a label, an ordinal), read off the body's symbols.
	 */
	private record Block(Kind kind, String tag, List<FormattedCharSequence> lines, boolean first) {
		/**
		 * Pixel height the block takes on a sheet; paginate and drawSheet must agree on it. A
		 * two-line LABEL takes 20 + 18 = 38, the extra covering its tag row and box padding.
		 */
		int height() {
			return switch (kind) {
				case TEXT -> lines.size() * LINE;
				case LABEL -> lines.size() * LINE + 18;
				case STEP -> lines.size() * LINE + 2;
				case GAP -> 5;
			};
		}
	}

	/** A topic that matched the search, with its first matching section. */
	private record Result(int topic, int section) {}

	/** A body line as it was last drawn, kept for hit-testing its links. */
	private record Drawn(FormattedCharSequence line, int x, int y) {}

	/**
	 * x0 and x1 bound the linked run horizontally; y is the top of its line.
	 */
	private record Link(ItemStack stack, int x0, int x1, int y) {}

	/**
	 * Adjacent characters sharing one insertion; x1 grows as characters merge in.
	 */
	private static final class Run {
		final Style style;
		final int x0;
		int x1;

		Run(Style style, int x0, int x1) {
			this.style = style;
			this.x0 = x0;
			this.x1 = x1;
		}
	}

	public DocumentationScreen(Screen parent, String topicId) {
		super(Component.translatable("gui.melnevex_core.guide"));
		this.parent = parent;
		// The loop does not stop early, so the last topic with a matching id wins; an unknown id
		// leaves topic at 0.
		for (int i = 0; i < topics.size(); i++) if (topics.get(i).id().equals(topicId)) topic = i;
	}

	public DocumentationScreen atPage(int sheet) {
		// Applied as-is; paginate in init clamps it into range.
		this.page = sheet;
		return this;
	}

	public DocumentationScreen atSection(int section) {
		// A negative section becomes 0, and offset 0.0 points at the section's start; init turns
		// it into a page after paginating.
		this.pendingAnchor = new GuideNavigation.Anchor(Math.max(0, section), 0.0);
		return this;
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("gui.melnevex_core.guide." + key, args);
	}

	private Component categoryName(String id) {
		// The empty id stands for the "all topics" entry.
		return tr(id.isEmpty() ? "all_topics" : "category." + id);
	}

	private int pageX() { return x + listW + 24; }
	/**
	 * With w = 740, listW is clamp(246, 94, 182) = 182, so the page is 740 - 182 - 36 = 522 wide.
	 */
	private int pageW() { return Math.max(36, w - listW - 36); }
	private int listTop() { return y + 98; }
	private int bodyTop() { return y + 112; }
	private int bodyBottom() { return y + h - 36; }

	// -- Layout ---------------------------------------------------------------------------------------

	@Override
	protected void init() {
		// The anchor is taken before relayout because a new width changes the sheet count, so a
		// bare page index would land elsewhere. It comes from a pending anchor, or from the
		// current position once pages exist, or is null on first open.
		GuideNavigation.Anchor anchor = pendingAnchor != null ? pendingAnchor
				: sectionStarts.isEmpty() ? null : readingAnchor();
		pendingAnchor = null;
		if (opened == 0L) opened = System.nanoTime();
		w = Math.min(740, width - 12);
		h = Math.min(450, height - 12);
		x = (width - w) / 2;
		y = (height - h) / 2;
		// The list takes a third of the panel, between 94 and 182 pixels.
		listW = Math.clamp(w / 3, 94, 182);
		// With h = 450, the topic list shows (450 - 133) / 21 = 15 rows and the contents list
		// (302) / 21 = 14 rows.
		visibleTopics = Math.max(1, (h - 133) / ROW);
		visibleSections = Math.max(1, (bodyBottom() - bodyTop()) / ROW);

		// Rebuilt each init, since clearWidgets drops it; its text is restored from query.
		search = new EditBox(font, x + 10, y + 32, w - 70, 18, tr("search"));
		search.setMaxLength(120);
		search.setHint(tr("search_hint"));
		search.setTooltip(Tooltip.create(tr("shortcuts")));
		// Set before the responder is attached, so restoring the text does not run the filter.
		search.setValue(query);
		// Typing leaves category picking, scrolls the list to its top and refilters.
		search.setResponder(value -> {
			query = value;
			choosingCategory = false;
			topicOffset = 0;
			filter();
			refreshControls();
		});

		// Order matters: filter needs visibleTopics, keepTopicVisible needs results, paginate
		// needs the new pageW, and the anchor needs sectionStarts from paginate.
		filter();
		keepTopicVisible();
		paginate();
		if (anchor != null) page = GuideNavigation.pageFor(anchor, sectionStarts, sheets.size());
		refreshControls();
	}

	private void filter() {
		List<Result> found = new ArrayList<>();
		for (int i = 0; i < topics.size(); i++) {
			Documentation.Topic entry = topics.get(i);
			if (category.isEmpty() || category.equals(entry.category())) {
				// firstMatch gives the index of the first section matching the query, or a
				// negative number when the topic does not match.
				int match = GuideNavigation.firstMatch(entry.title(), entry.pages().stream()
						.map(p -> new GuideNavigation.Section(p.title(), p.body())).toList(), query);
				if (match >= 0) found.add(new Result(i, match));
			}
		}
		results = List.copyOf(found);
		// Re-clamps the scroll because the result count may have shrunk.
		topicOffset = GuideNavigation.offset(topicOffset, results.size(), visibleTopics);
	}

	private void keepTopicVisible() {
		// Scrolls as little as possible to bring the current topic into view: with 15 visible rows
		// and the topic at result 20, an offset of 0 becomes 6. If the topic is filtered out, the
		// offset is only clamped.
		for (int i = 0; i < results.size(); i++) if (results.get(i).topic == topic) {
			if (i < topicOffset) topicOffset = i;
			if (i >= topicOffset + visibleTopics) topicOffset = i - visibleTopics + 1;
			break;
		}
		topicOffset = GuideNavigation.offset(topicOffset, results.size(), visibleTopics);
	}

	private UiButton button(String id, int bx, int by, int bw, Component label, Runnable action) {
		// The label doubles as the tooltip and narration.
		return button(id, bx, by, bw, label, label, action);
	}

	private UiButton button(String id, int bx, int by, int bw, Component label, Component description, Runnable action) {
		// The description feeds narration and the tooltip, so arrow labels such as "<" are still
		// read out in words. A second button with the same id replaces the first in widgets.
		UiButton button = new UiButton(bx, by, bw, 18, label, UiButton.Style.SECONDARY, () -> LINK, action) {
			@Override
			protected MutableComponent createNarrationMessage() {
				return wrapDefaultNarrationMessage(description);
			}
		};
		button.setTooltip(Tooltip.create(description));
		widgets.put(id, button);
		return addRenderableWidget(button);
	}

	private void refreshControls() {
		// Rebuilding is postponed until the click dispatch in mouseClicked returns, so the widget
		// list is not replaced while a widget is handling the click.
		if (handlingClick) {
			refreshPending = true;
			return;
		}
		// Focus is remembered by id because the rebuild creates new widget objects.
		String focus = widgets.entrySet().stream().filter(e -> e.getValue() == getFocused()).map(Map.Entry::getKey).findFirst().orElse("");
		boolean editing = getFocused() == search;
		// Unfocus before clearing, so focus never points at a removed widget.
		setFocused(null);
		clearWidgets();
		widgets.clear();

		// The same EditBox is re-added, keeping its text and cursor.
		addRenderableWidget(search);
		button("clear", x + w - 54, y + 32, 44, tr("clear_search"), () -> {
			// setValue runs the responder and so a rebuild, now or deferred; the flag makes that
			// rebuild focus the search box.
			focusSearchAfterRefresh = true;
			search.setValue("");
			setFocused(search);
		}).active = !query.isEmpty();
		button("back", x + w - 111, y + 5, 48, tr("back"), this::back).active = !history.isEmpty();
		button("close", x + w - 59, y + 5, 49, tr("close"), this::onClose);

		button("category", x + 10, y + 57, listW, tr("category_label", categoryName(category)), tr("choose_category"), () -> {
			choosingCategory = !choosingCategory;
			categoryOffset = 0;
			refreshControls();
		});
		// Recorded before toggling, so back returns to the previous mode.
		button("contents", pageX(), y + 74, Math.min(112, pageW()), tr(contents ? "reading" : "contents"), () -> {
			remember();
			contents = !contents;
			sectionOffset = 0;
			refreshControls();
		});
		if (choosingCategory) addCategories();
		else addTopics();

		if (contents) addContents();
		else {
			// Page buttons exist only in reading mode and are disabled at either end of the
			// sheets.
			button("prevPage", pageX(), y + h - 27, 23, Component.literal("<"), tr("previous_page"), () -> turnTo(page - 1)).active = page > 0;
			button("nextPage", pageX() + pageW() - 23, y + h - 27, 23, Component.literal(">"), tr("next_page"), () -> turnTo(page + 1)).active = page + 1 < sheets.size();
		}

		// The search box wins if it had focus or was requested. Otherwise the widget with the same
		// id regains focus if it is still active; failing both, nothing is focused.
		if (editing || focusSearchAfterRefresh) setFocused(search);
		else if (widgets.containsKey(focus) && widgets.get(focus).active) setFocused(widgets.get(focus));
		focusSearchAfterRefresh = false;
	}

	private void addTopics() {
		for (int row = 0; row < visibleTopics && topicOffset + row < results.size(); row++) {
			Result result = results.get(topicOffset + row);
			// The id carries the topic index; selected highlights the topic being read.
			button("topic" + result.topic, x + 10, listTop() + row * ROW, listW, Component.literal(topics.get(result.topic).title()), () -> choose(result)).selected(() -> result.topic == topic);
		}
		listButtons("topics", results.size(), topicOffset, delta -> {
			topicOffset = GuideNavigation.offset(topicOffset + delta, results.size(), visibleTopics);
			refreshControls();
		});
	}

	private List<String> categories() {
		List<String> categories = new ArrayList<>();
		// The empty id heads the list as the "all topics" entry.
		categories.add("");
		categories.addAll(Documentation.categories());
		return categories;
	}

	private void addCategories() {
		List<String> categories = categories();
		// Clamped here because this list is rebuilt on each call.
		categoryOffset = GuideNavigation.offset(categoryOffset, categories.size(), visibleTopics);
		for (int row = 0; row < visibleTopics && categoryOffset + row < categories.size(); row++) {
			String id = categories.get(categoryOffset + row);
			button("category." + id, x + 10, listTop() + row * ROW, listW, categoryName(id), () -> {
				remember();
				category = id;
				choosingCategory = false;
				topicOffset = 0;
				filter();
				refreshControls();
			}).selected(() -> id.equals(category));
		}
		listButtons("topics", categories.size(), categoryOffset, delta -> {
			categoryOffset = GuideNavigation.offset(categoryOffset + delta, categories.size(), visibleTopics);
			refreshControls();
		});
	}

	private void listButtons(String key, int total, int offset, IntConsumer move) {
		// Both lists reuse the ids listPrev and listNext; key only selects the tooltip text. Each
		// press moves a whole window of visibleTopics rows.
		button("listPrev", x + 10, y + h - 27, (listW / 2) - 2, Component.literal("<"), tr("previous_" + key), () -> move.accept(-visibleTopics)).active = offset > 0;
		button("listNext", x + 12 + listW / 2, y + h - 27, (listW / 2) - 2, Component.literal(">"), tr("next_" + key), () -> move.accept(visibleTopics)).active = offset + visibleTopics < total;
	}

	private void addContents() {
		List<Documentation.Page> sections = topics.get(topic).pages();
		sectionOffset = GuideNavigation.offset(sectionOffset, sections.size(), visibleSections);
		for (int row = 0; row < visibleSections && sectionOffset + row < sections.size(); row++) {
			int section = sectionOffset + row;
			// The label shows the section title and its 1-based first page from sectionStarts,
			// which paginate filled for this topic.
			button("section" + section, pageX(), bodyTop() + row * ROW, pageW(), tr("section_page", sections.get(section).title(), sectionStarts.get(section) + 1), () -> {
				remember();
				contents = false;
				page = sectionStarts.get(section);
				flip();
				refreshControls();
			});
		}
		// The two scroll buttons share the page width, each at most 80 pixels.
		int bw = Math.min(80, (pageW() - 12) / 2);
		button("prevSections", pageX(), y + h - 27, bw, Component.literal("<"), tr("previous_sections"), () -> { sectionOffset = GuideNavigation.offset(sectionOffset - visibleSections, sections.size(), visibleSections); refreshControls(); }).active = sectionOffset > 0;
		button("nextSections", pageX() + pageW() - bw, y + h - 27, bw, Component.literal(">"), tr("next_sections"), () -> { sectionOffset = GuideNavigation.offset(sectionOffset + visibleSections, sections.size(), visibleSections); refreshControls(); }).active = sectionOffset + visibleSections < sections.size();
	}

	// -- Navigation ------------------------------------------------------------------------------------

	private void remember() {
		// A visit equal to the newest entry is not pushed again; beyond 64 entries the oldest are
		// dropped.
		Visit visit = new Visit(topic, readingAnchor(), query, category, contents, topicOffset, sectionOffset);
		if (!visit.equals(history.peekLast())) history.addLast(visit);
		while (history.size() > 64) history.removeFirst();
	}

	private void back() {
		// Does not call remember, so going back consumes history instead of growing it.
		Visit visit = history.pollLast();
		if (visit == null) return;
		topic = visit.topic;
		pendingAnchor = visit.anchor;
		category = visit.category;
		query = visit.query;
		contents = visit.contents;
		choosingCategory = false;
		// Detached so setting the text does not start filtering and rebuilding mid-restore; init
		// then makes a fresh box from query.
		search.setResponder(null);
		search.setValue(query);
		// init turns pendingAnchor into a page under the current layout.
		init();
		// The saved scroll is reapplied after init, which reset it. sectionOffset is clamped later
		// by addContents.
		topicOffset = GuideNavigation.offset(visit.topicOffset, results.size(), visibleTopics);
		sectionOffset = visit.sectionOffset;
		refreshControls();
	}

	private record Visit(int topic, GuideNavigation.Anchor anchor, String query, String category, boolean contents, int topicOffset, int sectionOffset) {}

	private void choose(Result choice) {
		remember();
		topic = choice.topic;
		page = 0;
		contents = false;
		sectionOffset = 0;
		paginate();
		// During a search, jumps to the first sheet of the matching section: a match in section 2
		// with sectionStarts [0, 3, 5] opens page 5.
		if (!query.isBlank() && choice.section < sectionStarts.size()) page = sectionStarts.get(choice.section);
		flip();
		refreshControls();
	}

	private void turnTo(int to) {
		// No-op requests add no history entry and play no sound.
		if (contents || to < 0 || to >= sheets.size() || to == page) return;
		remember();
		page = to;
		flip();
		refreshControls();
	}

	private void flip() {
		// Plays the page-turn sound.
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.5f));
	}

	/** The current reading position, kept across relayouts and in the history. */
	private GuideNavigation.Anchor readingAnchor() {
		// Expressed per section, so it survives pagination changes and can be mapped back by
		// pageFor.
		return GuideNavigation.anchor(page, sectionStarts, sheets.size());
	}

	/** Lays the current topic's sections out as sheets that fit the body area, splitting blocks that don't fit. */
	private void paginate() {
		List<Sheet> result = new ArrayList<>();
		// With h = 450, room is 450 - 36 - 112 = 302 pixels.
		int room = Math.max(26, bodyBottom() - bodyTop());
		sectionStarts.clear();

		for (Documentation.Page entry : topics.get(topic).pages()) {
			// Each section starts at the next sheet index, before any of its blocks are placed.
			sectionStarts.add(result.size());
			List<Block> blocks = blocks(entry.body());
			List<Block> sheet = new ArrayList<>();
			int used = 0;
			for (Block b : blocks) {
				// Never open a sheet (or section) with a blank line left over from a flowed page.
				if (b.kind == Kind.GAP && sheet.isEmpty()) continue;
				if (used + b.height() <= room) {
					sheet.add(b);
					used += b.height();
				} else {
					// Fill what still fits on this sheet.
					List<FormattedCharSequence> lines = b.lines;
					int extra = b.height() - lines.size() * LINE;
					// Lines of the block that still fit after its fixed extra height. Example:
					// room 302, used 290, a 5-line TEXT block gives fit = 12 / 10 = 1, so one line
					// stays and 4 carry over.
					int fit = b.kind == Kind.GAP ? 0 : Math.max(0, (room - used - extra) / LINE);
					// With fit 0 the whole block moves on; fit cannot reach the line count, since
					// the block did not fit.
					if (fit > 0 && fit < lines.size()) {
						sheet.add(new Block(b.kind, b.tag, lines.subList(0, fit), b.first));
						lines = lines.subList(fit, lines.size());
					}
					// An empty sheet is not emitted when an oversized block arrives at the top.
					if (!sheet.isEmpty()) result.add(new Sheet(entry.title(), List.copyOf(sheet)));
					sheet.clear();
					used = 0;
					// A gap that doesn't fit is dropped at the break.
					if (b.kind == Kind.GAP) continue;
					// What is longer than a whole sheet gets full sheets of its own.
					int perPage = Math.max(1, (room - extra) / LINE);
					// Only an unsplit first piece keeps first, so a STEP's number badge is drawn
					// once, on its first piece.
					boolean firstPart = lines == b.lines && b.first;
					// Emits full sheets until the remainder fits; the remainder then opens the
					// next sheet.
					while (lines.size() > perPage) {
						result.add(new Sheet(entry.title(), List.of(new Block(b.kind, b.tag, lines.subList(0, perPage), firstPart))));
						lines = lines.subList(perPage, lines.size());
						firstPart = false;
					}
					// The remainder starts the next sheet.
					Block rest = new Block(b.kind, b.tag, lines, firstPart);
					sheet.add(rest);
					used = rest.height();
				}
			}
			// Every section gets at least one sheet, even an empty one.
			if (!sheet.isEmpty() || result.size() == sectionStarts.getLast()) {
				result.add(new Sheet(entry.title(), List.copyOf(sheet)));
			}
		}
		sheets = List.copyOf(result);
		// An empty result clamps to page 0.
		page = Math.clamp(page, 0, Math.max(0, sheets.size() - 1));
	}

	private List<Block> blocks(String body) {
		List<Block> out = new ArrayList<>();
		int width = pageW();
		// The -1 limit keeps trailing empty strings, so trailing blank lines also become gaps.
		for (String paragraph : body.split("\n", -1)) {
			if (paragraph.isBlank()) {
				out.add(new Block(Kind.GAP, "", List.of(), true));
				continue;
			}
			Matcher label = LABEL.matcher(paragraph);
			Matcher step = STEP.matcher(paragraph);
			if (label.matches()) {
				String tag = label.group(1).toUpperCase(Locale.ROOT);
				// Item-link styles are applied before wrapping, so links survive as styles in the
				// wrapped lines. Label text is narrowed by 12 for its indent, step text by 18 for
				// the badge, never below 12.
				out.add(new Block(Kind.LABEL, tag, font.split(links.link(label.group(2), LINK), Math.max(12, width - 12)), true));
			} else if (step.matches()) {
				out.add(new Block(Kind.STEP, step.group(1), font.split(links.link(step.group(2), LINK), Math.max(12, width - 18)), true));
			} else {
				out.add(new Block(Kind.TEXT, "", font.split(links.link(paragraph, LINK), width), true));
			}
		}
		return out;
	}

	// -- Input ----------------------------------------------------------------------------------------

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// An item link takes the click before any widget sees it.
		if (clickLink(event)) return true;
		handlingClick = true;
		// The finally block clears the flag and runs a deferred rebuild even if dispatch throws.
		try {
			return super.mouseClicked(event, doubleClick);
		} finally {
			handlingClick = false;
			if (refreshPending) {
				refreshPending = false;
				refreshControls();
			}
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double dx, double dy) {
		// Horizontal-only scrolls and scrolls outside the panel get default handling.
		if (dy == 0.0 || mx < x || mx > x + w || my < y || my > y + h) return super.mouseScrolled(mx, my, dx, dy);
		// Scrolling up (positive dy) moves back by one row or page.
		int delta = dy > 0 ? -1 : 1;
		// Left of the page column scrolls the left list; on the right it scrolls the contents or
		// turns a page.
		if (mx < pageX() - 8) {
			if (choosingCategory) categoryOffset = GuideNavigation.offset(categoryOffset + delta, categories().size(), visibleTopics);
			else topicOffset = GuideNavigation.offset(topicOffset + delta, results.size(), visibleTopics);
			refreshControls();
		} else if (contents) {
			sectionOffset = GuideNavigation.offset(sectionOffset + delta, sectionStarts.size(), visibleSections);
			refreshControls();
		} else {
			turnTo(page + delta);
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While the search box is focused, every key goes to it, so typing K or N enters text.
		if (search != null && search.isFocused()) return super.keyPressed(event);
		// Ctrl+F focuses search; Alt+Left goes back; K and N step back and forward through pages
		// or contents windows.
		if (event.hasControlDownWithQuirk() && event.shortcutKey() == GLFW.GLFW_KEY_F) {
			setFocused(search);
			return true;
		}
		if (event.hasAltDown() && event.isLeft()) {
			back();
			return true;
		}
		switch (event.key()) {
			case GLFW.GLFW_KEY_K -> {
				if (contents) sectionOffset = GuideNavigation.offset(sectionOffset - visibleSections, sectionStarts.size(), visibleSections);
				else turnTo(page - 1);
				refreshControls();
				return true;
			}
			case GLFW.GLFW_KEY_N -> {
				if (contents) sectionOffset = GuideNavigation.offset(sectionOffset + visibleSections, sectionStarts.size(), visibleSections);
				else turnTo(page + 1);
				refreshControls();
				return true;
			}
			default -> {}
		}
		return super.keyPressed(event);
	}
	// -- Drawing --------------------------------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
		// Cleared first so only lines drawn in this frame can be hit-tested.
		drawn.clear();
		// The fade argument is elapsed seconds over 0.2, e.g. 0.5 after 100 ms.
		float fade = Ui.easeOutCubic((System.nanoTime() - opened) / 1e9f / 0.2f);
		if (minecraft.options.getMenuBackgroundBlurriness() >= 1) g.blurBeforeThisStratum();
		g.fill(0, 0, width, height, Ui.alpha(0xC8060A10, fade));
		Ui.panel(g, x, y, w, h, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF2A2621);
		g.fill(x + 6, y + 7, x + 9, y + HEADER - 7, LINK);
		Ui.eyebrow(g, font, tr("eyebrow").getString(), x + 14, y + 9, 0xFFF1E6D0, w - 135);
		g.fill(x + 6, y + HEADER, x + w - 6, y + HEADER + 1, 0xFF0E0C0A);
		Ui.plate(g, pageX() - 6, y + 54, pageW() + 12, h - 60, 0xFF231F1B, true);
		g.text(font, Ui.clip(font, topics.get(topic).title(), pageW()), pageX(), y + 59, 0xFFF1E6D0, false);
		Component resultLabel = choosingCategory ? tr("choose_category") : tr("topic_count", results.size());
		g.text(font, Ui.clip(font, resultLabel.getString(), listW), x + 10, y + 82, 0xFFCDBFA5, false);
		if (!choosingCategory && results.isEmpty()) {
			int lineY = listTop();
			for (FormattedCharSequence line : font.split(tr("no_results"), listW)) {
				g.text(font, line, x + 10, lineY, 0xFFF1E6D0, false);
				lineY += LINE;
			}
			for (FormattedCharSequence line : font.split(tr("no_results_hint"), listW)) {
				// Hint lines stop before running past the body's bottom edge.
				if (lineY + LINE > bodyBottom()) break;
				g.text(font, line, x + 10, lineY + 4, 0xFFCDBFA5, false);
				lineY += LINE;
			}
		}
		if (contents) g.text(font, Ui.clip(font, tr("section_count", sectionStarts.size()).getString(), pageW()), pageX(), bodyTop() - 15, 0xFFFFB319, false);
		if (!contents && !sheets.isEmpty()) {
			// Clips the sheet to the body plus the 18-pixel heading strip above it.
			g.enableScissor(pageX() - 3, bodyTop() - 18, pageX() + pageW() + 3, bodyBottom());
			drawSheet(g, sheets.get(page));
			g.disableScissor();
			Ui.textCentered(g, font, tr("page_count", page + 1, sheets.size()), pageX() + pageW() / 2, y + h - 22, 0xFFCDBFA5, false);
		}
	}

	private void drawSheet(GuiGraphicsExtractor g, Sheet sheet) {
		int left = pageX(), width = pageW();
		int slide = 0;
		left += slide;
		String heading = sheet.heading().toUpperCase(Locale.ROOT);
		// The rule starts 3 pixels after the drawn heading width and fills the rest of the width.
		int hw = Ui.eyebrow(g, font, heading, left, bodyTop() - 17, 0xFFFFB319, width);
		Ui.rule(g, left + hw + 3, bodyTop() - 14, width - hw - 3 - slide, Ui.alpha(0xFFFFB319, 0.35f));

		int y = bodyTop();
		for (Block b : sheet.blocks()) {
			switch (b.kind) {
				case TEXT -> {
					for (int i = 0; i < b.lines.size(); i++) line(g, b.lines.get(i), left, y + i * LINE);
				}
				case LABEL -> {
					// GOAL labels get the amber accent, every other label the link colour.
					int color = b.tag.equals("GOAL") ? 0xFFFFB319 : LINK;
					// A two-line label (height 38) gets a 36-pixel box; the tag sits at y + 3 and
					// text starts at y + 14.
					int bh = b.height() - 2;
					Ui.chamfer(g, left - 2, y - 1, width + 2 - slide, bh, 1, 0xFF0E0C0A);
					g.fill(left - 1, y, left + width - 1 - slide, y + bh - 2, 0xFF3A342C);
					g.fill(left - 1, y, left + 1, y + bh - 2, color);
					Ui.eyebrow(g, font, b.tag, left + 5, y + 3, color, width - 10);
					for (int i = 0; i < b.lines.size(); i++) line(g, b.lines.get(i), left + 5, y + 14 + i * LINE);
				}
				case STEP -> {
					// Continuation pieces of a split step draw no badge, only the indented text.
					if (b.first) {
						Ui.chamfer(g, left, y - 1, 13, 11, 1, 0xFF0E0C0A);
						g.fill(left + 1, y, left + 12, y + 9, 0xFF3A342C);
						g.fill(left + 1, y + 8, left + 12, y + 9, 0xFFC77F00);
						Ui.textCentered(g, font, Component.literal(b.tag), left + 7, y + 1, 0xFFFFB319, false);
					}
					for (int i = 0; i < b.lines.size(); i++) line(g, b.lines.get(i), left + 18, y + i * LINE);
				}
				default -> {}
			}
			// Advancing by height() matches paginate, so the blocks fill at most the room paginate
			// allowed.
			y += b.height();
		}
	}

	/** Paints a line and, if it lies fully inside the body, remembers where it stood for link hit-testing. */
	private void line(GuiGraphicsExtractor g, FormattedCharSequence line, int lx, int ly) {
		g.text(font, line, lx, ly, 0xFFF1E6D0, false);
		// A line drawn partly below the body is clipped and not recorded, so its links cannot be
		// hovered or clicked.
		if (ly + LINE <= bodyBottom()) drawn.add(new Drawn(line, lx, ly));
	}

	/** The item link under the pointer, or {@code null}. */
	private @Nullable Link linkAt(int mx, int my) {
		// Links are found only in reading mode and inside the page column.
		if (contents || mx < pageX() || mx >= pageX() + pageW()) return null;
		for (Drawn d : drawn) {
			if (my < d.y || my >= d.y + LINE - 1 || mx < d.x) continue;
			// Merge neighbouring characters sharing one insertion into runs, then hit-test the runs.
			List<Run> runs = new ArrayList<>();
			// A one-element array serves as the mutable x cursor inside the lambda.
			int[] at = {d.x};
			d.line.accept((index, style, codepoint) -> {
				int next = at[0] + font.width(FormattedCharSequence.codepoint(codepoint, style));
				Run last = runs.isEmpty() ? null : runs.getLast();
				// Objects.equals also merges runs of characters with no insertion at all.
				if (last != null && Objects.equals(last.style.getInsertion(), style.getInsertion())) last.x1 = next;
				else runs.add(new Run(style, at[0], next));
				at[0] = next;
				return true;
			});
			for (Run run : runs) if (mx >= run.x0 && mx < run.x1) {
				ItemStack stack = GuideLinks.item(run.style);
				return stack.isEmpty() ? null : new Link(stack, run.x0, run.x1, d.y);
			}
			// Once a line's band contains the pointer, no other line is tried.
			return null;
		}
		return null;
	}

	private static final long RECIPE_MS = 2500;
	private static final int RECIPES_SHOWN = 8;

	/** Cached per item for the whole screen. */
	private List<GuideRecipes.Preview> recipesFor(ItemStack stack) {
		// Without a viewer the list is empty. The cache is keyed by Item, so stacks of one item
		// share the first list built.
		return GuideRecipes.viewer()
				.map(v -> recipes.computeIfAbsent(stack.getItem(), item -> v.recipes(stack, RECIPES_SHOWN)))
				.orElse(List.of());
	}

	/** The preview currently on display; the hovered card always starts with the item's first recipe. */
	private GuideRecipes.@Nullable Preview shownRecipe(List<GuideRecipes.Preview> list) {
		if (list.isEmpty()) return null;
		// Rotates every 2.5 seconds: with 3 previews, 6000 ms selects index 2 and 8000 ms wraps to
		// 0.
		return list.get((int) ((System.currentTimeMillis() - hoveredSince) / RECIPE_MS % list.size()));
	}

	/** Draws the screen, then underlines the hovered link and shows its card on top. */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
		super.extractRenderState(g, mx, my, partialTick);
		Link link = linkAt(mx, my);
		// The timer restarts when the pointer leaves a link, arrives from no link, or reaches a
		// different item; moving along links to the same item keeps it running.
		if (link == null || hovered == null || link.stack.getItem() != hovered.stack.getItem()) hoveredSince = System.currentTimeMillis();
		hovered = link;
		if (link == null) return;
		// A 1-pixel underline, 2 pixels above the line's bottom.
		g.fill(link.x0, link.y + LINE - 2, link.x1, link.y + LINE - 1, LINK);
		// A new stratum puts the card above everything drawn so far.
		g.nextStratum();
		drawLinkCard(g, link, mx, my);
	}

	private void drawLinkCard(GuiGraphicsExtractor g, Link link, int mx, int my) {
		Optional<GuideRecipes.Viewer> viewer = GuideRecipes.viewer();
		List<GuideRecipes.Preview> list = recipesFor(link.stack);
		GuideRecipes.Preview shown = shownRecipe(list);
		Component title = link.stack.getHoverName();
		Component sub = shown != null
				? tr("link.recipe", shown.category(), list.indexOf(shown) + 1, list.size())
				: tr(viewer.isPresent() ? "link.no_recipe" : "link.no_viewer");
		Component hint = viewer.isPresent() ? tr("link.hint") : null;

		// The card is as wide as its widest line or the recipe preview.
		int cw = Math.max(22 + font.width(title), font.width(sub));
		if (hint != null) cw = Math.max(cw, font.width(hint));
		if (shown != null) cw = Math.max(cw, shown.width());
		// 18 adds 9 pixels of padding on each side.
		int cardW = cw + 18;
		// The base height of 35 covers icon, title and subtitle; the preview adds its height plus
		// 6, the hint 11.
		int cardH = 35 + (shown != null ? shown.height() + 6 : 0) + (hint != null ? 11 : 0) + 3;

		// Scaled down so the card fits within 4-pixel margins, never scaled up: a 400-wide card on
		// a 308-wide screen gets 0.75.
		float scale = Math.min(1.0f, Math.min((width - 8f) / cardW, (height - 8f) / cardH));
		int sw = Math.round(cardW * scale), sh = Math.round(cardH * scale);
		// Placed right of the pointer and below the link; it shifts left at the right edge, flips
		// above the link at the bottom, and never goes above y 4.
		int cx = mx + 10, cy = link.y + 10 + 3;
		if (cx + sw > width - 4) cx = Math.max(4, width - 4 - sw);
		if (cy + sh > height - 4) cy = link.y - 3 - sh;
		cy = Math.max(4, cy);

		g.pose().pushMatrix();
		// Drawing then uses card-local coordinates from (0, 0).
		g.pose().translate(cx, cy);
		g.pose().scale(scale, scale);
		Ui.chamfer(g, 3, 3, cardW, cardH, 2, 0xAA000000);
		Ui.chamfer(g, 0, 0, cardW, cardH, 2, 0xFF0E0C0A);
		g.fill(1, 1, cardW - 1, cardH - 1, 0xFF231F1B);
		g.fill(1, 1, 4, cardH - 1, LINK);
		g.item(link.stack, 9, 5);
		g.text(font, title, 31, 9, 0xFFF1E6D0, false);
		int ty = 25;
		g.text(font, sub, 9, ty, 0xFFCDBFA5, false);
		ty += 12;
		if (shown != null) {
			// Centre the preview within the card's content width.
			shown.draw(g, 9 + (cw - shown.width()) / 2, ty);
			ty += shown.height() + 6;
		}
		if (hint != null) g.text(font, hint, 9, ty, 0xFFA0937D, false);
		g.pose().popMatrix();
	}

	/** Advances the recipe preview shown for the hovered link. */
	@Override
	public void tick() {
		super.tick();
		if (hovered != null) {
			// Only the preview currently shown is ticked.
			GuideRecipes.Preview shown = shownRecipe(recipesFor(hovered.stack));
			if (shown != null) shown.tick();
		}
	}

	/** A left click on a link opens the item's recipes in the recipe viewer, a right click its uses. */
	private boolean clickLink(MouseButtonEvent event) {
		Link link = linkAt((int) event.x(), (int) event.y());
		Optional<GuideRecipes.Viewer> viewer = GuideRecipes.viewer();
		// Without a viewer, clicks on links fall through to the normal handling.
		if (link == null || viewer.isEmpty()) return false;
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) { viewer.get().showRecipes(link.stack); return true; }
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) { viewer.get().showUses(link.stack); return true; }
		// Other buttons fall through to widget handling.
		return false;
	}

	@Override
	public void onClose() {
		// Returns to the screen this guide was opened from.
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
