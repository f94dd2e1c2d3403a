package com.melnevex.portals.client;

import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.team.TeamPayloads;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldPlaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The waypoint panel of the world map.
 *
 * <p>The panel has two faces. The <b>list</b> shows the places matching the current filter,
 * nearest first, and above them any waypoints offered to the player ({@link WorldMapPayloads.Offer}).
 * The <b>send</b> face addresses the selected waypoint to teams and people.
 */
final class WaypointPanel extends MapPanel {

    /** Filter values for the player's own places and for public places; team ids are non-negative. */
    static final int MINE = -1, PUBLIC = -2;

    private enum Mode { LIST, SEND }

    private Mode mode = Mode.LIST;

    /**
     * Which places the list shows: {@link #MINE}, {@link #PUBLIC}, or a team id.
     * <p>Static, so it holds for the session.
     */
    private static int filter = MINE;

    /** Scroll positions of the list face and the send face. */
    private final Scroll listScroll = new Scroll(), sendScroll = new Scroll();

    /** Name box for adding a recipient by hand; suggests online player names. */
    private final EditBox who;

    /** Teams the next send will reach. */
    private final Set<Integer> toTeams = new java.util.LinkedHashSet<>();

    /** Named recipients for the next send, picked from team rosters or typed by hand. */
    private final Set<String> toPeople = new java.util.LinkedHashSet<>();

    /** Names typed by hand, kept so the send face lists them. */
    private final List<String> typedPeople = new ArrayList<>();

    /** When the delete button was armed, or zero when it is not armed. */
    private long deleteArmed;

    @Nullable private UiButton sendButton;

    WaypointPanel(WorldMapScreen screen) {
        super(screen);
        who = new EditBox(font, 0, 0, 10, 10, tr("send.who"));
        // Names longer than sixteen characters cannot be typed.
        who.setMaxLength(16); // maximum length of a player name
        who.setHint(tr("send.who.hint"));
        who.setResponder(this::suggest);
    }

    // --- State ----------------------------------------------------------------------------------

    private Optional<WorldMapPayloads.Place> picked() { return screen.place(screen.selected()); }

    /** Whether this player owns the place. */
    private boolean mine(WorldMapPayloads.Place p) { return p.owner().equals(screen.me()); }

    // --- Shape ----------------------------------------------------------------------------------

    @Override void build() {
        // Cleared first so the send face's draw only updates the button from the current build.
        sendButton = null;
        // The selected waypoint may be gone; fall back to the list.
        if (mode == Mode.SEND && picked().isEmpty()) mode = Mode.LIST;

        int cx = x + 6, cw = w - 12, half = (cw - 4) / 2;

        if (mode == Mode.SEND) {
            field(who, cx, y + 20, cw - 20);
            tip(button(cx + cw - 16, y + 20, 16, Component.literal("+"),
                            UiButton.Style.SECONDARY, () -> -19687, this::addTyped),
                    () -> List.of(tr("send.add"), tr("send.add.body")));

            // The bottom button row sits 6 pixels above the panel edge and is 16 high.
            int by = y + h - 6 - 16;
            sendButton = button(cx, by, half, tr("send.go"), UiButton.Style.PRIMARY, () -> -19687, this::sendNow);
            button(cx + half + 4, by, half, tr("back"), UiButton.Style.SECONDARY, () -> -19687, () -> {
                mode = Mode.LIST;
                screen.relayout();
            });
            return;
        }

        Optional<WorldMapPayloads.Place> sel = picked();
        boolean mine = sel.map(this::mine).orElse(false);

        // Two 16-pixel button rows with a 4-pixel gap, 6 above the panel edge.
        int by = y + h - 6 - 32 - 4;
        UiButton rename = button(cx, by, half, tr("wp.rename"), UiButton.Style.SECONDARY, () -> -19687,
                () -> picked().ifPresent(screen::startRename));
        rename.active = mine;

        // Deleting takes two presses: the first arms the button, the second deletes. The arming
        // lapses after three seconds.
        boolean arming = System.currentTimeMillis() - deleteArmed < 3000L;
        UiButton delete = button(cx + half + 4, by, half, tr(arming ? "wp.sure" : "wp.delete"), UiButton.Style.SECONDARY,
                () -> arming ? -45747 : -19687, this::delete);
        delete.active = sel.map(this::canDelete).orElse(false);
        tip(delete, () -> List.of(tr("wp.delete"), tr("wp.delete.body")));

        boolean isPublic = sel.map(p -> p.kind() == WorldPlaces.Kind.PUBLIC).orElse(false);
        UiButton publish = button(cx, by + 16 + 4, half,
                tr(isPublic ? "wp.unpublish" : "wp.publish"),
                UiButton.Style.SECONDARY, () -> -10503937, () -> picked().ifPresent(p -> WorldMapClient.send(WorldMapPayloads.Waypoint.of(
                        p.kind() == WorldPlaces.Kind.PUBLIC ? WorldMapPayloads.Action.UNPUBLISH : WorldMapPayloads.Action.PUBLISH, p.id()))));
        // Reached only when mine is true, which requires a present selection, so get cannot fail
        // here.
        publish.active = mine && sel.get().kind() != WorldPlaces.Kind.TEAM;
        tip(publish, () -> List.of(tr(isPublic ? "wp.unpublish" : "wp.publish"),
                tr(isPublic ? "wp.unpublish.body" : "wp.publish.body")));

        UiButton send = button(cx + half + 4, by + 16 + 4, half, tr("wp.send"), UiButton.Style.PRIMARY, () -> -19687, () -> {
            mode = Mode.SEND;
            // Each send starts with no recipients and an empty name box.
            toTeams.clear(); toPeople.clear(); typedPeople.clear();
            who.setValue("");
            sendScroll.first = 0;
            screen.relayout();
        });
        send.active = sel.isPresent();
        tip(send, () -> List.of(tr("wp.send"), tr("wp.send.body")));
    }

