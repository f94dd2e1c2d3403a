package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.Weather;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.WeatherData;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * Incubation at the sleep loom: an offered feather or ore sample sets the question a later
 * dream answers, either about the weather or about where the nearest such ore lies.
 */
public final class Incubation {

    private Incubation() {}

    /** Tuft spent to ask a question. */
    public static final float COST = 10.0F;

    /** Chunks in each direction to scan for a place. */
    public static final int ORE_CHUNKS = 4;
    /** Blocks above and below the bed to scan for a place. */
    public static final int ORE_DEPTH = 48;

    /** Practice granted for asking. */
    public static final double PRACTICE = 20.0;

    /** Question kinds. */
    public static final String WEATHER = "weather";
    public static final String PLACE = "place";

    /** Standard sea-level pressure in hPa; scales the pressure tendency in lucid detail. */
    public static final double FAIR_HPA = 1013.25;

    public static final double LOCAL_GALE_KMH = 68.4;

    private record Ore(TagKey<Item> sample, List<Item> raw, TagKey<Block> ore, String noun) {}

    /** Ores a sample can ask about; the first match wins. */
    private static final List<Ore> ORES = List.of(
            new Ore(Tags.Items.ORES_IRON, List.of(Items.RAW_IRON), Tags.Blocks.ORES_IRON, "iron"),
            new Ore(Tags.Items.ORES_COPPER, List.of(Items.RAW_COPPER), Tags.Blocks.ORES_COPPER, "copper"),
            new Ore(Tags.Items.ORES_GOLD, List.of(Items.RAW_GOLD), Tags.Blocks.ORES_GOLD, "gold"),
            new Ore(Tags.Items.ORES_COAL, List.of(Items.COAL), Tags.Blocks.ORES_COAL, "coal"),
            new Ore(Tags.Items.ORES_DIAMOND, List.of(Items.DIAMOND), Tags.Blocks.ORES_DIAMOND, "diamonds"),
            new Ore(Tags.Items.ORES_REDSTONE, List.of(Items.REDSTONE), Tags.Blocks.ORES_REDSTONE, "redstone"),
            new Ore(Tags.Items.ORES_LAPIS, List.of(Items.LAPIS_LAZULI), Tags.Blocks.ORES_LAPIS, "lapis"),
            new Ore(Tags.Items.ORES_EMERALD, List.of(Items.EMERALD), Tags.Blocks.ORES_EMERALD, "emeralds"));

    /** What, if anything, this item asks the loom to seek: a feather for the sky, an ore for the ground. */
    public static Optional<DreamerState.Question> questionFor(ItemStack item, long gameTime) {
        // A feather asks about weather with an empty target, and its check comes before the ore
        // list.
        if (item.is(Items.FEATHER)) return Optional.of(new DreamerState.Question(WEATHER, "", gameTime));
        for (Ore ore : ORES)
            if (item.is(ore.sample()) || ore.raw().stream().anyMatch(item::is))
                return Optional.of(new DreamerState.Question(PLACE, ore.ore().location().toString(), gameTime));
        return Optional.empty();
    }

    /** Offers an item at the loom; null when the item asks nothing. */
    static @Nullable InteractionResult offer(ItemStack item, ServerLevel level, BlockPos loom, ServerPlayer player) {
        Optional<DreamerState.Question> question = questionFor(item, level.getGameTime());
        // Null, not a result, tells the caller the item asked nothing and other handling may
        // proceed.
        if (question.isEmpty()) return null;
        Progression.met(player, School.ONEIROMANCY);

        DreamerState state = DreamerState.of(player);
        String key;
        Object[] args = {};

        // The rank gate comes first, so an unranked player is refused before any pending question
        // or tuft is checked.
        if (!player.isCreative() && Grimoire.of(player).rank(School.ONEIROMANCY) < 4) {
            key = "incubate_rank"; args = new Object[] {4};
        } else if (state.question().isPresent()) {
            key = "asked_already"; args = new Object[] {what(state.question().get())};
        } else if (player.isCreative() || Tuft.spend(player, COST)) {
            if (!player.isCreative()) item.shrink(1);
            // The question is stored only after payment succeeds, so a failed spend leaves the
            // state unchanged.
            DreamerState.set(player, state.asking(question));
            Progression.practise(player, School.ONEIROMANCY, PRACTICE);
            level.playSound(null, loom, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.7F, 0.8F);
            key = "asked";
            args = new Object[] {what(question.get()), Say.n(COST)};
        } else {
            // Current tuft is shown as a whole number in root locale, so 7.6 reads as "8".
            key = "incubate_tuft"; args = new Object[] {Say.n(COST), String.format(Locale.ROOT, "%.0f", Tuft.get(player))};
        }
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.practice.loom." + key, args));
        return InteractionResult.SUCCESS;
    }

