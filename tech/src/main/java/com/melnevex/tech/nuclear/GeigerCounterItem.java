package com.melnevex.tech.nuclear;

import com.melnevex.core.condition.RadiationSickness;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Geiger counter: held in either hand, it shows the dose rate ({@link Radiation}), the
 * player's accumulated dose and the bearing of the strongest source over the hotbar, and
 * clicks faster as the rate climbs (log scale). Readouts are throttled server-side to once
 * per {@link #READ_TICKS} ticks per player, and clicks are sent only to the holder.
 */
public final class GeigerCounterItem extends Item {

    /** Readout happens at most once per this many ticks (twice a second). */
    static final int READ_TICKS = 10;

    /**
     * Rate of the latest reading and the game tick it was taken at; the clicks between readouts
     * reuse this rate.
     */
    private record Last(double svh, long at) {}

    /**
     * Keyed by player UUID; entries are only ever added here, never removed, so a departed
     * player's last reading stays until the key is collected.
     */
    private static final Map<UUID, Last> LAST = new WeakHashMap<>();

    public GeigerCounterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Only a counter held in a hand reads; other slots stay silent.
        if (!(owner instanceof ServerPlayer player)) return;
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        // Two held copies must not double the readout — only the main hand reads.
        if (slot == EquipmentSlot.OFFHAND && player.getMainHandItem().getItem() instanceof GeigerCounterItem) return;

        // Game time, not wall time, so a paused or lagging server throttles readouts by ticks
        // actually run.
        long now = level.getGameTime();
        Last last = LAST.get(player.getUUID());
        // A first reading, or one READ_TICKS or more after the last, refreshes the rate and the
        // overlay; otherwise the stored rate carries over.
        if (last == null || now - last.at() >= READ_TICKS) {
            Radiation.Reading r = Radiation.read(level, player);
            last = new Last(r.svh(), now);
            LAST.put(player.getUUID(), last);
            player.sendOverlayMessage(reading(r, player));
        }

        // Click chance from the last reading, rolled every inventoryTick for a continuous rattle.
        if (level.getRandom().nextDouble() < clicksPerTick(last.svh())) {
            // Clicks are placed at the eyes so the holder hears them at full volume wherever they
            // face.
            Vec3 at = player.getEyePosition();
            // A sound packet rather than playSound: only the carrier should hear the clicks.
            player.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_HAT,
                    SoundSource.PLAYERS, at.x, at.y, at.z, 0.35f,
                    1.8f + level.getRandom().nextFloat() * 0.3f, level.getRandom().nextLong()));
        }
    }

    /** Click chance per tick for a dose rate: a faint rattle at low rates, constant clicking at high ones. */
    public static double clicksPerTick(double svh) {
        // Rates are floored at 1e-9 Sv/h so a zero or negative rate cannot reach log10. Example:
        // 1e-5 Sv/h is 2 decades above 0.1 µSv/h.
        double decades = Math.log10(Math.max(svh, 1e-9) / 1e-7);   // decades above 0.1 µSv/h
        // Each decade adds 0.19 to a base of 0.05: 1e-7 gives 0.05, 1e-5 gives 0.43, and from
        // about 1e-2 Sv/h on the chance clamps to 1.0.
        return Math.clamp(0.05 + decades * 0.19, 0.0, 1.0);
    }

    /** The one-liner over the hotbar: the rate (coloured by level), the whole-body dose, and the bearing if there is a source. */
    static Component reading(Radiation.Reading r, ServerPlayer player) {
        String rate = rate(r.svh());
        // Red above 1 mSv/h, gold above 10 µSv/h, green below.
        ChatFormatting color = r.svh() > 1e-3 ? ChatFormatting.RED
                : r.svh() > 1e-5 ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        Component head = Component.translatable("message.melnevex_tech.geiger.rate", rate).withStyle(color);
        // Dose under 1 mSv is left out of the readout as an empty component.
        double dose = RadiationSickness.doseSv(player);
        Component body = dose >= 1e-3
                ? Component.translatable("message.melnevex_tech.geiger.dose", RadiationSickness.format(dose))
                : Component.empty();
        // Sources weaker than 2e-7 Sv/h (0.2 µSv/h) get no bearing; only the rate and dose are
        // shown.
        if (r.strongestAt() == null || r.strongestSvh() < 2e-7) {
            return Component.translatable("message.melnevex_tech.geiger.quiet", head, body);
        }
        Vec3 d = r.strongestAt().subtract(player.getEyePosition());
        String dir = direction(d.x, d.z);  // a source within half a block is "here"
        // Distance counts height; the bearing ignores it.
        long metres = Math.round(Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z));
        return Component.translatable("message.melnevex_tech.geiger.toward",
                head, Component.translatable("message.melnevex_tech.geiger.dir." + dir), metres, body);
    }

    /** Micro/milli/full sieverts per hour: 12.0 µSv/h, 3.4 mSv/h, 40.0 Sv/h. */
    public static String rate(double svh) {
        // Example: 1.2e-5 gives "12.0 µSv/h"; 3.4e-3 gives "3.4 mSv/h". Locale.ROOT keeps the
        // decimal point a dot in every locale.
        if (svh < 1e-3) return String.format(Locale.ROOT, "%.1f \u00b5Sv/h", svh * 1e6);
        if (svh < 1.0) return String.format(Locale.ROOT, "%.1f mSv/h", svh * 1e3);
        // From 100 Sv/h up the decimal is dropped: 250.0 shows as "250 Sv/h".
        return String.format(Locale.ROOT, svh < 100.0 ? "%.1f Sv/h" : "%.0f Sv/h", svh);
    }

    /** Eight-point bearing of (dx, dz) from the reading player — "n" is -z. Within half a block is "here". */
    static String direction(double dx, double dz) {
        // Only x and z count, so a source straight above or below reads "here".
        if (Math.abs(dx) < 0.5 && Math.abs(dz) < 0.5) return "here";
        // atan2(dx, -dz) turns clockwise from -z: (1, 0) gives 90°, (0, 1) gives ±180°.
        double a = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north(-z), 90 = east(+x)
        String[] points = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        // Rounding to the nearest 45° centres each point on its sector; floorMod maps -180° (-4)
        // to index 4 as well.
        return points[Math.floorMod((int) Math.round(a / 45.0), 8)];
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.melnevex_tech.geiger_counter.use").withStyle(ChatFormatting.GRAY));
    }
}
