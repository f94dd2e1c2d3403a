/*
 * Drives a tabbed teams panel as a small mode machine: a team list with pending invitations, one
 * team's page with its roster and role-gated action buttons, a name form for creating or renaming
 * a team, and a colour picker. build() lays out the buttons and fields for the current mode, and
 * drawBody() paints rows and swatches whose clicks change the selected team, member and mode.
 * Every mode change goes through go(), which also cancels any pending two-step confirmation and
 * asks the screen to relayout. Team state always comes fresh from TeamClient by id. Each change is
 * sent through TeamClient calls rather than applied here.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.team.TeamClient;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.team.TeamColors;
import com.melnevex.core.team.TeamPayloads;
import com.melnevex.core.team.TeamRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The drawer's teams tab: the list of the local player's teams plus any open
 * invitations, a team page with the member roster and the role-gated actions,
 * and small forms for creating, renaming and recolouring a team. Actions are
 * sent to the server through TeamClient.
 */
final class TeamsPanel extends MapPanel {
    /**
     * Window for a two-step confirmation: the second click must come within 3000 ms of the first,
     * or the arm lapses in tick().
     */
    private static final long ARM_MILLIS = 3000;

    /**
     * LIST and CREATE need no open team; TEAM, RENAME and COLOR depend on the team id in the team
     * field and fall back to LIST once it no longer resolves.
     */
    private enum Mode { LIST, TEAM, CREATE, RENAME, COLOR }

    private Mode mode = Mode.LIST;
    /**
     * Id of the team whose page is open; -1 until a team row has been clicked.
     */
    private int team = -1;
    @Nullable
    private UUID member;
    private final EditBox nameBox;
    private final EditBox inviteBox;
    private TeamRole inviteRole = TeamRole.MEMBER;
    /**
     * Colour for a team being created, set from TeamColors.fresh when the create form opens and
     * changed by the CREATE swatches.
     */
    private int newColor = -1;
    /**
     * Time in millis when a confirmation was armed; 0 means nothing is armed, which makes armed()
     * false because the elapsed time is then far above ARM_MILLIS.
     */
    private long armed;
    /**
     * Key of the armed action ("lead", "leave" or "disband"); it is not reset when disarming,
     * since armed == 0 alone disables it.
     */
    private String armedFor = "";
    private final Scroll listScroll = new Scroll();
    private final Scroll memberScroll = new Scroll();

    TeamsPanel(WorldMapScreen screen) {
        super(screen);
        nameBox = new EditBox(font, 0, 0, 10, 10, tr("teams.name"));
        nameBox.setMaxLength(24);
        nameBox.setHint(tr("teams.name.hint"));
        inviteBox = new EditBox(font, 0, 0, 10, 10, tr("teams.invite"));
        inviteBox.setMaxLength(16);
        inviteBox.setHint(tr("teams.invite.hint"));
        // Each edit recomputes the ghosted completion shown after the typed text.
        inviteBox.setResponder(this::suggest);
    }

    /**
     * Looks the team up again on each call, so a team that was left, disbanded or removed reads as
     * empty instead of stale data.
     */
    private Optional<TeamPayloads.TeamView> open() {
        return TeamClient.team(team);
    }

    private void go(Mode next) {
        mode = next;
        // Leaving a mode drops any half-confirmed action, so a later click on a button in the new
        // mode can't complete it.
        armed = 0;
        screen.relayout();
    }

    /** Two-step confirmation: true while the given action was armed less than
     *  ARM_MILLIS ago. */
    private boolean armed(String what) {
        return armedFor.equals(what) && System.currentTimeMillis() - armed < ARM_MILLIS;
    }

    /**
     * First click arms the action and returns false; the relayout makes its button relabel to
     * "teams.sure". A second click on the same action within the window disarms and returns true.
     * A click on a different action re-arms for that one instead.
     */
    private boolean confirm(String what) {
        if (armed(what)) {
            armed = 0;
            return true;
        }
        armed = System.currentTimeMillis();
        armedFor = what;
        screen.relayout();
        return false;
    }

    @Override
    void tick() {
        // Expiry is checked here rather than only on click so the "sure" label reverts to its
        // normal text on its own.
        if (armed != 0 && System.currentTimeMillis() - armed >= ARM_MILLIS) {
            armed = 0;
            screen.relayout();
        }
    }

