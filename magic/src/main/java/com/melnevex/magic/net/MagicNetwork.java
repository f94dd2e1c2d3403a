/*
 * Registers the mod's custom packets and defines their payload records with byte-stream codecs.
 * Two payloads travel to the server, where their handlers queue work for the main thread: a spell
 * inscribed at an open rune desk and a chosen wand notch. Three travel to the client, carrying a
 * desk place, a change moment with up to four school shifts, and server rule values; only their
 * types and codecs are registered here.
 */
package com.melnevex.magic.net;

import com.melnevex.magic.cast.Place;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.item.SpellItems;
import com.melnevex.magic.spell.Spell;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MagicNetwork {

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string "3"; changing any codec's field order
        // or types calls for a new version so mismatched peers do not connect.
        PayloadRegistrar r = event.registrar("3");

        r.playToServer(InscribeSpell.TYPE, InscribeSpell.STREAM_CODEC, (payload, ctx) -> {
            // Packets whose sender is not a server player are ignored.
            if (ctx.player() instanceof ServerPlayer player) {
                // The handler may run off the main thread, so the menu check and the inscription
                // are queued to run on the server thread.
                ctx.enqueueWork(() -> {
                    // If the player's open menu is not a rune desk by the time this runs, the
                    // spell is dropped with no reply.
                    if (player.containerMenu instanceof RuneDeskMenu desk) desk.inscribe(player, payload.spell());
                });
            }
        });

        r.playToServer(PickNotch.TYPE, PickNotch.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The notch number is passed to Wand.pick exactly as received.
                ctx.enqueueWork(() -> SpellItems.Wand.pick(player, payload.notch()));
            }
        });

        // Client-bound payloads register only their type and codec here, with no handler.
        r.playToClient(DeskPlace.TYPE, DeskPlace.STREAM_CODEC);
        r.playToClient(Moment.TYPE,    Moment.STREAM_CODEC);
        r.playToClient(Rules.TYPE,     Rules.STREAM_CODEC);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private MagicNetwork() {}

    public record InscribeSpell(Spell spell) implements CustomPacketPayload {
        public static final Type<InscribeSpell> TYPE = new Type<>(id("inscribe_spell"));

        /**
         * The wire form is just the spell's own codec.
         */
        public static final StreamCodec<ByteBuf, InscribeSpell> STREAM_CODEC = StreamCodec.composite(
            Spell.STREAM_CODEC, InscribeSpell::spell,
            InscribeSpell::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record PickNotch(int notch) implements CustomPacketPayload {
        public static final Type<PickNotch> TYPE = new Type<>(id("pick_notch"));

        /**
         * VAR_INT keeps notch numbers from 0 to 127 to a single byte.
         */
        public static final StreamCodec<ByteBuf, PickNotch> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PickNotch::notch,
            PickNotch::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A place sent to the client's desk. */
    public record DeskPlace(Place place) implements CustomPacketPayload {
        public static final Type<DeskPlace> TYPE = new Type<>(id("desk_place"));

        public static final StreamCodec<ByteBuf, DeskPlace> STREAM_CODEC = StreamCodec.composite(
            Place.STREAM_CODEC, DeskPlace::place,
            DeskPlace::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A school's value before and after a change, named by text. */
    public record Shift(String school, int before, int after) {
        /**
         * Shift is not a payload itself; it travels only inside Moment's list.
         */
        public static final StreamCodec<ByteBuf, Shift> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Shift::school,
            ByteBufCodecs.VAR_INT,     Shift::before,
            ByteBufCodecs.VAR_INT,     Shift::after,
            Shift::new);
    }

    /** A change event sent to the client; kind is one of MARK, RANK, REST or WAKE. */
    public record Moment(int kind, String school, int value, float weight, List<Shift> shifts) implements CustomPacketPayload {
        /**
         * These constants are the only kinds named; the codec carries kind as a plain VAR_INT.
         */
        public static final int MARK = 0, RANK = 1, REST = 2, WAKE = 3;

        public static final Type<Moment> TYPE = new Type<>(id("moment"));

        /**
         * Fields are written in the listed order; the shift list is capped at 4 entries, and the
         * list codec throws on a longer one.
         */
        public static final StreamCodec<ByteBuf, Moment> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Moment::kind,
            ByteBufCodecs.STRING_UTF8, Moment::school,
            ByteBufCodecs.VAR_INT, Moment::value,
            ByteBufCodecs.FLOAT, Moment::weight,
            Shift.STREAM_CODEC.apply(ByteBufCodecs.list(4)), Moment::shifts,
            Moment::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server rule values sent to the client. */
    public record Rules(int breadthBase, boolean rankWeight) implements CustomPacketPayload {
        public static final Type<Rules> TYPE = new Type<>(id("rules"));

        /**
         * Encodes breadthBase as a VAR_INT, then rankWeight as a single boolean byte.
         */
        public static final StreamCodec<ByteBuf, Rules> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Rules::breadthBase,
            ByteBufCodecs.BOOL, Rules::rankWeight,
            Rules::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
