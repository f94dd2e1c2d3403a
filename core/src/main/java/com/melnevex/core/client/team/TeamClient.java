package com.melnevex.core.client.team;

import com.melnevex.core.team.TeamPayloads;
import com.melnevex.core.team.TeamPayloads.Act;
import com.melnevex.core.team.TeamPayloads.Action;
import com.melnevex.core.team.TeamPayloads.Notice;
import com.melnevex.core.team.TeamPayloads.TeamView;
import com.melnevex.core.team.TeamPayloads.View;
import com.melnevex.core.team.TeamRole;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

import static com.melnevex.core.team.TeamPayloads.NOBODY;

/**
 * Client side of the team service: it mirrors the server's payload flow
 * (View/Notice in, Action out) so every screen and HUD reads one consistent
 * snapshot, and it clears that snapshot when the connection drops.
 */
public final class TeamClient {

    /** How long a reply notice stays on screen before it fades away on its own. */
    public static final long NOTICE_MILLIS = 6_000L;

    /**
     * Starts as the empty snapshot so readers never see null before the first server push.
     */
    private static TeamPayloads.View view = TeamPayloads.View.EMPTY;
    /**
     * Wraps after Integer.MAX_VALUE snapshots; screens only compare it for inequality, so the wrap
     * is harmless.
     */
    private static int version;
    private static TeamPayloads.@Nullable Notice notice;
    private static long noticeAt;
    private static boolean shownForCapture;

    private TeamClient() {
    }

    public static void init(final IEventBus modBus) {
        modBus.addListener(TeamClient::registerPayloads);
        // Logging out clears the snapshot so a later connection never shows the previous server's
        // teams.
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void registerPayloads(final RegisterClientPayloadHandlersEvent event) {
        event.register(View.TYPE, (view, context) -> {
            // The capture flag is never reset in this class, so once set every later View push is
            // dropped for the rest of the run.
            if (shownForCapture) {
                // Once a capture view has been shown, server pushes no longer replace it.
                return;
            }
            TeamClient.view = view;
            version++;
        });
        event.register(Notice.TYPE, (notice, context) -> {
            // A fresh notice replaces any older one and restarts its fade timer.
            TeamClient.notice = notice;
            noticeAt = System.currentTimeMillis();
        });
    }

    public static TeamPayloads.View view() {
        return view;
    }

    /** Bumps on every snapshot so screens detect change without an equality scan. */
    public static int version() {
        return version;
    }

    /**
     * A linear scan; returns empty when no team has that id, including on the empty snapshot.
     */
    public static Optional<TeamView> team(final int id) {
        return view.teams().stream().filter(candidate -> candidate.id() == id).findFirst();
    }

    /** The live notice, or null once it has faded. */
    public static TeamPayloads.@Nullable Notice notice() {
        // A notice counts as live for NOTICE_MILLIS after noticeAt; a future noticeAt makes the
        // difference negative, so it stays live.
        return notice != null && System.currentTimeMillis() - noticeAt < NOTICE_MILLIS ? notice : null;
    }

    public static void clearNotice() {
        notice = null;
    }

    public static void act(final Action action, final int team, final UUID target, final String text, final int value) {
        ClientPacketDistributor.sendToServer(new Act(action, team, target, text, value));
    }

    public static void create(final String name, final int color) {
        // The team id -1 marks a team that does not exist yet; the colour rides in the value
        // field.
        act(Action.CREATE, -1, NOBODY, name, color);
    }

    public static void invite(final int team, final String player, final TeamRole role) {
        // The role travels as its ordinal, so reordering TeamRole constants changes what the
        // server reads.
        act(Action.INVITE, team, NOBODY, player, role.ordinal());
    }

    public static void accept(final int team) {
        act(Action.ACCEPT, team, NOBODY, "", 0);
    }

    public static void decline(final int team) {
        act(Action.DECLINE, team, NOBODY, "", 0);
    }

    public static void leave(final int team) {
        act(Action.LEAVE, team, NOBODY, "", 0);
    }

    public static void kick(final int team, final UUID player) {
        act(Action.KICK, team, player, "", 0);
    }

    public static void setRole(final int team, final UUID player, final TeamRole role) {
        act(Action.ROLE, team, player, "", role.ordinal());
    }

    public static void recolor(final int team, final int color) {
        act(Action.COLOR, team, NOBODY, "", color);
    }

    public static void rename(final int team, final String name) {
        act(Action.RENAME, team, NOBODY, name, 0);
    }

    public static void disband(final int team) {
        act(Action.DISBAND, team, NOBODY, "", 0);
    }

    public static void move(final int team, final int delta) {
        act(Action.MOVE, team, NOBODY, "", delta);
    }

    public static void hide(final int team, final boolean hidden) {
        // The flag is encoded as 1 or 0 in the shared value field.
        act(Action.HIDE, team, NOBODY, "", hidden ? 1 : 0);
    }

    /**
     * Replaces the snapshot for a capture screen and freezes it there:
     * later view pushes from the server are ignored and a disconnect no
     * longer clears it.
     */
    public static void showForCapture(final TeamPayloads.View shown, final @Nullable Component answer) {
        shownForCapture = true;
        view = shown;
        version++;
        // The answer becomes a notice stamped an hour ahead, so it does not fade on its own.
        if (answer != null) {
            notice = new Notice(true, answer);
            // Stamped an hour ahead: the age check stays negative for that hour plus
            // NOTICE_MILLIS, so it does not fade.
            noticeAt = System.currentTimeMillis() + 60 * 60_000L;
        }
    }

    private static void clear() {
        if (shownForCapture) {
            // A capture view survives the disconnect.
            return;
        }
        view = TeamPayloads.View.EMPTY;
        // Bumped even when clearing so open screens redraw against the empty snapshot.
        version++;
        notice = null;
    }
}
