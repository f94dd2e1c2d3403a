package com.melnevex.tech.computer.net;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * The public address book: a public number for each exchange and a leased address for each
 * hardware id under it. Leases are kept once handed out, so addresses stay stable. It also holds
 * the server's {@link ExchangeCore.Backbone}.
 */
public final class PublicAddresses extends SavedData implements ExchangeCore.Book {

    private static final Logger LOGGER = LogUtils.getLogger();

    private record Saved(
            Map<String, Integer> numbers, Map<String, String> leases, Map<String, Integer> next) {}

    static final Codec<PublicAddresses> CODEC = RecordCodecBuilder.<Saved>create(
            i -> i.group(
                            lenientMap("exchanges", Codec.INT)
                                    .optionalFieldOf("exchanges", Map.of())
                                    .forGetter(Saved::numbers),
                            lenientMap("leases", Codec.STRING)
                                    .optionalFieldOf("leases", Map.of())
                                    .forGetter(Saved::leases),
                            lenientMap("next", Codec.INT)
                                    .optionalFieldOf("next", Map.of())
                                    .forGetter(Saved::next))
                    .apply(i, Saved::new))
            .xmap(
                    PublicAddresses::new,
                    p -> new Saved(p.numbers, p.leases, p.next));

    public static final SavedDataType<PublicAddresses> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "public_addresses"),
            PublicAddresses::new,
            CODEC);

    /** exchange id → public number, one more than the highest handed out so far. */
    private final Map<String, Integer> numbers = new HashMap<>();

    /** "number/hwId" → leased address. */
    private final Map<String, String> leases = new HashMap<>();

    /** exchange number → count of host offsets drawn under that exchange. */
    private final Map<String, Integer> next = new HashMap<>();

    /**
     * The backbone is not part of the saved record, so it starts fresh on every load and lives
     * only as long as this saved data instance.
     */
    private final ExchangeCore.Backbone backbone = new ExchangeCore.Backbone();

    public PublicAddresses() {}

    private PublicAddresses(Saved saved) {
        numbers.putAll(saved.numbers());
        leases.putAll(saved.leases());
        next.putAll(saved.next());
    }

    public static PublicAddresses of(MinecraftServer server) {
        // Stored on the overworld, so every dimension shares one address book; the first call
        // creates an empty book.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static ExchangeCore.Backbone backbone(MinecraftServer server) {
        return of(server).backbone;
    }

    @Override
    public int numberFor(String exchangeId) {
        Integer n = numbers.get(exchangeId);
        if (n != null) return n;
        // New numbers come from the current maximum plus one, so an empty book starts at 1; after
        // numbers 1 and 3 the next is 4, and a gap left in the saved map is never refilled.
        int fresh = numbers.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        numbers.put(exchangeId, fresh);
        setDirty();
        return fresh;
    }

    @Override
    public String lease(int number, String hwId) {
        // One hardware id asking twice under the same number gets the same address back; the same
        // id under another number gets a separate lease.
        String key = number + "/" + hwId;
        String existing = leases.get(key);
        if (existing != null) return existing;
        String ip;
        do {
            // The merge stores the running count and returns it, so the first lease under an
            // exchange gets host 2, the second gets host 3; the counter advances even when the
            // loop retries a taken address.
            int host = next.merge(Integer.toString(number), 1, Integer::sum) + 1; // offsets start at 2
            ip = ExchangeCore.address(number, host);
        } while (leases.containsValue(ip)); // never reissue a leased address
        leases.put(key, ip);
        setDirty();
        return ip;
    }

    /**
     * A lenient string-keyed map: an address book that stops decoding would silently forget every
     * lease and number, so one bad entry is dropped from the map being read rather than making the
     * entire field fall back to empty.
     */
    static <V> Codec<Map<String, V>> lenientMap(String what, Codec<V> values) {
        Codec<Map<String, V>> strict = Codec.unboundedMap(Codec.STRING, values);
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<String, V>, T>> decode(DynamicOps<T> ops, T input) {
                Map<String, V> out = new HashMap<>();
                int[] dropped = {0};
                ops.getMapValues(input)
                        .result()
                        .ifPresentOrElse(
                                entries -> entries.forEach(entry -> {
                                    Optional<String> key =
                                            Codec.STRING.parse(ops, entry.getFirst()).result();
                                    Optional<V> value = values.parse(ops, entry.getSecond()).result();
                                    if (key.isPresent() && value.isPresent()) {
                                        out.put(key.get(), value.get());
                                    } else {
                                        dropped[0]++;
                                    }
                                }),
                                () -> dropped[0]++); // the input is not a map at all
                if (dropped[0] > 0) {
                    LOGGER.warn(
                            "Public address book: dropped {} unreadable {} entries; kept {}",
                            dropped[0], what, out.size());
                }
                // The remainder is always empty, so this codec consumes its whole input even when
                // entries were dropped.
                return DataResult.success(com.mojang.datafixers.util.Pair.of(out, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(Map<String, V> input, DynamicOps<T> ops, T prefix) {
                // Writing goes through the plain map codec, so only the reading side tolerates bad
                // entries.
                return strict.encode(input, ops, prefix);
            }
        };
    }
}