    @Override
    void build() {
        // RENAME and COLOR fall back too, since they act on the open team; without this, the TEAM
        // branch's orElseThrow would fail after the team disappears.
        if (mode != Mode.LIST && mode != Mode.CREATE && open().isEmpty()) mode = Mode.LIST;
        // Inner column with a 6 px margin each side, split into two buttons with a 4 px gap; for w
        // = 200: cw = 188, half = 92.
        int cx = x + 6, cw = w - 12, half = (cw - 4) / 2;
        // Top of a 16 px button row that ends 6 px above the panel's bottom edge.
        int bottom = y + h - 6 - 16;
        switch (mode) {
            case LIST -> {
                tip(button(x + w - 6 - 44, y + 3, 44, tr("teams.new"), UiButton.Style.GHOST, () -> 0xffffb319,
                        () -> {
                            nameBox.setValue("");
                            // Picks a colour for the new team based on the colours of all teams
                            // already held.
                            newColor = TeamColors.fresh(TeamClient.view().teams().stream()
                                    .map(TeamPayloads.TeamView::color).toList());
                            go(Mode.CREATE);
                        }),
                        () -> List.of(tr("teams.new"), tr("teams.new.body")));
            }
            case TEAM -> buildTeam(open().orElseThrow(), cx, cw, half);
            case CREATE, RENAME -> {
                field(nameBox, cx, y + 20, cw);
                // Puts keyboard focus on the name box for both the create and rename forms.
                screen.focus(nameBox);
                boolean create = mode == Mode.CREATE;
                button(cx, bottom, half, tr(create ? "teams.create" : "teams.save"),
                        UiButton.Style.PRIMARY, () -> 0xffffb319, () -> {
                            String name = nameBox.getValue().strip();
                            // A blank or whitespace-only name is ignored and the form stays open.
                            if (name.isEmpty()) return;
                            if (create) TeamClient.create(name, newColor);
                            else TeamClient.rename(team, name);
                            // Create returns to the list and rename to the team page, matching
                            // where each form was opened from.
                            go(create ? Mode.LIST : Mode.TEAM);
                        });
                button(cx + half + 4, bottom, half, tr("back"), UiButton.Style.SECONDARY, () -> 0xffffb319,
                        () -> go(create ? Mode.LIST : Mode.TEAM));
            }
            // The colour swatches are painted in drawBody; only the back button is a widget.
            case COLOR -> button(cx, bottom, cw, tr("back"), UiButton.Style.SECONDARY, () -> 0xffffb319,
                    () -> go(Mode.TEAM));
        }
    }

