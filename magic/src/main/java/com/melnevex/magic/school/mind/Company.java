package com.melnevex.magic.school.mind;

import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.core.nerve.NerveSource;
import com.melnevex.core.nerve.NerveSources;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CampfireBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Company — the ways a creature comes to a player of the Mind School.
 *
 * <p>Four ways lead here: <b>taming</b> an animal, <b>breeding</b> animals,
 * <b>curing</b> a zombie villager (the golden apple is fed while it has Weakness,
 * the gift follows once it has converted), and <b>naming</b> a mob with a name tag.
 * Each creature gives one heartstring, once, along with Mind practice.</p>
 *
 * <p>This also hints at the School: the first time a player's nerve slips to
 * uneasy, and when a campfire restores nerve to someone who has not yet met Mind.
 * A lit campfire is where heartstrings are attuned and where the School is rested
 * or woken.</p>
 */
public final class Company {
    private Company() {}

    /**
     * Persistent-data key marking a creature that has already given its heartstring; gift() and
     * given() both read it, so a creature gives at most once.
     */
    private static final String GIVEN = "melnevex_magic.heartstring";

    /** zombie villager → the player whose golden apple began the cure. */
    private static final Map<UUID, UUID> CURING = new ConcurrentHashMap<>();

    /** Why a creature's heart strings toward you. */
    public enum Way {
        TAME, BREED, CURE, NAME
    }