    /** The owner may delete a place; a team place may also be deleted by the team's moderators. */
    private boolean canDelete(WorldMapPayloads.Place p) {
        if (mine(p)) return true;
        return p.kind() == WorldPlaces.Kind.TEAM
                && TeamClient.team(p.team()).map(t -> t.mine().moderates()).orElse(false);
    }

    private void delete() {
        // A press counts as the first press whenever no arming is live, including when the last
        // one lapsed after three seconds.
        if (System.currentTimeMillis() - deleteArmed >= 3000L) {
            deleteArmed = System.currentTimeMillis();
            screen.relayout();   // the button now asks for confirmation
            return;
        }

        // Disarming before sending means a third press starts a fresh confirmation instead of
        // deleting again.
        deleteArmed = 0L;
        picked().ifPresent(p -> WorldMapClient.send(WorldMapPayloads.Waypoint.of(WorldMapPayloads.Action.DELETE, p.id())));
        screen.relayout();
    }

    /** Disarms the delete button once the arming has lapses &mdash; see {@link #delete}. */
    @Override void tick() {
        // Without this relayout the button would keep reading "sure" until something else rebuilt
        // the panel.
        if (deleteArmed != 0L && System.currentTimeMillis() - deleteArmed >= 3000L) {
            deleteArmed = 0L;
            screen.relayout();
        }
    }

    // --- Draw and hit ---------------------------------------------------------------------------

    @Override void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        if (mode == Mode.SEND) {
            drawSend(g, mx, my);
            return;
        }

        int cx = x + 6, cw = w - 12;
        int cy = section(g, tr("wp.title"), cx, y + 5, cw, -19687) + 1;
        cy = chips(g, mx, my, cx, cy, cw);

        // Leaves room for both button rows, with an extra gap above them.
        int bottom = y + h - 6 - 32 - 8;
        MapPanel.Scroll sc = listScroll;
        scroll(sc, cx, cy + 2, cw, bottom - (cy + 2));

        List<MapPanel.RowPainter> rows = new ArrayList<>();

        List<WorldMapPayloads.Offer> offers = WorldMapClient.offers();
        if (!offers.isEmpty()) {
            // Pending offers come first, under their own heading, followed by the filtered places.
            rows.add(heading(tr("wp.offered", offers.size()), -19687));
            for (WorldMapPayloads.Offer o : offers) rows.add(offerRow(o));
            rows.add(heading(filterName(), -6253699));
        }

        List<WorldMapPayloads.Place> shown = filtered();
        for (WorldMapPayloads.Place p : shown) rows.add(placeRow(p));

        if (shown.isEmpty()) {
            rows.add((gg, rx, ry, rw, hovered) -> text(gg,
                    Ui.clip(font, tr(emptyKey()).getString(), rw - 4), rx + 4, ry + 2, -6253699));
        }

