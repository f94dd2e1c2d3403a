/*
 * Runs a whisper round trip. openScreen remembers the send spell and sends the client the
 * reachable minds, the cost, the caster's own closed flag and the mind they hold. The client
 * answers with the command, and whisper stores the line as pending and casts the spell at the
 * named mind. carry takes the pending line and delivers it into a dream or as a chat whisper. The
 * pending entry exists only while whisper's cast runs, so carrying and carry find a line only
 * inside that cast.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Sending a line along a thread. A send spell with nothing to carry opens the
 * whisper screen; the screen's line comes back as {@code /melnevex whisper},
 * which lays the line on the caster and casts the spell at the named mind.
 * A dreaming mind hears it in the dream; a waking one as a whisper.
 */
public final class Whispers {

    /** A line waiting to ride the thread to one mind. */
    private record Pending(UUID to, String words) {
    }

    /**
     * One pending line per caster, keyed by the caster's id.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /** The send spell that opened each caster's screen, cast again when the line comes back. */
    private static final Map<UUID, Spell> SPELLS = new ConcurrentHashMap<>();

    /**
     * Logout drops the caster's pending line, remembered spell and thread state. Server stop
     * clears all three so nothing carries into the next server run in the same process.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(Whispers::commands);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            UUID id = e.getEntity().getUUID();
            PENDING.remove(id);
            SPELLS.remove(id);
            Threads.forget(id);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            PENDING.clear();
            SPELLS.clear();
            Threads.clear();
        });
    }

    /**
     * Registers /melnevex whisper <target> <message>. greedyString takes the rest of the input, so
     * the message may contain spaces. No permission requirement is set on the command.
     */
    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melnevex")
                .then(Commands.literal("whisper")
                        .then(Commands.argument("target", EntityArgument.player())
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(Whispers::whisper)))));
    }

    /** The line from the screen: carried on the caster's send spell to the named mind. */
    private static int whisper(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws when the command comes from a source that is not a player.
        ServerPlayer from = context.getSource().getPlayerOrException();
        ServerPlayer to = EntityArgument.getPlayer(context, "target");
        String words = StringArgumentType.getString(context, "message").strip();
        // A message of only whitespace is empty after strip, so nothing is cast and the result is
        // 0.
        if (words.isEmpty()) return 0;
        // When this caster has no remembered spell, for example after logout removed it, the
        // "whisper" example is used; if that example is missing, nothing is cast.
        Spell spell = SPELLS.get(from.getUUID());
        if (spell == null) {
            SpellExamples.Example example = SpellExamples.byId("whisper");
            if (example == null) return 0;
            spell = example.spell();
        }
        // Stored before the cast so that carrying and carry can find it while the cast runs.
        PENDING.put(from.getUUID(), new Pending(to.getUUID(), words));
        try {
            // The command returns 1 when SpellCaster.cast reports success and 0 otherwise.
            return SpellCaster.cast(from, spell, to, false) ? 1 : 0;
        } finally {
            // A line that did not go is not kept for a later cast.
            PENDING.remove(from.getUUID());
        }
    }

    /** Whether {@code from} has a line waiting to be carried. */
    public static boolean carrying(ServerPlayer from) {
        return PENDING.containsKey(from.getUUID());
    }

    /** The send landed on {@code to}: the waiting line goes to them. */
    public static void carry(ServerPlayer from, ServerPlayer to) {
        // Taking the entry out means a cast that reaches several minds delivers the line once; any
        // later carry finds nothing and returns.
        Pending pending = PENDING.remove(from.getUUID());
        if (pending == null) return;
        // A line meant for another mind arrives with its words lost.
        @Nullable Component words = pending.to().equals(to.getUUID()) ? Component.literal(pending.words()) : null;
        if (Dreams.dreaming(to)) {
            Dreams.hear(to, from, words);
        } else {
            to.sendSystemMessage(words == null
                    ? Component.translatable("message.melnevex_magic.whisper.lost", from.getName())
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                    : Component.translatable("message.melnevex_magic.whisper.heard", from.getName(), words)
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // The sender is always told the send landed, naming the mind it reached, even when the
        // words were lost.
        from.sendSystemMessage(Component.translatable("message.melnevex_magic.whisper.sent", to.getName())
                .withStyle(ChatFormatting.GRAY));
    }

    /** Open the whisper screen on the caster's client, for this send spell. */
    public static void openScreen(ServerPlayer from, Spell spell) {
        // The spell stays remembered until logout or server stop, so each line sent back recasts
        // this spell and not the default example.
        SPELLS.put(from.getUUID(), spell);
        ServerPlayer held = Threads.held(from);
        // The list of minds is a snapshot taken now; whisper itself does not consult it.
        OneiroNetwork.send(from, new OneiroNetwork.WhisperMinds(Threads.minds(from), SpellCaster.cost(from, spell),
                Threads.closed(from), Optional.ofNullable(held).map(ServerPlayer::getUUID)));
    }

    private Whispers() {
    }
}