    /**
     * Lays out the team page's widgets from the bottom up, starting at actionsTop, which uses the
     * same row counts as this method; when the two disagree the roster overlaps the buttons. With
     * a member picked it offers actions on them, otherwise actions on the team, and returns early
     * so only one set is built.
     */
    private void buildTeam(TeamPayloads.TeamView view, int cx, int cw, int half) {
        TeamRole mine = view.mine();
        Optional<TeamPayloads.MemberView> them = view.members().stream()
                .filter(m -> m.id().equals(member)).findFirst();
        if (them.isEmpty()) member = null;
        int actionsTop = actionsTop(view);
        // Invite controls appear only for roles allowed to invite at least MEMBER; they sit in a
        // 40 px block (field plus one button row) just above the action rows.
        if (mine.invites(TeamRole.MEMBER)) {
            int iy = actionsTop - 40;
            field(inviteBox, cx, iy, cw);
            // Resets a remembered invite role the current role may no longer grant, so the first
            // cycle starts from MEMBER.
            if (!mine.invites(inviteRole)) inviteRole = TeamRole.MEMBER;
            tip(button(cx, iy + 20, half, tr("teams.as", Component.translatable(inviteRole.translationKey())),
                            UiButton.Style.SECONDARY, () -> 0xffffb319, () -> {
                                inviteRole = nextInviteRole(mine);
                                screen.relayout();
                            }),
                    () -> List.of(tr("teams.as.title"), tr("teams.role." + inviteRole.getSerializedName())));
            tip(button(cx + half + 4, iy + 20, half, tr("teams.invite"), UiButton.Style.PRIMARY, () -> 0xffffb319, () -> {
                        String name = inviteBox.getValue().strip();
                        if (name.isEmpty()) return;
                        TeamClient.invite(view.id(), name, inviteRole);
                        inviteBox.setValue("");
                    }),
                    () -> List.of(tr("teams.invite"), tr("teams.invite.body")));
        }
        int row1 = actionsTop;
        int row2 = actionsTop + 16 + 4;
        if (them.isPresent()) {
            TeamPayloads.MemberView target = them.get();
            if (mine.leads()) {
                // Promotion moves one step: GUEST becomes MEMBER and MEMBER becomes INVITER; for
                // other roles the button is built but disabled.
                UiButton up = button(cx, row1, half, tr("teams.promote"), UiButton.Style.SECONDARY, () -> 0xff9be34a,
                        () -> TeamClient.setRole(view.id(), target.id(),
                                target.role() == TeamRole.GUEST ? TeamRole.MEMBER : TeamRole.INVITER));
                up.active = target.role() == TeamRole.GUEST || target.role() == TeamRole.MEMBER;
                tip(up, () -> List.of(tr("teams.promote"), tr("teams.promote.body")));
                // Demotion mirrors it: INVITER becomes MEMBER and MEMBER becomes GUEST, enabled
                // only for those two roles.
                UiButton down = button(cx + half + 4, row1, half, tr("teams.demote"), UiButton.Style.SECONDARY, () -> 0xffff6b2c,
                        () -> TeamClient.setRole(view.id(), target.id(),
                                target.role() == TeamRole.INVITER ? TeamRole.MEMBER : TeamRole.GUEST));
                down.active = target.role() == TeamRole.INVITER || target.role() == TeamRole.MEMBER;
                tip(down, () -> List.of(tr("teams.demote"), tr("teams.demote.body")));
                // Handing over the lead needs the two-click confirmation; the label shows
                // "teams.sure" while armed.
                tip(button(cx, row2, half, tr(armed("lead") ? "teams.sure" : "teams.lead"),
                                UiButton.Style.SECONDARY, () -> 0xffffb319, () -> {
                                    if (confirm("lead")) TeamClient.setRole(view.id(), target.id(), TeamRole.LEADER);
                                }),
                        () -> List.of(tr("teams.lead"), tr("teams.lead.body", target.name())));
            }
            if (mine.removes(target.role())) {
                // For a leader, Remove shares row 2 with the lead button; for anyone else it takes
                // the full width of row 1.
                int rx = mine.leads() ? cx + half + 4 : cx;
                int ry = mine.leads() ? row2 : row1;
                tip(button(rx, ry, mine.leads() ? half : cw, tr("teams.remove"),
                                UiButton.Style.SECONDARY, () -> 0xffff4d4d, () -> {
                                    TeamClient.kick(view.id(), target.id());
                                    member = null;
                                    screen.relayout();
                                }),
                        () -> List.of(tr("teams.remove"), tr("teams.remove.body", target.name())));
            }
            return;
        }
        if (mine.leads()) {
            button(cx, row1, half, tr("teams.rename"), UiButton.Style.SECONDARY, () -> 0xffffb319, () -> {
                nameBox.setValue(view.name());
                go(Mode.RENAME);
            });
            button(cx + half + 4, row1, half, tr("teams.color"), UiButton.Style.SECONDARY,
                    () -> 0xff000000 | view.color(), () -> go(Mode.COLOR));
            tip(button(cx, row2, half, tr(armed("leave") ? "teams.sure" : "teams.leave"),
                            UiButton.Style.SECONDARY, () -> 0xffffb319, () -> {
                                if (confirm("leave")) TeamClient.leave(view.id());
                            }),
                    () -> List.of(tr("teams.leave"), tr(view.members().size() > 1
                            ? "teams.leave.leader" : "teams.leave.last")));
            tip(button(cx + half + 4, row2, half, tr(armed("disband") ? "teams.sure" : "teams.disband"),
                            UiButton.Style.SECONDARY, () -> 0xffff4d4d, () -> {
                                if (confirm("disband")) TeamClient.disband(view.id());
                            }),
                    () -> List.of(tr("teams.disband"), tr("teams.disband.body")));
            return;
        }
        // Non-leaders without a picked member get a single full-width Leave button, which needs
        // two clicks.
        tip(button(cx, row1, cw, tr(armed("leave") ? "teams.sure" : "teams.leave"),
                        UiButton.Style.SECONDARY, () -> 0xffffb319, () -> {
                            if (confirm("leave")) TeamClient.leave(view.id());
                        }),
                () -> List.of(tr("teams.leave"), tr("teams.leave.body")));
    }

