package com.melnevex.core.implant;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Hardwired implants. Each fitted implant sets its trait flag (plus any extra attribute modifiers), shows up as a
 * boon condition, costs a little food exhaustion every minute, and occupies one body site; a site holds at most one
 * implant. The night lens additionally keeps an ambient night vision effect up while the player is in the dark.
 */
public final class Implants {
    private Implants() {}

    /** The three body sites. One implant per site. */
    public enum Site {
        LUNGS,
        EYES,
        BRAIN;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One implant kind: home site (the one-per-site rule), the trait it flips, and extra attribute modifiers. */
    public record Kind(Identifier id, Site site, Supplier<? extends Holder<Attribute>> trait, List<Extra> extra) {}

    /** An extra attribute modifier applied while the implant is fitted ({@code operation} is a vanilla {@link AttributeModifier.Operation}). */
    public record Extra(Supplier<? extends Holder<Attribute>> attribute, AttributeModifier.Operation operation, double amount) {}

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_core");
    private static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");

    /** The hardwired pieces. */
    public static final Kind LUNG_FILTER = new Kind(id("lung_filter"), Site.LUNGS, () -> PlayerTraits.LUNG_FILTER,
            List.of(new Extra(() -> PlayerTraits.BAD_AIR_UPTAKE, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, -0.5)));
    public static final Kind NIGHT_LENS = new Kind(id("night_lens"), Site.EYES, () -> PlayerTraits.NIGHT_LENS, List.of());
    public static final Kind NEURAL_LINK = new Kind(id("neural_link"), Site.BRAIN, () -> PlayerTraits.NEURAL_LINK, List.of());

    public static final List<Kind> KINDS_ALL = List.of(LUNG_FILTER, NIGHT_LENS, NEURAL_LINK);

    /** Food exhaustion per fitted implant, applied once a minute. */
    public static final float EXHAUSTION_PER_MINUTE = 0.2F;
    /** Highest light level that counts as dark for the night lens. */
    public static final int DARK = 7;

    /** The fitted set: implant ids, oldest first. Kept through death. */
    public static final Supplier<AttachmentType<List<Identifier>>> FITTED = ATTACHMENTS.register("implants",
            () -> AttachmentType.<List<Identifier>>builder(() -> List.<Identifier>of())
                    .serialize(Identifier.CODEC.listOf().fieldOf("fitted"))
                    .copyOnDeath()
                    .build());

    // one boon condition kind per implant, shown with the matching tech item
    static {
        for (Kind kind : KINDS_ALL) {
            KINDS.register(kind.id().getPath(), () -> ConditionKind.builder(Polarity.BOON, Family.IMPLANT)
                    .accent(0xff7fc8d8)
                    .item(Identifier.fromNamespaceAndPath("melnevex_tech", kind.id().getPath()))
                    .keepOnDeath()
                    .build());
        }
    }

    static final class Provider implements ConditionProvider {
        @Override public Identifier id() { return Implants.id("implants"); }
        @Override public int period() { return 100; }
        @Override public void collect(ServerPlayer player, Sink out) {
            for (Identifier implant : Implants.fitted(player)) {
                // Ids saved earlier but no longer in KINDS_ALL stay in the fitted set but produce
                // no condition row.
                if (Implants.kind(implant).isEmpty()) continue; // unknown id: no row
                // Duration -1 with the until text marks a condition without an end time.
                out.put(implant, 1, -1.0f, Component.translatable("condition.melnevex_core.implant.until"), Origin.unknown(player));
            }
        }
    }

