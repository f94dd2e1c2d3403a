package com.melnevex.core.team;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The wire format of the team list: the records and payloads exchanged
 *  between client and server, each with its own STREAM_CODEC. */
public final class TeamPayloads {

    /** The all-zero UUID, used where no player is meant. */
    public static final UUID NOBODY = new UUID(0L, 0L);
    /**
     * Also the decode cap on invites in View, so a larger list fails to encode.
     */
    public static final int MAX_INVITES_SHOWN = 64;

    private TeamPayloads() { }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /** One member row. {@code online} is presence, not standing. */
    public record MemberView(UUID id, String name, TeamRole role, boolean online) {

        /**
         * Names are capped at 64 UTF-8 characters on the wire; a longer name fails to encode
         * rather than being truncated.
         */
        static final StreamCodec<ByteBuf, MemberView> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, MemberView::id,
                ByteBufCodecs.stringUtf8(64), MemberView::name,
                TeamRole.STREAM_CODEC, MemberView::role,
                ByteBufCodecs.BOOL, MemberView::online,
                MemberView::new);
    }

    /** One team as one player sees it — {@code mine} is the viewer's own
     *  role in it. */
    public record TeamView(int id, String name, int color, TeamRole mine,
                           boolean hidden, List<MemberView> members) {

        /**
         * Field order here is the wire order, and both sides must agree on it. The id is a
         * VAR_INT, so small ids take one byte; the color is always four bytes.
         */
        static final StreamCodec<ByteBuf, TeamView> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TeamView::id,
                ByteBufCodecs.stringUtf8(96), TeamView::name,
                ByteBufCodecs.INT, TeamView::color,
                TeamRole.STREAM_CODEC, TeamView::mine,
                ByteBufCodecs.BOOL, TeamView::hidden,
                MemberView.STREAM_CODEC.apply(ByteBufCodecs.list(50)), TeamView::members,
                TeamView::new);
    }

    /** An invitation addressed to the viewer, expiring {@code secondsLeft}
     *  from now. */
    public record InviteView(int team, String teamName, int color,
                             String fromName, TeamRole role, int secondsLeft) {

        /**
         * secondsLeft is a VAR_INT; a negative value takes five bytes but still decodes as the
         * same number.
         */
        static final StreamCodec<ByteBuf, InviteView> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InviteView::team,
                ByteBufCodecs.stringUtf8(96), InviteView::teamName,
                ByteBufCodecs.INT, InviteView::color,
                ByteBufCodecs.stringUtf8(64), InviteView::fromName,
                TeamRole.STREAM_CODEC, InviteView::role,
                ByteBufCodecs.VAR_INT, InviteView::secondsLeft,
                InviteView::new);
    }

    /** The whole list of one player, server to client. */
    public record View(List<TeamView> teams, List<InviteView> invites) implements CustomPacketPayload {

        /**
         * One shared instance for a player with no teams and no invites; both lists are immutable.
         */
        public static final View EMPTY = new View(List.of(), List.of());

        public static final Type<View> TYPE = new Type<>(id("teams_view"));

        /**
         * The teams list holds up to 64 entries, each with up to 50 members, and invites are
         * capped at MAX_INVITES_SHOWN; a longer list fails to encode instead of being cut.
         */
        public static final StreamCodec<ByteBuf, View> STREAM_CODEC = StreamCodec.composite(
                TeamView.STREAM_CODEC.apply(ByteBufCodecs.list(64)), View::teams,
                InviteView.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_INVITES_SHOWN)), View::invites,
                View::new);

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    /** Everything a player can ask of the server. */
    public enum Action {
        CREATE, INVITE, ACCEPT, DECLINE,
        LEAVE, KICK,
        ROLE, COLOR, RENAME, DISBAND, MOVE,
        HIDE;

        /**
         * An out-of-range ordinal decodes as ACCEPT rather than failing, so a bad id still yields
         * an action; appending new constants keeps old ordinals, but reordering changes what every
         * id means.
         */
        static final StreamCodec<ByteBuf, Action> STREAM_CODEC = ByteBufCodecs.idMapper(
                i -> i >= 0 && i < values().length ? values()[i] : ACCEPT,
                Action::ordinal);
    }

    /** Single client-to-server command — the meaning of {@code value}
     *  depends on {@code action}. */
    public record Act(Action action, int team, UUID target, String text, int value)
            implements CustomPacketPayload {

        public static final Type<Act> TYPE = new Type<>(id("teams_act"));

        /**
         * Every field is always sent, even when the action ignores it; callers fill unused ones
         * with values such as NOBODY, an empty text or zero.
         */
        public static final StreamCodec<ByteBuf, Act> STREAM_CODEC = StreamCodec.composite(
                Action.STREAM_CODEC, Act::action,
                ByteBufCodecs.VAR_INT, Act::team,
                UUIDUtil.STREAM_CODEC, Act::target,
                ByteBufCodecs.stringUtf8(256), Act::text,
                ByteBufCodecs.VAR_INT, Act::value,
                Act::new);

        @Override
        public Type<Act> type() {
            return TYPE;
        }
    }

    /** A message for the client: whether something succeeded, and the text
     *  to show. */
    public record Notice(boolean ok, Component text) implements CustomPacketPayload {

        public static final Type<Notice> TYPE = new Type<>(id("notice"));

        /**
         * The text is written as a full component, so it can carry styling and translation keys
         * that the client resolves.
         */
        public static final StreamCodec<ByteBuf, Notice> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Notice::ok,
                ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC, Notice::text,
                Notice::new);

        @Override
        public Type<Notice> type() {
            return TYPE;
        }
    }
}