    /**
     * Returns the y of the first action row so it and buildTeam agree. Each row is 16 px plus a 4
     * px gap; for two rows the result is y + h - 42, so row 2 starts at y + h - 22 and ends at y +
     * h - 6. With zero rows it is y + h - 2, which leaves only the invite block above it.
     */
    private int actionsTop(TeamPayloads.TeamView view) {
        boolean picked = member != null
                && view.members().stream().anyMatch(m -> m.id().equals(member));
        int rows;
        if (picked) {
            TeamRole target = view.members().stream().filter(m -> m.id().equals(member))
                    .findFirst().orElseThrow().role();
            // A leader always has two rows with a member picked (lead transfer sits on row 2);
            // others get one row only if they may remove that member.
            rows = view.mine().leads() ? 2 : (view.mine().removes(target) ? 1 : 0);
        } else {
            // Without a pick, a leader has rename/colour plus leave/disband, and anyone else has
            // just Leave.
            rows = view.mine().leads() ? 2 : 1;
        }
        return y + h - 6 - rows * 20 + 4;
    }

    /**
     * Cycles MEMBER, GUEST, INVITER in order from the current invite role, skipping roles the
     * caller may not grant. From GUEST, for instance, INVITER is tried first and MEMBER next. A
     * current role outside this list starts the search as if it were MEMBER.
     */
    private TeamRole nextInviteRole(TeamRole mine) {
        TeamRole[] order = { TeamRole.MEMBER, TeamRole.GUEST, TeamRole.INVITER };
        int at = 0;
        for (int i = 0; i < order.length; i++) if (order[i] == inviteRole) at = i;
        for (int step = 1; step <= order.length; step++) {
            TeamRole next = order[(at + step) % order.length];
            if (mine.invites(next)) return next;
        }
        // Reached only when no listed role is grantable.
        return TeamRole.MEMBER;
    }

    @Override
    void drawBody(GuiGraphicsExtractor g, int mx, int my) {
        int cx = x + 6, cw = w - 12;
        switch (mode) {
            case LIST -> drawList(g, mx, my, cx, cw);
            // A team that vanished between layout and drawing sends the panel back to the list.
            case TEAM -> open().ifPresentOrElse(
                    view -> drawTeam(g, mx, my, view, cx, cw), () -> go(Mode.LIST));
            case CREATE -> {
                section(g, tr("teams.new"), cx, y + 5, cw - 48, 0xffffb319);
                int sy = section(g, tr("teams.color"), cx, y + 44, cw, 0xffa0937d);
                // Picking a swatch while creating only stores the colour; it is sent with the
                // create call.
                swatches(g, cx, sy + 2, cw, newColor, rgb -> newColor = rgb);
            }
            case RENAME -> section(g, tr("teams.rename"), cx, y + 5, cw, 0xffffb319);
            case COLOR -> open().ifPresent(view -> {
                section(g, tr("teams.color"), cx, y + 5, cw, 0xff000000 | view.color());
                // Recolouring is sent immediately on click and returns to the team page, with no
                // confirm step.
                swatches(g, cx, y + 20, cw, view.color(), rgb -> {
                    TeamClient.recolor(view.id(), rgb);
                    go(Mode.TEAM);
                });
            });
        }
    }