    /** How a question reads back, in the dream's voice. */
    public static MutableComponent what(DreamerState.Question q) {
        if (PLACE.equals(q.kind()))
            return say("question.place", DreamScript.noun(nounOf(q.target())));
        return say("question.weather");
    }

    // ---------- the branching dispatch ----------

    /** The dream's answer to a question: where the ore lies, or what the weather does. */
    public static Component answer(ServerLevel level, BlockPos bed, DreamerState.Question q, boolean lucid) {
        if (PLACE.equals(q.kind())) {
            // The target must be a tag id written by questionFor; any other text may fail to
            // parse.
            TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.parse(q.target()));
            BlockPos ore = nearest(level, bed, tag);
            Component noun = DreamScript.noun(nounOf(q.target()));
            if (ore == null) return say("place.none", noun);
            int dx = ore.getX() - bed.getX();
            int dy = ore.getY() - bed.getY();
            int dz = ore.getZ() - bed.getZ();
            // Distance is horizontal only; depth is reported apart. For example, dx 30 and dz 40
            // give 50.
            int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
            // Within three blocks up or down counts as level. A dream that is not lucid rounds
            // depth up to 8 blocks, so 13 reads as 16.
            Component depth = Math.abs(dy) < 4 ? say("place.level")
                    : say(dy < 0 ? "place.below" : "place.above", round(Math.abs(dy), lucid ? 1 : 8));
            // Under 4 blocks across reads as here, with no bearing.
            if (distance < 4) return say("place.here", noun, depth);
            // A distance that is not lucid rounds up to 16 blocks, so 50 reads as 64.
            return say("place.found", noun, say("compass." + compass(dx, dz)), round(distance, lucid ? 1 : 16), depth);
        }
        return weather(level, bed, lucid);
    }

    public static Component weather(ServerLevel level, BlockPos bed, boolean lucid) {
        if (!level.canHaveWeather()) return say("weather.no_sky");
        LocalWeather.Conditions local = LocalWeather.of(level, bed);
        // Local conditions take precedence, and the world timers are used only when none exist at
        // the bed.
        if (local != null) return localWeather(local, Weather.tendency(level, bed), lucid);
        return weather(level, lucid);
    }

    // ---------- weather: the sky over the bed, or the world's clock ----------

    /**
     * The sky over the bed now and the barometer's trend; a lucid dream adds the pressure
     * change, the wind speed and the bearing the wind comes from.
     */
    public static Component localWeather(LocalWeather.Conditions c, double tendency, boolean lucid) {
        // Order sets priority: thunder over 0.3 is a storm even when wet, and clouds count only
        // when dry.
        String now = c.thunder() > 0.3F ? "storm" : c.wet() ? "rain" : c.cloud() > 0.6F ? "cloud" : "clear";
        String glass = switch (Weather.trendOf(tendency)) {
            case RISING -> "rising";
            case FALLING -> "falling";
            case STEADY -> "steady";
        };
        MutableComponent out = say("weather.local", say("weather.now." + now), say("weather.glass." + glass));
        if (!lucid) return out;
        int from = (int) Math.round(WeatherInstruments.windKmh(c.wind()));
        // The wind vector is negated so the bearing names where the wind comes from. It is scaled
        // by 100 so small components still give an angle after rounding.
        String bearing = compass(Math.round(-c.windX() * 100), Math.round(-c.windZ() * 100));
        return out.append(" ").append(say("weather.detail",
                String.format(Locale.ROOT, "%+.1f", tendency * FAIR_HPA), from, say("compass." + bearing)));
    }

    /** Falls back to the world's weather timers. */
    static Component weather(ServerLevel level, boolean lucid) {
        if (!level.canHaveWeather()) return say("weather.no_sky");
        WeatherData w = level.getWeatherData();
        // A positive clear timer means clear weather holds for that long, whatever the rain flags
        // say.
        if (w.getClearWeatherTime() > 0) return say("weather.clear", minutes(w.getClearWeatherTime(), lucid));
        if (w.isRaining()) {
            if (w.isThundering())
                return say("weather.storm_ends", minutes(Math.min(w.getRainTime(), w.getThunderTime()), lucid));
            return say("weather.rain_ends", minutes(w.getRainTime(), lucid));
        }
        // When it is dry and there is no clear timer, the rain timer counts down to the next rain.
        return say("weather.rain_in", minutes(w.getRainTime(), lucid));
    }

    // ---------- place: a nearest ore, as a direction and a depth ----------

    /**
     * Section-scan for the nearest block matching {@code ore}, within reach of the bed.
     *
     * <p>Reads loaded chunks only, and skips sections that are all air or cannot hold the ore,
     * so answering never forces chunks to load or generate.
     */
    static @Nullable BlockPos nearest(ServerLevel level, BlockPos bed, TagKey<Block> ore) {
        int cx = SectionPos.blockToSectionCoord(bed.getX());
        int cz = SectionPos.blockToSectionCoord(bed.getZ());
        // The scan is clamped to the level's section range. With bed Y 64 and depth 48, sections 1
        // through 7 are scanned.
        int lowest = Math.max(level.getMinSectionY(), SectionPos.blockToSectionCoord(bed.getY() - ORE_DEPTH));
        int highest = Math.min(level.getMaxSectionY(), SectionPos.blockToSectionCoord(bed.getY() + ORE_DEPTH));

        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int x = cx - ORE_CHUNKS; x <= cx + ORE_CHUNKS; x++)
            for (int z = cz - ORE_CHUNKS; z <= cz + ORE_CHUNKS; z++) {
                // getChunkNow returns null for chunks that are not loaded, and those are skipped
                // rather than loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (int sy = lowest; sy <= highest; sy++) {
                    LevelChunkSection section = chunk.getSection(level.getSectionIndexFromSectionY(sy));
                    // maybeHas checks the palette, so a section that cannot hold the ore skips all
                    // 4096 block reads.
                    if (section.hasOnlyAir() || !section.maybeHas(s -> s.is(ore))) continue;
                    for (int i = 0; i < 4096; i++) {
                        // The index packs x in bits 0 to 3, z in bits 4 to 7 and y in bits 8 to
                        // 11.
                        int lx = i & 15, lz = (i >> 4) & 15, ly = i >> 8;
                        if (!section.getBlockState(lx, ly, lz).is(ore)) continue;
                        BlockPos at = new BlockPos(SectionPos.sectionToBlockCoord(x) + lx,
                                SectionPos.sectionToBlockCoord(sy) + ly,
                                SectionPos.sectionToBlockCoord(z) + lz);
                        double d = at.distSqr(bed);
                        // A strict less-than keeps the first block found among equally near ones.
                        if (d < bestD) { bestD = d; best = at; }
                    }
                }
            }
        return best;
    }

    /** North-up, eight winds, from a vector on the level plane. North is −Z, east is +X. */
    public static String compass(int dx, int dz) {
        // atan2(dx, -dz) puts north, which is -Z, at 0 degrees, and angles grow clockwise toward
        // east.
        double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north
        // Each sector spans 45 degrees centred on its wind, and floorMod maps -180 to s.
        int sector = Math.floorMod((int) Math.round(angle / 45.0), 8);
        return new String[] {"n", "ne", "e", "se", "s", "sw", "w", "nw"}[sector];
    }

    /** Ticks as whole minutes, at least one; rounded up to five-minute steps unless precise. */
    public static int minutes(int ticks, boolean precise) {
        // A minute is 1200 ticks, and partial minutes round up, so 1300 ticks gives 2.
        int m = Math.max(1, (int) Math.ceil(ticks / 1200.0));
        return precise ? m : round(m, 5);
    }

    /** Rounds up to a multiple of {@code step}, never below one step; a step of one or less keeps the value. */
    static int round(int v, int step) { return step <= 1 ? v : Math.max(step, ((v + step - 1) / step) * step); }

    static String nounOf(String oreTag) {
        for (Ore ore : ORES) if (ore.ore().location().toString().equals(oreTag)) return ore.noun();
        // A tag not in ORES reads as stone.
        return "stone";
    }

    static MutableComponent say(String key, Object... args) {
        return Component.translatable("dream.melnevex_magic.incubation." + key, args);
    }
}
