package com.melnevex.tech.remote;

import com.melnevex.tech.remote.wire.Ida;
import com.melnevex.tech.remote.wire.LinkKeys;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The persisted state of the remote machine port.
 *
 * <p>The machine &harr; ida mapping is permanent once made. Idas are generated, not chosen.
 *
 * <p>Players' bearer tokens are stored by hash, up to {@link #MAX_TOKENS} per player. Each player's
 * recently seen machines are remembered across logins, and the port's identity keypair is kept
 * here too. It is stored on the overworld as saved data so it survives restarts.
 */
public final class RemoteDirectory extends SavedData
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Simultaneous tokens per player. Adding past this drops the oldest. */
    public static final int MAX_TOKENS = 8;

    /** Idas remembered per player, least-recent first; the oldest falls off when another arrives. */
    public static final int MAX_MACHINES = 64;

    /** A live token: identity only (the token's hash is the map key, so lookup is the check).
     *  {@code created} and {@code used} are epoch millis. */
    public record Token(String player, String name, String label, long created, long used)
    {
        static final Codec<Token> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("player").forGetter(Token::player),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Token::name),
                Codec.STRING.optionalFieldOf("label", "").forGetter(Token::label),
                Codec.LONG.optionalFieldOf("created", 0L).forGetter(Token::created),
                Codec.LONG.optionalFieldOf("used", 0L).forGetter(Token::used)
            ).apply(i, Token::new));

        public UUID uuid()
        {
            return UUID.fromString(player);
        }
    }

    /** A token as the listing shows it: enough to pick from, never enough to use. */
    public record Held(String id, String hash, Token token) {}

    /** The fresh-world default. */
    public RemoteDirectory() {}

    /** Edits counted so that one made after a snapshot was taken keeps the data dirty until a
     *  later snapshot covers it. */
    private long changes;
    private long snapshotAt;

    @Override
    public synchronized void setDirty(final boolean dirty)
    {
        // Every dirty call counts as one edit; snapshot records the count it covered.
        if (dirty) ++changes;
        // Stays dirty while any edit is newer than the last snapshot, even if the save path clears
        // the flag after writing.
        super.setDirty(dirty || changes != snapshotAt);
    }

    @Override
    public synchronized boolean isDirty()
    {
        return super.isDirty();
    }

    private RemoteDirectory(final Saved s)
    {
        // The inverse map is the invariant the rest of this class is written against: one ida per
        // machine and one machine per ida. First assignment wins; an unparseable ida is dropped
        // rather than reshaped into one we would have to trust.
        for (final var e : s.idas.entrySet())
        {
            final String ida = Ida.normalize(e.getKey());
            // The second ida claiming an already-mapped machine is skipped, so byMachine and idas
            // stay exact inverses.
            if (ida == null || byMachine.containsKey(e.getValue())) continue;
            idas.put(ida, e.getValue());
            byMachine.put(e.getValue(), ida);
        }
        this.tokens.putAll(s.tokens);
        for (final var e : s.machines.entrySet()) this.machines.put(e.getKey(), new ArrayList<>(e.getValue()));
        this.keyPrivate = s.keyPrivate;
        this.keyPublic = s.keyPublic;
    }

    private record Saved(Map<String, String> idas, Map<String, Token> tokens,
                         Map<String, List<String>> machines, String keyPrivate, String keyPublic) {}

    /** Built from lenient maps so one bad entry does not take the whole directory with it: each
     *  unreadable entry is skipped and logged, and the rest is kept. */
    static final Codec<RemoteDirectory> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
            lenientMap("idas", Codec.STRING).optionalFieldOf("idas", Map.of()).forGetter(Saved::idas),
            lenientMap("tokens", Token.CODEC).optionalFieldOf("tokens", Map.of()).forGetter(Saved::tokens),
            lenientMap("machines", Codec.STRING.listOf()).optionalFieldOf("machines", Map.of()).forGetter(Saved::machines),
            Codec.STRING.optionalFieldOf("key_private", "").forGetter(Saved::keyPrivate),
            Codec.STRING.optionalFieldOf("key_public", "").forGetter(Saved::keyPublic)
        ).apply(i, Saved::new)
    ).xmap(RemoteDirectory::new, RemoteDirectory::snapshot);

    public static final SavedDataType<RemoteDirectory> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("melnevex_tech", "remote"),
        RemoteDirectory::new,
        CODEC);

    private final Map<String, String> idas = new HashMap<>();
    private final Map<String, String> byMachine = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, List<String>> machines = new HashMap<>();
    private String keyPrivate = "";
    private String keyPublic = "";
    private @Nullable KeyPair keys;

    /** The directory saved on the overworld, created on first use. */
    public static RemoteDirectory of(final MinecraftServer server)
    {
        // Created through TYPE's default constructor when the overworld has none saved.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** A copy of the current state for the codec, taken under the lock. */
    private synchronized Saved snapshot()
    {
        // Edits made after this point raise changes above snapshotAt and so keep the data dirty
        // for the next save.
        snapshotAt = changes; // We are writing current state; earlier edits are on their way to disk.
        final Map<String, List<String>> lists = new HashMap<>();
        for (final var e : machines.entrySet()) lists.put(e.getKey(), List.copyOf(e.getValue()));
        return new Saved(Map.copyOf(idas), Map.copyOf(tokens), lists, keyPrivate, keyPublic);
    }

    // ----- ida mapping -----

    /** The machine's ida, creating and persisting one on first sight &mdash; permanent from then on.
     *  A random ida already in use is drawn again. */
    public synchronized String idaFor(final String machineKey)
    {
        final String have = byMachine.get(machineKey);
        if (have != null) return have;

        String ida;
        // Drawn again on collision so an existing ida is never reassigned to another machine.
        do ida = Ida.random(); while (idas.containsKey(ida));
        idas.put(ida, machineKey);
        byMachine.put(machineKey, ida);
        setDirty();
        return ida;
    }

    /** The machine an ida names, or null for an unknown ida. */
    public synchronized @Nullable String machineOf(final String ida)
    {
        return idas.get(ida);
    }

    /** Forget an ida's mapping, and take it off every player's remembered machines. */
    public synchronized void drop(final String ida)
    {
        final String key = idas.remove(ida);
        if (key != null) byMachine.remove(key);
        // A machine is remembered by ida, so a dropped ida must not linger in anyone's list.
        for (final List<String> list : machines.values()) list.remove(ida);
        setDirty();
    }

    /** How many idas are handed out. */
    public synchronized int addresses()
    {
        return idas.size();
    }

    // ----- the port's identity -----

    /** The server's long-lived identity keypair, made on first use and kept. */
    public synchronized KeyPair keys()
    {
        if (keys != null) return keys;

        // Only when both halves were saved; a missing half makes a fresh keypair below.
        if (!keyPrivate.isEmpty() && !keyPublic.isEmpty())
        {
            try
            {
                keys = LinkKeys.restore(
                    Base64.getDecoder().decode(keyPrivate),
                    Base64.getDecoder().decode(keyPublic));
                return keys;
            }
            catch (final RuntimeException e)
            {
                LOGGER.error("The remote port's saved key could not be read; a new one is made, " +
                    "and Studio will warn that it changed", e);
            }
        }

        // A new keypair is stored at once and marked dirty so the identity is stable from the next
        // save.
        keys = LinkKeys.generate();
        keyPrivate = Base64.getEncoder().encodeToString(LinkKeys.privateBytes(keys.getPrivate()));
        keyPublic = Base64.getEncoder().encodeToString(LinkKeys.raw(keys.getPublic()));
        setDirty();
        return keys;
    }

    // ----- tokens, per player -----

    /** The token stored under this hash, or null. */
    public synchronized @Nullable Token token(final String hash)
    {
        return tokens.get(hash);
    }

    public synchronized void addToken(final String hash, final UUID player,
                                      final String name, final String label, final long now)
    {
        tokens.put(hash, new Token(player.toString(), name, label, now, now));
        // Keep at most MAX_TOKENS per player, dropping the oldest.
        final List<Held> mine = held(player);
        // held is sorted oldest first, so removing the first size minus 8 entries drops the
        // oldest; with 10 tokens, indexes 0 and 1 go.
        for (int i = 0; i < mine.size() - MAX_TOKENS; i++) tokens.remove(mine.get(i).hash());
        setDirty();
    }

    /** Stamp a token as used at {@code now}. */
    public synchronized void touch(final String hash, final long now)
    {
        final Token t = tokens.get(hash);
        if (t == null) return;
        tokens.put(hash, new Token(t.player(), t.name(), t.label(), t.created(), now));
        setDirty();
    }

    /** One player's tokens. The id shown for each is the first eight characters of its hash. */
    public synchronized List<Held> held(final UUID player)
    {
        final String who = player.toString();
        final List<Held> out = new ArrayList<>();
        for (final var e : tokens.entrySet())
            if (e.getValue().player().equals(who))
                out.add(new Held(e.getKey().substring(0, 8), e.getKey(), e.getValue()));
        // Stable order: oldest first, ids breaking ties.
        out.sort(Comparator.comparingLong((Held h) -> h.token().created()).thenComparing(Held::id));
        return out;
    }

    /** Revoke one token (or all) by id, immediately;
     *  ownership is keyed by the given player, so another player's id matches nothing here.
     *  Returns the hashes to drop from the live routes. */
    public synchronized List<String> revoke(final UUID player, final String id)
    {
        final List<String> gone = new ArrayList<>();
        for (final Held h : held(player))
        {
            // "all" matches any case and revokes every token the player holds; ids compare
            // case-insensitively.
            if (id.equalsIgnoreCase("all") || h.id().equalsIgnoreCase(id))
            {
                tokens.remove(h.hash());
                gone.add(h.hash());
            }
        }
        if (!gone.isEmpty()) setDirty();
        return gone;
    }

    // ----- machine list (survives logout) -----

    /** A player's remembered idas, least recent first. */
    public synchronized List<String> machines(final UUID player)
    {
        final List<String> list = machines.get(player.toString());
        // A copy is returned, so callers cannot change the stored list outside the lock.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Remember an ida as this player's most recently seen. */
    public synchronized void remember(final UUID player, final String ida)
    {
        final List<String> list = machines.computeIfAbsent(player.toString(), k -> new ArrayList<>());
        // Already most recent: the directory must not dirty (and re-save) the world for nothing.
        if (!list.isEmpty() && list.getLast().equals(ida)) return;
        list.remove(ida);
        list.add(ida);
        while (list.size() > MAX_MACHINES) list.removeFirst();
        setDirty();
    }

    /** Drop an ida from a player's remembered machines; the permanent ida mapping is untouched,
     *  only the list shrinks. */
    public synchronized void forget(final UUID player, final String ida)
    {
        final List<String> list = machines.get(player.toString());
        // Marked dirty only if the ida was really in the list.
        if (list != null && list.remove(ida)) setDirty();
    }

    // ----- codec plumbing -----

    /** A map codec that keeps every record it can read. {@code Codec.unboundedMap} fails as a whole;
     *  this one drops a bad key or value (logging the count) so one corrupt entry cannot cost the
     *  directory its tokens, machines, or identity key. */
    static <V> Codec<Map<String, V>> lenientMap(final String what, final Codec<V> values)
    {
        final Codec<Map<String, V>> strict = Codec.unboundedMap(Codec.STRING, values);
        return new Codec<>()
        {
            @Override
            public <T> DataResult<Pair<Map<String, V>, T>> decode(final DynamicOps<T> ops, final T input)
            {
                final Map<String, V> out = new HashMap<>();
                final int[] dropped = {0};
                ops.getMapValues(input).result().ifPresentOrElse(entries -> entries.forEach(entry -> {
                    final var key = Codec.STRING.parse(ops, entry.getFirst()).result();
                    final var value = values.parse(ops, entry.getSecond()).result();
                    if (key.isPresent() && value.isPresent()) out.put(key.get(), value.get());
                    else dropped[0]++;
                }), () -> dropped[0]++); // Not a map at all.

                if (dropped[0] > 0)
                    LOGGER.warn("Remote directory: dropped {} unreadable {} entries; kept {}", dropped[0], what, out.size());

                // Always succeeds, so one bad field cannot fail the whole directory's decode; the
                // whole input counts as consumed.
                return DataResult.success(Pair.of(out, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(final Map<String, V> input, final DynamicOps<T> ops, final T prefix)
            {
                // Encoding uses the strict codec because what is in memory was already validated
                // on the way in.
                return strict.encode(input, ops, prefix);
            }
        };
    }
}