    private void drawList(GuiGraphicsExtractor g, int mx, int my, int cx, int cw) {
        int cy = section(g, tr("teams.title"), cx, y + 5, cw - 48, 0xffffb319);
        // The list fills the space from just below the title to the panel's bottom margin.
        scroll(listScroll, cx, cy + 4, cw, y + h - 6 - cy - 4);
        List<RowPainter> rows = new ArrayList<>();
        TeamPayloads.View view = TeamClient.view();
        // Headings appear only when invitations exist; otherwise the teams list stands alone
        // without a "yours" heading.
        if (!view.invites().isEmpty()) {
            rows.add(heading(tr("teams.invites", view.invites().size()), 0xffffb319));
            for (TeamPayloads.InviteView invite : view.invites()) rows.add(inviteRow(invite));
            rows.add(heading(tr("teams.yours"), 0xffa0937d));
        }
        for (int i = 0; i < view.teams().size(); i++) {
            rows.add(teamRow(view.teams().get(i), i, view.teams().size()));
        }
        // An empty team list gets one placeholder row with an explanatory tooltip.
        if (view.teams().isEmpty()) {
            rows.add((gg, rx, ry, rw, hovered) -> {
                text(gg, Ui.clip(font, tr("teams.none").getString(), rw - 4), rx + 4, ry + 2, 0xffa0937d);
                if (hovered) screen.tip(List.of(tr("teams.none"), tr("teams.none.body")), 0xffffb319);
            });
        }
        list(g, mx, my, listScroll, rows);
    }

    private RowPainter heading(Component label, int color) {
        return (g, rx, ry, rw, hovered) -> {
            // Upper-cases with Locale.ROOT so the result doesn't depend on the player's locale
            // rules.
            Ui.eyebrow(g, font, label.getString().toUpperCase(Locale.ROOT), rx + 2, ry + 3, color, rw - 4);
            // Draws a divider on the last pixel line of the 12 px row.
            Ui.rule(g, rx, ry + 12 - 1, rw, 0xff3a342c);
        };
    }

    private RowPainter inviteRow(TeamPayloads.InviteView invite) {
        return (g, rx, ry, rw, hovered) -> {
            g.fill(rx, ry, rx + rw, ry + 12, 0xff1c1915);
            Ui.hatch(g, rx, ry, rw, 12, 0x18ffb319, 4);
            g.fill(rx, ry, rx + 2, ry + 12, 0xffffb319);
            swatch(g, rx + 5, ry + 2, 7, invite.color());
            text(g, Ui.clip(font, invite.teamName(), rw - 44), rx + 16, ry + 2, 0xfff1e6d0);
            // Accept and decline are 13 px apart at the row's right end; the name is clipped to
            // leave room for them.
            glyphButton(g, rx + rw - 26, ry, TICK, 0xff9be34a, () -> TeamClient.accept(invite.team()));
            glyphButton(g, rx + rw - 13, ry, CROSS, 0xffff4d4d, () -> TeamClient.decline(invite.team()));
            if (hovered) {
                screen.tip(List.of(
                                Component.literal(invite.teamName()),
                                tr("teams.invited_by", invite.fromName(),
                                        Component.translatable(invite.role().translationKey())),
                                tr("teams.expires", Math.max(1, invite.secondsLeft() / 60))),
                        0xff000000 | invite.color());
            }
        };
    }

    private RowPainter teamRow(TeamPayloads.TeamView view, int index, int count) {
        return (g, rx, ry, rw, hovered) -> {
            rowGround(g, rx, ry, rw, hovered, false, 0xff000000 | view.color());
            // Clicking a team opens its page with no member picked and the roster scrolled to the
            // top.
            hit(rx, ry, rx + rw, ry + 12, () -> {
                team = view.id();
                member = null;
                memberScroll.first = 0;
                go(Mode.TEAM);
            });
            swatch(g, rx + 4, ry + 2, 7, view.color());
            // Reserves 13 px on the right for the eye switch, plus 22 px for the up and down
            // arrows while the row is hovered.
            int controls = 13 + (hovered ? 22 : 0);
            String role = Component.translatable(view.mine().translationKey()).getString();
            int roleW = font.width(role);
            // Room left for the name after the 16 px lead-in, the controls, the role label and a 6
            // px margin.
            int nameRoom = rw - 16 - controls - roleW - 6;
            text(g, Ui.clip(font, view.name(), nameRoom), rx + 15, ry + 2,
                    view.hidden() ? 0xffa0937d : 0xfff1e6d0);
            text(g, role, rx + rw - controls - roleW - 2, ry + 2, 0xffa0937d);
            if (hovered) {
                // moves this team up or down in the list
                if (index > 0) glyphButton(g, rx + rw - 35, ry, UP, 0xffcdbfa5, () -> TeamClient.move(view.id(), -1));
                if (index < count - 1) glyphButton(g, rx + rw - 24, ry, DOWN, 0xffcdbfa5, () -> TeamClient.move(view.id(), 1));
            }
            // The eye switch toggles whether the team is hidden; hidden names are drawn in the
            // dimmer colour.
            eyeSwitch(g, rx + rw - 12, ry + 2, !view.hidden(), view.id(),
                    () -> TeamClient.hide(view.id(), !view.hidden()));
            if (hovered) {
                // Counts members flagged online for the tooltip's summary line.
                long online = view.members().stream().filter(TeamPayloads.MemberView::online).count();
                screen.tip(List.of(
                                Component.literal(view.name()),
                                tr("teams.row", Component.translatable(view.mine().translationKey()),
                                        view.members().size(), online),
                                tr(view.hidden() ? "teams.hidden" : "teams.shown"),
                                tr("teams.order")),
                        0xff000000 | view.color());
            }
        };
    }

