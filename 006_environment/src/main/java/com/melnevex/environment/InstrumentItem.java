/*
 * Defines the item behind each instrument. A right-click on the server reads the environment at
 * the block containing the player's eyes, turns the reading into a translatable message and shows
 * it on the action bar. message chooses the translation key and its arguments for each instrument,
 * and trend, zone and medium supply nested translatable pieces. These helpers are static and need
 * no item instance. The tooltip adds a description for each instrument and a hint shared by all
 * four.
 */
package com.melnevex.environment;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A handheld readout device.
 *
 * <p>Right-click reads the environment at the player's eyes and shows the
 * result as an action-bar overlay.
 */
public final class InstrumentItem extends Item {

    /**
     * Fixed at construction. It decides which readout this item gives and is what Instrument.held
     * reads back.
     */
    private final Instrument instrument;

    public InstrumentItem(Instrument instrument, Properties properties) {
        super(properties);
        this.instrument = instrument;
    }

    public Instrument instrument() {
        return instrument;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns success without reading. The reading, the message and the cooldown
        // all happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // BlockPos.containing floors each coordinate, so eyes at y 64.62 read the block at y 64.
        Reading r = Environment.read(level, BlockPos.containing(player.getEyePosition()));
        player.sendOverlayMessage(message(instrument, r));
        // ten-tick cooldown between readings.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        return InteractionResult.SUCCESS_SERVER;
    }

    public static Component message(Instrument instrument, Reading r) {
        String key = "message.melnevex_environment." + instrument.id();
        // The switch covers every constant with no default, so adding an Instrument without a case
        // here fails to compile.
        return switch (instrument) {
            case BAROMETER -> Component.translatable(key,
                    Units.pressure(r.pressureKpa()), Units.atmospheres(r.pressureAtm()), trend(r.trend()));
            // Cover below one metre counts as open sky and uses the plain key with altitude only.
            // For example, coverM 3 selects the .under key with altitude and cover as arguments,
            // while coverM 0 selects the plain key.
            case ALTIMETER -> r.coverM() >= 1
                    ? Component.translatable(key + ".under",
                    Units.altitude(r.altitudeM()), Units.metres(r.coverM()))
                    : Component.translatable(key, Units.altitude(r.altitudeM()));
            // Out of water the gauge shows only the .dry key, which takes no arguments.
            case DEPTH_GAUGE -> r.underwater()
                    ? Component.translatable(key, Units.metres(r.depthM()),
                    Units.atmospheres(r.pressureAtm()), zone(r.zone()), Units.metres(r.floorM()))
                    : Component.translatable(key + ".dry");
            case THERMOMETER -> Component.translatable(key, Units.celsius(r.temperatureC()), medium(r));
        };
    }

    /**
     * The key suffix is the constant's name lowercased with Locale.ROOT, so the key does not
     * change with the system's language settings.
     */
    public static Component trend(Reading.Trend trend) {
        return Component.translatable("trend.melnevex_environment." + trend.name().toLowerCase(Locale.ROOT));
    }

    public static Component zone(Reading.LightZone zone) {
        return Component.translatable("zone.melnevex_environment." + zone.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Every medium other than water uses its lowercase constant name as the key suffix.
     */
    public static Component medium(Reading r) {
        // water is named by whether it is salt.
        String name = r.medium() == Reading.Medium.WATER
                ? (r.salt() ? "sea" : "fresh_water")
                : r.medium().name().toLowerCase(Locale.ROOT);
        return Component.translatable("medium.melnevex_environment." + name);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The description key differs for each instrument, while the hint key is the same for all
        // four.
        String key = "item.melnevex_environment." + instrument.id();
        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_environment.instrument.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
