/*
 * Handles server-side use of the prayer beads. A sneaking use prints one line per power with its
 * standing and petition terms. A use at or below the plea health threshold runs the two-click
 * final plea, and any other use asks a petition of the devoted power or, without one, the paying
 * power. The two-click plea keeps a per-player confirmation deadline in a static map, which logout
 * and server stop clear. Plea and petition checks and outcomes are left to Petitions.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Prayer beads. Right-click asks the devoted power (or the one that would pay) for its
 * petition; at low health it makes the final plea instead, after a confirming second
 * click. Sneak-right-click lists every power's standing and petition terms.
 */
public final class PrayerBeadsItem extends Item
{
    /** Window for the second click that confirms the final plea. */
    public static final int CONFIRM_TICKS = 100;

    /**
     * Player UUID to the last game tick at which a second click still confirms the plea.
     */
    private static final Map<UUID, Long> SHOWN = new ConcurrentHashMap<>();

    public PrayerBeadsItem(Properties properties)
    {
        super(properties);
    }

    /**
     * Must be called for stale deadlines to be dropped on logout and server stop.
     */
    static void register()
    {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> SHOWN.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SHOWN.clear());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        // The client only reports success; all effects happen on the server copy of the use.
        if (!(player instanceof ServerPlayer sp))
        {
            return InteractionResult.SUCCESS;
        }

        // Using the beads introduces the Divine school.
        Progression.met(sp, School.DIVINE);

        if (sp.isShiftKeyDown())
        {
            for (Power p : Power.values())
            {
                Petitions.Petition pet = Petitions.of(p);
                sp.sendSystemMessage(Component.translatable("message.melnevex_magic.beads.line",
                    Favour.standing(sp, p), pet.title(), Petitions.terms(pet)));
            }
            return InteractionResult.SUCCESS;
        }

        long now = sp.level().getGameTime();

        // Low on health: the final plea, shown once and made on the second click.
        if (sp.getHealth() <= Petitions.PLEA_HEALTH)
        {
            Component why = Petitions.whyNotPlea(sp);

            if (why != null)
            {
                sp.sendOverlayMessage(why);
                return InteractionResult.FAIL;
            }

            Long until = SHOWN.get(sp.getUUID());

            // The deadline is inclusive: shown at tick 1000 gives 1100, so a click at 1100 pleads
            // while one at 1101 shows the prompt again.
            if (until == null || until < now)
            {
                // whyNotPlea just passed, so this plea has a non-null power for the title.
                Petitions.Plea plea = Petitions.plea(sp);
                SHOWN.put(sp.getUUID(), now + CONFIRM_TICKS);
                sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.beads.plea_first",
                    plea.power().title(), plea.chance()));
                return InteractionResult.SUCCESS;
            }

            // Cleared before pleading so the next low-health click starts with a fresh prompt.
            SHOWN.remove(sp.getUUID());
            // Roll is 0 to 99; with a chance of 30, rolls 0 to 29 are granted.
            Petitions.plead(sp, sp.getRandom().nextInt(100));
            return InteractionResult.SUCCESS;
        }

        // Falls back to the payer when no power is devoted; both may leave it null.
        Power power = FavourState.of(sp).devoted().orElse(Favour.payer(sp));

        if (power == null)
        {
            sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.beads.unknown"));
            return InteractionResult.FAIL;
        }
        return Petitions.ask(sp, power) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag)
    {
        tooltip.accept(Component.translatable("item.melnevex_magic.prayer_beads.desc")
            .withColor(0xFFA0937D));
    }
}