    private void drawTeam(GuiGraphicsExtractor g, int mx, int my, TeamPayloads.TeamView view, int cx, int cw) {
        glyphButton(g, cx - 2, y + 3, BACK, 0xffcdbfa5, () -> go(Mode.LIST));
        swatch(g, cx + 12, y + 5, 7, view.color());
        Ui.ticker(g, font, view.name(), cx + 23, y + 5, cw - 23 - 18, 0xfff1e6d0);
        eyeSwitch(g, cx + cw - 12, y + 5, !view.hidden(), view.id(),
                () -> TeamClient.hide(view.id(), !view.hidden()));
        long online = view.members().stream().filter(TeamPayloads.MemberView::online).count();
        Ui.ticker(g, font,
                tr("teams.row", Component.translatable(view.mine().translationKey()),
                        view.members().size(), online).getString(),
                cx, y + 18, cw, 0xffcdbfa5);
        int top = section(g, tr("teams.members"), cx, y + 30, cw, 0xffa0937d);
        // The roster ends 4 px above the action rows, and a further 40 px higher when the invite
        // block is shown.
        int bottom = actionsTop(view) - 4 - (view.mine().invites(TeamRole.MEMBER) ? 40 : 0);
        scroll(memberScroll, cx, top, cw, bottom - top);
        List<RowPainter> rows = new ArrayList<>();
        UUID me = screen.me();
        // Flags the local player's own row so it can't be picked or hovered.
        for (TeamPayloads.MemberView m : view.members()) rows.add(memberRow(view, m, m.id().equals(me)));
        list(g, mx, my, memberScroll, rows);
        if (view.mine().invites(TeamRole.MEMBER)) {
            Ui.rule(g, cx, bottom + 1, cw, 0xff3a342c);
        }
    }

    private RowPainter memberRow(TeamPayloads.TeamView view, TeamPayloads.MemberView m, boolean you) {
        return (g, rx, ry, rw, hovered) -> {
            boolean picked = m.id().equals(member);
            // Hover highlight is suppressed on your own row, matching that it takes no clicks.
            rowGround(g, rx, ry, rw, hovered && !you, picked, 0xff000000 | view.color());
            dot(g, rx + 4, ry + 3, m.online());
            String role = Component.translatable(m.role().translationKey()).getString();
            int roleW = font.width(role);
            text(g, Ui.clip(font, m.name(), rw - 18 - roleW - 6), rx + 14, ry + 2,
                    you ? 0xffffe0a0 : 0xfff1e6d0);
            text(g, role, rx + rw - roleW - 3, ry + 2,
                    m.role() == TeamRole.LEADER ? 0xffffb319 : 0xffa0937d);
            // Clicking a picked member unpicks them. Picking or unpicking also drops any armed
            // confirmation, so a half-confirmed lead transfer can't carry over to another member.
            if (!you) hit(rx, ry, rx + rw, ry + 12, () -> {
                member = picked ? null : m.id();
                armed = 0;
                screen.relayout();
            });
            if (hovered) {
                screen.tip(List.of(
                                Component.literal(m.name()),
                                Component.translatable(m.role().translationKey()),
                                tr(m.online() ? "send.person.online" : "send.person.away"),
                                tr("teams.role." + m.role().getSerializedName())),
                        0xff000000 | view.color());
            }
        };
    }