    static void register() {
        // LOWEST priority with a cancel check means other listeners can still veto the tame before
        // any gift is made.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AnimalTameEvent.class, e -> {
            if (e.isCanceled()) return;
            if (e.getTamer() instanceof ServerPlayer p) gift(p, e.getAnimal(), Way.TAME);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BabyEntitySpawnEvent.class, e -> {
            if (e.isCanceled()) return;
            // Company goes to the player who caused the breeding.
            if (e.getCausedByPlayer() instanceof ServerPlayer p && e.getChild() != null) {
                gift(p, e.getChild(), Way.BREED);
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerInteractEvent.EntityInteract.class, Company::interact);
        NeoForge.EVENT_BUS.addListener(LivingConversionEvent.Post.class, Company::converted);
        NeoForge.EVENT_BUS.addListener(NerveEvent.BandChanged.class, Company::firstSlip);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Company::byTheFire);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, Company::rite);
        // The map holds only live entity ids, so it is emptied whenever the server stops.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> CURING.clear());
    }

    // --- The four ways ----------------------------------------------------

    private static void interact(PlayerInteractEvent.EntityInteract event) {
        // Runs on both sides; only the server player continues, so the gift and the CURING entry
        // are made once.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItemStack();
        Entity target = event.getTarget();

        // A dead mob gives nothing. A tag with no custom name, or the same name the mob already
        // has, gives nothing either, so re-tagging cannot farm heartstrings.
        if (stack.is(Items.NAME_TAG) && target instanceof Mob mob && mob.isAlive()) {
            // The rename itself is left to vanilla; a tag bearing a new name begins the bond.
            if (stack.has(DataComponents.CUSTOM_NAME)
                    && !stack.get(DataComponents.CUSTOM_NAME)
                            .equals(mob.getCustomName())) {
                gift(player, mob, Way.NAME);
            }
        } else if (stack.is(Items.GOLDEN_APPLE)
                && target instanceof ZombieVillager zv && zv.hasEffect(MobEffects.WEAKNESS)) {
            // The cure completes later, in converted(); remember who began it.
            CURING.put(zv.getUUID(), player.getUUID());
        }
    }

    private static void converted(LivingConversionEvent.Post event) {
        // Only a zombie villager turning into a villager counts; any other conversion leaves
        // CURING untouched.
        if (!(event.getEntity() instanceof ZombieVillager zv)
                || !(event.getOutcome() instanceof Villager villager)) return;
        // The entry is removed before the player is looked up, so a cure whose player is offline
        // is lost rather than kept.
        UUID by = CURING.remove(zv.getUUID());
        if (by == null || !(villager.level() instanceof ServerLevel level)) return;
        // Returns null when the player is not online, and then nothing is given.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(by);
        if (player != null) gift(player, villager, Way.CURE);
    }

    /** Company begins here. One keepsake, the heart, the practice. */
    public static boolean gift(ServerPlayer player, Entity creature, Way way) {
        // Players never give; every other entity gives once, and the flag is set before any
        // reward.
        if (creature instanceof Player) return false;
        if (creature.getPersistentData().getBooleanOr(GIVEN, false)) return false; // no stacking

        creature.getPersistentData().putBoolean(GIVEN, true);
        ItemStack string = new ItemStack(MindContent.HEARTSTRING.get());
        // When the inventory is full, the item drops at the player instead of being lost.
        if (!player.getInventory().add(string)) player.spawnAtLocation(player.level(), string);
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.HEART, creature.getX(), creature.getY() + creature.getBbHeight() + 0.3,
                creature.getZ(), 3, 0.3, 0.2, 0.3, 0.0);
        level.playSound(null, creature.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.4f);

        Progression.met(player, School.MIND);
        // The first bond ever marks Mind as practised and gives 100, plus the usual 20, for 120 in
        // all. Every later bond gives 20.
        if (!Grimoire.of(player).has(School.MIND, Mark.PRACTISED)) {
            Progression.mark(player, School.MIND, Mark.PRACTISED);
            Progression.practise(player, School.MIND, 100d);
        }
        Progression.practise(player, School.MIND, 20d); // practice for each new bond
        // A null connection means a player with no client, such as a test player, so the message
        // is skipped but the rewards still apply.
        if (player.connection != null) {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.mind.heartstring." + way.name().toLowerCase(Locale.ROOT),
                    creature.getName()));
        }
        return true;
    }

    // --- What the School notices -------------------------------------------

    private static void firstSlip(NerveEvent.BandChanged event) {
        ServerPlayer player = event.getPlayer();
        // Fires only on a change for the worse that ends at UNEASY or beyond; a recovery, or a
        // slip to a milder band, is ignored.
        if (!event.worse() || !event.getTo().atLeast(NerveBand.UNEASY)) return;
        var state = MindContent.state(player);
        // The hinted flag persists and survives death, so the message is sent at most once per
        // player.
        if (state.hinted() || player.connection == null) return;
        MindContent.setState(player, new MindContent.MindState(true));
        player.sendSystemMessage(Component.translatable("message.melnevex_magic.mind.first_slip"));
    }

    /** A campfire restoring nerve introduces the School, checked every 40 ticks. */
    private static void byTheFire(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Adding the entity id spreads the checks across ticks; for example, id 7 is checked when
        // the game time is 33, 73, 113 and so on.
        if ((player.level().getGameTime() + player.getId()) % 40 != 0) return;
        // Once Mind is met, this does nothing more, so the introduction happens once.
        if (player.connection == null || Grimoire.of(player).met(School.MIND)) return;
        for (NerveSource src : Nerve.state(player).sources()) {
            // Only counts while the campfire is actually restoring nerve, with a positive rate and
            // nerve below its maximum.
            if (src.id().equals(NerveSources.CAMPFIRE) && src.perMinute() > 0f && Nerve.get(player) < Nerve.max(player)) {
                Progression.met(player, School.MIND);
                player.sendOverlayMessage(Component.translatable("message.melnevex_magic.mind.by_the_fire"));
                return;
            }
        }
    }

    // --- The rite ----------------------------------------------------------

    private static void rite(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        Player who = event.getEntity();
        boolean attuning = stack.is(MindContent.HEARTSTRING.get());
        // Resting needs an empty main hand, sneaking, and Mind already met, so the off-hand pass
        // with an empty hand does not toggle it twice.
        boolean resting = stack.isEmpty() && who.isShiftKeyDown()
                && event.getHand() == InteractionHand.MAIN_HAND && Grimoire.of(who).met(School.MIND);
        if (!attuning && !resting) return;
        BlockPos pos = event.getPos();
        // Cancelled on both sides before the server check, so neither side goes on to place or use
        // the item normally.
        if (!CampfireBlock.isLitCampfire(event.getLevel().getBlockState(pos))) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(who instanceof ServerPlayer player)) return;
        if (attuning) {
            attune(player, stack);
        } else {
            // Toggles: a rested School is woken, and a woken one is rested.
            boolean rest = !Grimoire.of(player).rested(School.MIND);
            Progression.rest(player, School.MIND, rest);
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.practice." + (rest ? "rested" : "woken"),
                    Component.translatable(School.MIND.langKey())));
        }
    }

    /** The rite outcome string — i18n suffix on {@code message.melnevex_magic.mind.}. */
    public static String attune(ServerPlayer player, ItemStack stack) {
        Progression.met(player, School.MIND);
        Grimoire book = Grimoire.of(player);
        Component name = new ItemStack(MindContent.HEARTSTRING.get()).getHoverName();
        String key;
        // Order matters. An attuned player is told first and nothing is spent; attuning needs Mind
        // practised; only then is the count checked.
        if (book.has(School.MIND, Mark.ATTUNED)) {
            key = "attuned_already";
        } else if (!book.has(School.MIND, Mark.PRACTISED)) {
            key = "attune_first";
        } else if (stack.getCount() < 2 && !player.isCreative()) {
            key = "attune_short";
        } else {
            if (!player.isCreative()) stack.shrink(2);
            Progression.mark(player, School.MIND, Mark.ATTUNED);
            key = "attuned";
        }
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_magic.mind." + key, 2, name));
        return key;
    }

    /** Whether this creature has already given its heartstring. */
    public static boolean given(@Nullable LivingEntity creature) {
        // Null is treated as a creature that has not given.
        return creature != null && creature.getPersistentData().getBooleanOr(GIVEN, false);
    }
}