    public static void init(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        KINDS.register(modBus);
        Conditions.registerProvider(new Provider());
        NeoForge.EVENT_BUS.addListener(Implants::tick);
        // the modifiers are transient: reapply them from the fitted set
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone e) -> { if (e.getEntity() instanceof ServerPlayer p) refresh(p); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) refresh(p); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) refresh(p); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> { if (e.getEntity() instanceof ServerPlayer p) refresh(p); });
    }

    public static Optional<Kind> kind(Identifier id) {
        return KINDS_ALL.stream().filter(k -> k.id().equals(id)).findFirst();
    }

    public static List<Identifier> fitted(Player player) { return player.getData(FITTED); }

    public static boolean has(Player player, Kind kind) { return fitted(player).contains(kind.id()); }

    public static Optional<Kind> in(Player player, Site site) {
        // Unknown ids are dropped before the site match, so they never block a site.
        return fitted(player).stream().map(Implants::kind).flatMap(Optional::stream).filter(k -> k.site() == site).findFirst();
    }

    /** Why a fit was refused, or NONE when the implant was fitted. */
    public enum Refusal { NONE, UNKNOWN, SITE_TAKEN }

    public static Refusal fit(ServerPlayer player, Identifier implant) {
        Kind kind = kind(implant).orElse(null);
        if (kind == null) return Refusal.UNKNOWN;
        // Enforces one implant per site; the id itself is not checked separately, since a
        // duplicate would share its site.
        if (in(player, kind.site()).isPresent()) return Refusal.SITE_TAKEN;
        var next = new ArrayList<>(fitted(player));
        next.add(kind.id());
        // Stored as an immutable copy so the attachment never shares the working list.
        player.setData(FITTED, List.copyOf(next));
        refresh(player);
        return Refusal.NONE;
    }

    /** Removal: newest first. Returns the removed id, or null when nothing was fitted. */
    public static @Nullable Identifier removeNewest(ServerPlayer player) {
        var now = fitted(player);
        if (now.isEmpty()) return null;
        Identifier out = now.getLast();
        // The list is replaced, not mutated, since the stored value may be an immutable list; the
        // newest id is last because fit appends.
        player.setData(FITTED, List.copyOf(now.subList(0, now.size() - 1)));
        refresh(player);
        // The condition is ended only after refresh so the flags are already cleared when
        // listeners react.
        Conditions.end(player, out, EndReason.REMOVED);
        return out;
    }

    /** Make exactly the fitted set's flags and extra modifiers true on the player, removing what the set does not
     *  justify. */
    public static void refresh(Player player) {
        for (Kind kind : KINDS_ALL) {
            boolean on = has(player, kind);
            set(player, kind.trait().get(), modifierId(kind, "flag"), AttributeModifier.Operation.ADD_VALUE, 1, on);
            for (int i = 0; i < kind.extra().size(); i++) {
                Extra extra = kind.extra().get(i);
                set(player, extra.attribute().get(), modifierId(kind, "extra_" + i), extra.operation(), extra.amount(), on);
            }
        }
    }

    private static void set(Player player, Holder<Attribute> attribute, Identifier id, AttributeModifier.Operation op, double amount, boolean on) {
        AttributeInstance instance = player.getAttribute(attribute);
        // A player without this attribute gets no modifier and no error.
        if (instance == null) return;
        // Removing first by id makes refresh idempotent: calling it twice never stacks a modifier,
        // and turning an implant off only needs this removal.
        instance.removeModifier(id);
        // Transient modifiers are not saved, which is why init reapplies them on clone, respawn
        // and start of tracking.
        if (on) instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    /** Distinct per implant kind and modifier. */
    private static Identifier modifierId(Kind kind, String what) {
        // The path keeps modifiers apart per kind and slot, for example
        // implant/lung_filter/extra_0.
        return id("implant/" + kind.id().getPath() + "/" + what);
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
        List<Identifier> fitted = fitted(player);
        if (fitted.isEmpty()) return;
        // Checked every tick but true once per 1200 ticks, one minute at 20 ticks per second;
        // exhaustion scales with the count, so three implants cost 0.6 per minute. Creative
        // players pay nothing.
        if (player.tickCount % 1200 == 0 && !player.isCreative()) { // a minute
            player.causeFoodExhaustion(EXHAUSTION_PER_MINUTE * fitted.size());
        }
        // Every 40 ticks, two seconds, well inside the 300 tick effect duration.
        if (player.tickCount % 40 == 0 && has(player, NIGHT_LENS)) {
            nightLens(player);
        }
    }

    /** Keep an ambient night vision effect up while in the dark; once it is light again, remove only a short ambient
     *  effect, leaving other night vision alone. */
    static void nightLens(ServerPlayer player) {
        // Light is sampled at the eye block, so standing with the head in a lit block counts as
        // light.
        int light = player.level().getMaxLocalRawBrightness(BlockPos.containing(player.getEyePosition()));
        MobEffectInstance now = player.getEffect(MobEffects.NIGHT_VISION);
        if (light <= DARK) {
            // Only refreshes when there is no night vision or the current one is ambient, so a
            // stronger potion effect is never overwritten. Duration 300 outlasts the 40 tick
            // check, so the effect stays continuous while dark.
            if (now == null || now.isAmbient()) player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 300, 0, true, false, true));
        } else if (now != null && now.isAmbient() && now.getDuration() <= 300) {
            player.removeEffect(MobEffects.NIGHT_VISION); // ours only: longer effects are left alone
        }
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