    /** Palette grid that wraps to whatever width the panel has. */
    private void swatches(GuiGraphicsExtractor g, int sx, int sy, int sw, int chosen, IntConsumer pick) {
        // Fits as many 14 px swatches with 3 px gaps as the width allows, at least one: sw = 188
        // gives (188 + 3) / 17 = 11 per row.
        int size = 14, gap = 3;
        int perRow = Math.max(1, (sw + gap) / (size + gap));
        List<TeamColors.Named> palette = TeamColors.PALETTE;
        for (int i = 0; i < palette.size(); i++) {
            int px = sx + (i % perRow) * (size + gap);
            int py = sy + (i / perRow) * (size + gap);
            TeamColors.Named color = palette.get(i);
            // Compares only the low 24 bits, so a chosen value carrying alpha still matches its
            // palette entry, and -1 matches none.
            if (color.rgb() == (chosen & 0xffffff)) {
                Ui.plate(g, px - 2, py - 2, size + 4, size + 4, 0xffffb319, false);
            }
            swatch(g, px, py, size, color.rgb());
            hit(px, py, px + size, py + size, () -> pick.accept(color.rgb()));
            if (over(mouseX, mouseY, px, py, px + size, py + size)) {
                screen.tip(List.of(tr("teams.color_named", color.name())), 0xff000000 | color.rgb());
            }
        }
    }

    /** Completion from the online players the client knows about: the
     *  remainder of the first match is offered as a ghosted suggestion. */
    private void suggest(String typed) {
        // Null clears the ghost text when nothing is typed or no name extends the input.
        String rest = null;
        if (!typed.isEmpty()) {
            for (String name : onlineNames()) {
                // Takes the first case-insensitive prefix match in sorted order, and only when it
                // is strictly longer, so an exact match offers no suggestion.
                if (name.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))
                        && name.length() > typed.length()) {
                    rest = name.substring(typed.length());
                    break;
                }
            }
        }
        inviteBox.setSuggestion(rest);
    }

    private static List<String> onlineNames() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no local player, me is null and no name is filtered out.
        UUID me = Minecraft.getInstance().player != null
                ? Minecraft.getInstance().player.getUUID() : null;
        if (connection == null) return List.of();
        // Lists every other player on the connection's online list, sorted in natural String
        // order.
        return connection.getOnlinePlayers().stream()
                .filter(p -> !p.getProfile().id().equals(me))
                .map(p -> p.getProfile().name())
                .sorted()
                .toList();
    }

    @Override
    boolean key(KeyEvent event) {
        if (inviteBox.isFocused() && mode == Mode.TEAM) {
            // Tab replaces the text with the first sorted name matching the prefix, exact matches
            // included; it is consumed even when nothing matches.
            if (event.isCycleFocus()) {
                // tab completes to the first matching online name
                String typed = inviteBox.getValue();
                for (String name : onlineNames()) {
                    if (!typed.isEmpty() && name.toLowerCase(Locale.ROOT).startsWith(
                            typed.toLowerCase(Locale.ROOT))) {
                        inviteBox.setValue(name);
                        break;
                    }
                }
                return true;
            }
            if (event.isConfirmation()) {
                String name = inviteBox.getValue().strip();
                // Enter invites with the current invite role and clears the box; an empty entry
                // just clears it.
                if (!name.isEmpty()) TeamClient.invite(team, name, inviteRole);
                inviteBox.setValue("");
                return true;
            }
        }
        // Enter in the name form behaves like the create or save button: a blank name is consumed
        // without sending anything.
        if (nameBox.isFocused() && (mode == Mode.CREATE || mode == Mode.RENAME) && event.isConfirmation()) {
            String name = nameBox.getValue().strip();
            if (name.isEmpty()) return true;
            if (mode == Mode.CREATE) TeamClient.create(name, newColor);
            else TeamClient.rename(team, name);
            go(mode == Mode.CREATE ? Mode.LIST : Mode.TEAM);
            return true;
        }
        return false;
    }

    /**
     * Sets the team page state directly, not through go(), so no relayout happens and any armed
     * confirmation is kept.
     */
    void demoTeam(int id, @Nullable UUID picked, String inviting) {
        mode = Mode.TEAM;
        team = id;
        member = picked;
        inviteBox.setValue(inviting);
    }

    /**
     * Opens the create form directly with the given name and colour, likewise without go().
     */
    void demoCreate(String name, int color) {
        mode = Mode.CREATE;
        nameBox.setValue(name);
        newColor = color;
    }
}