        list(g, mx, my, sc, rows);
    }

    private String emptyKey() {
        return filter == MINE ? "wp.none_mine" : filter == PUBLIC ? "wp.none_public" : "wp.none_team";
    }

    /** The places the list shows, nearest first. */
    private List<WorldMapPayloads.Place> filtered() {
        // A filter naming a team that is no longer known would show an empty list forever, so it
        // falls back to the player's own places.
        if (filter >= 0 && TeamClient.team(filter).isEmpty()) filter = MINE; // the team is no longer known

        UUID me = screen.me();
        List<WorldMapPayloads.Place> out = new ArrayList<>();

        for (WorldMapPayloads.Place p : WorldMapClient.places(screen.dimension())) {
            boolean keep = switch (filter) {
                case PUBLIC -> p.kind() == WorldPlaces.Kind.PUBLIC;
                // A team place owned by the player is listed under its team, not under the
                // player's own places.
                case MINE -> p.owner().equals(me) && p.kind() != WorldPlaces.Kind.TEAM;
                default -> p.kind() == WorldPlaces.Kind.TEAM && p.team() == filter;
            };
            if (keep) out.add(p);
        }

        // Places are ordered by distance from the screen, nearest first; ties keep the server's
        // order.
        out.sort(java.util.Comparator.comparingInt(screen::distanceTo));
        return out;
    }

    private Component filterName() {
        if (filter == MINE) return tr("wp.filter.mine");
        if (filter == PUBLIC) return tr("wp.filter.public");
        return Component.literal(TeamClient.team(filter).map(TeamPayloads.TeamView::name).orElse("?"));
    }

    /**
     * Draws the filter chips, wrapping onto new rows, and registers their hit areas. Returns the
     * y below the last row.
     */
    private int chips(GuiGraphicsExtractor g, int mx, int my, int cx, int cy, int cw) {
        List<Chip> all = new ArrayList<>();
        all.add(new Chip(MINE, tr("wp.filter.mine").getString(), -19687, -1));
        all.add(new Chip(PUBLIC, tr("wp.filter.public").getString(), -10503937, -1));
        for (TeamPayloads.TeamView t : TeamClient.view().teams())
            all.add(new Chip(t.id(), t.name(), 0xFF000000 | t.color(), t.color()));

        int cxx = cx, row = cy;
        for (Chip c : all) {
            String label = Ui.clip(font, c.label(), 70);
            int w = font.width(label) + 8 + (c.swatch() >= 0 ? 8 : 0);
            // A chip wraps to a new row only when it overflows and is not already first in its
            // row, so a chip wider than the panel still takes a row alone.
            if (cxx + w > cx + cw && cxx > cx) { cxx = cx; row += 13; }

            boolean on = filter == c.id(), over = over(mx, my, cxx, row, cxx + w, row + 11);
            Ui.plate(g, cxx, row, w, 11, on ? c.accent() : over ? -12962772 : -14014943, false);

            int tx = cxx + 4;
            if (c.swatch() >= 0) { swatch(g, tx, row + 2, 7, c.swatch()); tx += 8; }
            text(g, label, tx, row + 2, on ? -15856630 : over ? -923952 : -3293275);

            int id = c.id();
            // Copied to a local so each hit action captures its own chip's id.
            hit(cxx, row, cxx + w, row + 11, () -> { filter = id; listScroll.first = 0; });
            cxx += w + 3;
        }
        // Each chip row is 11 pixels high with 2 pixels of gap, so the list starts 13 below the
        // last row's top.
        return row + 13;
    }

    private MapPanel.RowPainter heading(Component label, int color) {
        return (g, rx, ry, rw, hovered) -> {
            Ui.eyebrow(g, font, label.getString().toUpperCase(java.util.Locale.ROOT),
                    rx + 2, ry + 3, color, rw - 4);
            Ui.rule(g, rx, ry + 12 - 1, rw, -12962772);
        };
    }

    private MapPanel.RowPainter placeRow(WorldMapPayloads.Place p) {
        return (g, rx, ry, rw, hovered) -> {
            int c = WorldMapScreen.placeColor(p);
            rowGround(g, rx, ry, rw, hovered, p.id() == screen.selected(), c);

            kindGlyph(g, p, rx + 5, ry + 2, c);

            String far = distance(screen.distanceTo(p));
            int fw = font.width(far);
            text(g, Ui.clip(font, p.name(), rw - 18 - fw - 6), rx + 15, ry + 2, -923952);
            text(g, far, rx + rw - fw - 3, ry + 2, -6253699);

            hit(rx, ry, rx + rw, ry + 12, () -> {
                screen.select(p.id());
                screen.centreOn(p.x() + 0.5, p.z() + 0.5);
            });

            if (hovered) screen.tip(screen.placeLines(p), c);
        };
    }

    private MapPanel.RowPainter offerRow(WorldMapPayloads.Offer o) {
        return (g, rx, ry, rw, hovered) -> {
            // Offer rows are hatched with an accent bar so they stand apart from the places below.
            g.fill(rx, ry, rx + rw, ry + 12, -14935787);
            Ui.hatch(g, rx, ry, rw, 12, 419410713, 4);
            g.fill(rx, ry, rx + 2, ry + 12, -19687);

            text(g, Ui.clip(font, o.name(), rw - 36), rx + 6, ry + 2, -923952);
            glyphButton(g, rx + rw - 26, ry, TICK, -6560950,
                    () -> WorldMapClient.send(WorldMapPayloads.Waypoint.of(WorldMapPayloads.Action.KEEP, o.id())));
            glyphButton(g, rx + rw - 13, ry, CROSS, -45747,
                    () -> WorldMapClient.send(WorldMapPayloads.Waypoint.of(WorldMapPayloads.Action.IGNORE, o.id())));

            if (hovered) {
                Component where = o.dimension().equals(screen.dimension())
                        ? tr("offer.at", o.x(), o.z())
                        // in another dimension: name it
                        : tr("offer.at_on", o.x(), o.z(), o.dimension().getPath().replace('_', ' '));

                screen.tip(List.of(Component.literal(o.name()), tr("offer.from", o.fromName()), where,
                        tr("offer.body")), -19687);
            }
        };
    }

    private static void kindGlyph(GuiGraphicsExtractor g, WorldMapPayloads.Place p, int gx, int gy, int color) {
        switch (p.kind()) {
            case PRIVATE -> {   // a tiny pin
                g.fill(gx, gy + 1, gx + 7, gy + 6, -15856630);
                g.fill(gx + 1, gy, gx + 6, gy + 7, -15856630);
                g.fill(gx + 1, gy + 1, gx + 6, gy + 6, color);
            }
            case PUBLIC -> {    // a flag on a pole
                g.fill(gx, gy, gx + 1, gy + 8, -4930866);
                g.fill(gx + 1, gy, gx + 7, gy + 5, -15856630);
                g.fill(gx + 1, gy + 1, gx + 6, gy + 4, color);
            }
            // The alpha bits are masked off before the team colour is passed as a swatch.
            case TEAM -> swatch(g, gx, gy, 7, color & 0x00FFFFFF);
        }
    }

    /** Formats a distance in blocks, switching to kilometres with one decimal from 1000 on. */
    private static String distance(int blocks) {
        if (blocks < 1000) return tr("wp.metres", blocks).getString();
        // For example 1234 blocks gives "1.2" with a dot in every locale, because the format uses
        // Locale.ROOT.
        return tr("wp.km", String.format(java.util.Locale.ROOT, "%.1f", blocks / 1000.0)).getString();
    }

    // --- The send face --------------------------------------------------------------------------

    private void drawSend(GuiGraphicsExtractor g, int mx, int my) {
        int cx = x + 6, cw = w - 12;
        Optional<WorldMapPayloads.Place> sel = picked();
        // The selection can vanish between frames; relayout sends build back to the list face.
        if (sel.isEmpty()) { screen.relayout(); return; }

        int lw = Ui.eyebrow(g, font, tr("send.title").getString().toUpperCase(java.util.Locale.ROOT),
                cx, y + 5, -19687);
        Ui.ticker(g, font, sel.get().name(), cx + lw + 4, y + 5, cw - lw - 4, -923952);
        Ui.rule(g, cx, y + 5 + 9, cw, -12962772);

        int top = y + 40, bottom = y + h - 6 - 16 - 4;
        MapPanel.Scroll sc = sendScroll;
        scroll(sc, cx, top, cw, bottom - top);

        List<MapPanel.RowPainter> rows = new ArrayList<>();

        List<TeamPayloads.TeamView> teams = TeamClient.view().teams();
        if (!teams.isEmpty()) {
            rows.add(heading(tr("send.teams"), -6253699));
            for (TeamPayloads.TeamView t : teams) rows.add(teamRow(t));
        }

        Map<String, Boolean> people = people();
        rows.add(heading(tr("send.people"), -6253699));
        for (Map.Entry<String, Boolean> p : people.entrySet()) rows.add(personRow(p.getKey(), p.getValue()));
        if (people.isEmpty()) {
            rows.add((gg, rx, ry, rw, hovered) -> text(gg,
                    Ui.clip(font, tr("send.nobody").getString(), rw - 4), rx + 4, ry + 2, -6253699));
        }

        list(g, mx, my, sc, rows);

        // The send button is enabled and labelled by the number of recipients.
        if (sendButton != null) {
            // The button is updated each frame, because ticking rows changes the count without a
            // relayout.
            int n = toTeams.size() + toPeople.size();
            sendButton.active = n > 0;
            sendButton.setMessage(n > 0 ? tr("send.go_n", n) : tr("send.go"));
        }
    }

    /**
     * Everyone who can be picked, with whether they are online: the members of the player's
     * teams, then names typed by hand.
     */
    private Map<String, Boolean> people() {
        // Insertion order is kept so rows appear as team rosters first, then typed names in the
        // order they were added.
        Map<String, Boolean> out = new java.util.LinkedHashMap<>();
        UUID me = screen.me();
        Set<UUID> seen = new java.util.HashSet<>();

        for (TeamPayloads.TeamView t : TeamClient.view().teams())
            for (TeamPayloads.MemberView m : t.members())
                if (!m.id().equals(me) && seen.add(m.id())) out.put(m.name(), m.online());

        for (String name : typedPeople) {
            // Compared ignoring case, so a typed name never adds a second row for a roster member
            // already listed under another spelling.
            if (out.keySet().stream().noneMatch(name::equalsIgnoreCase))
                out.put(name, online(name) != null);
        }

        return out;
    }

    private MapPanel.RowPainter teamRow(TeamPayloads.TeamView t) {
        boolean can = t.mine().sendsToTeam();   // guests may not send to the team
        return (g, rx, ry, rw, hovered) -> {
            // A team the player cannot send to shows no hover highlight.
            rowGround(g, rx, ry, rw, hovered && can, false, -19687);

            tickBox(g, rx + 3, ry + 1, toTeams.contains(t.id()), can);
            swatch(g, rx + 16, ry + 2, 7, t.color());

            text(g, Ui.clip(font, t.name(), rw - 30), rx + 27, ry + 2, can ? -923952 : -6253699);

            // The hit area is registered only for teams the player may send to, so guest rows
            // cannot be ticked.
            if (can) hit(rx, ry, rx + rw, ry + 12, () -> {
                // The set add and remove act as a toggle; the id is added only when it was not
                // already present.
                if (!toTeams.remove(t.id())) toTeams.add(t.id());
            });

            if (hovered) screen.tip(List.of(Component.literal(t.name()),
                    can ? tr("send.team.body") : tr("send.team.guest")), 0xFF000000 | t.color());
        };
    }

    private MapPanel.RowPainter personRow(String name, boolean online) {
        return (g, rx, ry, rw, hovered) -> {
            rowGround(g, rx, ry, rw, hovered, false, -19687);

            // Checked ignoring case, because a recipient may have been stored under a different
            // capitalisation than the row shows.
            boolean on = toPeople.stream().anyMatch(name::equalsIgnoreCase);
            tickBox(g, rx + 3, ry + 1, on, true);

            dot(g, rx + 17, ry + 3, online);
            text(g, Ui.clip(font, name, rw - 30), rx + 27, ry + 2, -923952);

            hit(rx, ry, rx + rw, ry + 12, () -> {
                // Toggles by name ignoring case: removing any spelling unticks the row, and only
                // when nothing was removed is the name added.
                if (!toPeople.removeIf(name::equalsIgnoreCase)) toPeople.add(name);
            });

            if (hovered) screen.tip(List.of(Component.literal(name),
                    tr(online ? "send.person.online" : "send.person.away")), -19687);
        };
    }

    private void sendNow() {
        Optional<WorldMapPayloads.Place> sel = picked();
        // Guards against a stale button press after the selection vanished or every recipient was
        // unticked.
        if (sel.isEmpty() || (toTeams.isEmpty() && toPeople.isEmpty())) return;

        // At most sixteen named people are sent, in the order they were ticked; teams are not
        // capped here.
        WorldMapClient.send(WorldMapPayloads.Waypoint.send(sel.get().id(),
                List.copyOf(toTeams), toPeople.stream().limit(16L).toList()));

        // Back to the list, keeping the selection.
        mode = Mode.LIST;
        screen.relayout();
    }

    private void addTyped() {
        String name = who.getValue().strip();
        if (name.isEmpty()) return;

        // Use the server's spelling of an online player's name.
        PlayerInfo pi = online(name);
        // Offline or unknown names are kept exactly as typed, after stripping surrounding
        // whitespace.
        String canon = pi != null ? pi.getProfile().name() : name;

        // Add a row only for a name not already listed, then tick it under the listed spelling.
        if (people().keySet().stream().noneMatch(canon::equalsIgnoreCase)) typedPeople.add(canon);
        // Any tick under another capitalisation is removed first, so one person never holds two
        // entries in the recipient set.
        toPeople.removeIf(canon::equalsIgnoreCase);
        // The tick takes the spelling shown in the list, so the row's case-insensitive check sees
        // it as ticked.
        toPeople.add(people().keySet().stream().filter(canon::equalsIgnoreCase).findFirst().orElse(canon));
        who.setValue("");
    }

    /**
     * Suggests the rest of the first online player name that starts with what has been typed.
     */
    private void suggest(String typed) {
        // A null suggestion clears any earlier one when nothing matches or the box is empty.
        String tail = null;
        if (!typed.isEmpty()) {
            String prefix = typed.toLowerCase(java.util.Locale.ROOT);
            for (String name : onlineNames()) {
                // The name must be strictly longer, so an exact match gives no suggestion instead
                // of an empty tail.
                if (name.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)
                        && name.length() > typed.length()) { tail = name.substring(typed.length()); break; }
            }
        }
        who.setSuggestion(tail);
    }

    private static List<String> onlineNames() {
        net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // The player is absent before joining; a null id then filters out nobody.
        UUID me = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getUUID() : null;
        if (conn == null) return List.of();
        return conn.getOnlinePlayers().stream()
                .filter(info -> !info.getProfile().id().equals(me))
                .map(info -> info.getProfile().name()).sorted().toList();
    }

    private static @Nullable PlayerInfo online(String name) {
        net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
        return conn == null ? null : conn.getPlayerInfoIgnoreCase(name);
    }

    // --- Keys and demo --------------------------------------------------------------------------

    /** In the name box, Tab completes the typed name and Enter adds it. */
    @Override boolean key(KeyEvent event) {
        if (mode != Mode.SEND || !who.isFocused()) return false;

        // Tab is consumed even with no match, so focus stays in the name box.
        if (event.isCycleFocus()) {
            String typed = who.getValue();
            for (String name : onlineNames()) {
                if (!typed.isEmpty() && name.toLowerCase(java.util.Locale.ROOT)
                        .startsWith(typed.toLowerCase(java.util.Locale.ROOT))) {
                    who.setValue(name);
                    break;
                }
            }
            return true;
        }

        if (event.isConfirmation()) { addTyped(); return true; }
        return false;
    }

    void demoSend(List<Integer> toTeams, List<String> toPeople) {
        mode = Mode.SEND;
        this.toTeams.clear(); this.toTeams.addAll(toTeams);
        this.toPeople.clear(); this.toPeople.addAll(toPeople);
        // List the given people as rows as well.
        this.typedPeople.clear(); this.typedPeople.addAll(toPeople);
    }

    static void demoFilter(int filter) { WaypointPanel.filter = filter; }

    /**
     * Switches the filter to the one that shows the given place, resetting the list's scroll when
     * the filter changes.
     */
    void showKindOf(WorldMapPayloads.Place p) {
        int wanted = switch (p.kind()) {
            case PRIVATE -> MINE;
            // The player's own public places are listed under their own places, matching how the
            // filter routes them.
            case PUBLIC -> mine(p) ? MINE : PUBLIC;
            case TEAM -> p.team();
        };

        // Leaves the scroll position untouched when the place is already under the current filter.
        if (wanted == filter) return;
        filter = wanted;
        listScroll.first = 0;
    }
}
