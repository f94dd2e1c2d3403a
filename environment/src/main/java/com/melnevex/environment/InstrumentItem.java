/*
 * Turns a right-click into an action-bar readout. On the server, use reads the environment at the
 * player's eye block, fetches a forecast only for the barometer and wind vane, and passes both to
 * message. message switches on the Instrument to pick a translation key under
 * message.melnevex_environment.<id> and fills its arguments from the Reading and, where present,
 * the Report, using the small public helpers below for the words.
 */
package com.melnevex.environment;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.environment.hazard.HazardReadouts;
import com.melnevex.environment.hazard.canary.Canary;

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

import org.jspecify.annotations.Nullable;

/** An item that reads the environment where its holder stands; which readout it shows is chosen
    by its {@link Instrument}. */
public class InstrumentItem extends Item implements Instrument.Held {

    private final Instrument instrument;

    public InstrumentItem(Instrument instrument, Item.Properties properties) {
        super(properties);
        this.instrument = instrument;
    }

    @Override
    public Instrument instrument() {
        return instrument;
    }

    /** Ticks before the instrument can be read again. */
    private static final int READ_COOLDOWN = 10;

    /** Reads the environment at the player's eyes on the server and shows it on the action bar. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns without reading; only the server computes the reading and sends the
        // message, so the work is not done twice.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // BlockPos.containing floors the eye position, so eyes at y 64.62 read the block at y 64.
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        Reading r = Environment.read(level, eyes);

        // Only the barometer and the wind vane need the forecast.
        InstrumentForecast.Report weather = instrument == Instrument.BAROMETER
                || instrument == Instrument.WIND_VANE ? InstrumentForecast.read(level, eyes) : null;

        player.sendOverlayMessage(message(instrument, r, weather));
        // Ten ticks is half a second at the normal 20 ticks per second; the cooldown is taken from
        // the stack in the hand that used the item.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), READ_COOLDOWN);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** The readout without a forecast. */
    public static Component message(Instrument instrument, Reading r) {
        // With no forecast, a barometer falls back to its pressure, atmospheres and trend readout,
        // and a wind vane reads the .none message.
        return message(instrument, r, null);
    }

    /** The readout the instrument shows for a reading and, where available, a forecast. */
    public static Component message(Instrument instrument, Reading r,
            InstrumentForecast.@Nullable Report weather) {
        String key = "message.melnevex_environment." + instrument.id();

        // A switch expression over the enum with no default, so adding an Instrument constant
        // fails to compile until it gets a case here.
        return switch (instrument) {
            // With a forecast the argument order is pressure, tendency word, signed change and
            // outlook word; a change of -0.04 would otherwise format as -0.0, while 1.26 prints as
            // +1.3.
            case BAROMETER -> weather != null
                    ? Component.translatable(key + ".local", Units.pressure(r.pressureKpa()),
                            tendency(weather.words()),
                            // changes too small to show print as an unsigned zero
                            Math.abs(weather.change()) < 0.05 ? "0.0"
                                    : String.format(Locale.ROOT, "%+.1f",
                                            weather.change()),
                            forecast(weather))
                    : Component.translatable(key, Units.pressure(r.pressureKpa()),
                            Units.atmospheres(r.pressureAtm()), trend(r.trend()));
            case WIND_VANE -> {
                if (weather == null) {
                    yield Component.translatable(key + ".none");
                }
                WeatherInstruments.Wind wind = weather.wind();
                // A calm wind drops all figures; otherwise the arguments are the Beaufort word,
                // the compass point of wind.from(), the speed to one decimal and the compass point
                // of wind.low().
                yield wind.calm() ? Component.translatable(key + ".calm")
                        : Component.translatable(key,
                        beaufort(wind), WeatherInstruments.compass(wind.from()),
                        String.format(Locale.ROOT, "%.1f", wind.speed()),
                        WeatherInstruments.compass(wind.low()));
            }
            // with at least a metre overhead, the cover is reported as well
            case ALTIMETER -> r.coverM() >= 1.0
                    ? Component.translatable(key + ".under", Units.altitude(r.altitudeM()),
                            Units.metres(r.coverM()))
                    : Component.translatable(key, Units.altitude(r.altitudeM()));
            // Out of water the gauge shows only the .dry message; underwater it gives depth,
            // pressure in atmospheres, light zone and the distance from floorM.
            case DEPTH_GAUGE -> r.underwater()
                    ? Component.translatable(key, Units.metres(r.depthM()),
                        Units.atmospheres(r.pressureAtm()), zone(r.zone()),
                        Units.metres(r.floorM()))
                    : Component.translatable(key + ".dry");
            case THERMOMETER -> Component.translatable(key, Units.celsius(r.temperatureC()), medium(r));
            case DIVE_COMPUTER -> r.underwater()
                    ? Component.translatable(key + ".depth",
                            Units.metres(r.depthM()), Units.atmospheres(r.pressureAtm()))
                    : Component.translatable(key + ".dry");
            case DAVY_LAMP -> HazardReadouts.lamp(r);
            // The mood comes from Canary.settledMood applied to this reading's gas and pressure
            // alone.
            case CANARY_CAGE -> HazardReadouts.canary(
                    Canary.settledMood(r.gas(), r.pressureAtm()));
            // Only the cover depth comes from the reading; the other two arguments are passed as
            // zero.
            case GEOPHONE -> HazardReadouts.geophone(r.coverM(), 0.0, 0.0);
        };
    }

    public static Component trend(Reading.Trend trend) {
        return Component.translatable("trend.melnevex_environment." + trend.name().toLowerCase(Locale.ROOT));
    }

    /** The Beaufort word for the wind. */
    public static Component beaufort(WeatherInstruments.Wind wind) {
        return Component.translatable("wind.melnevex_environment.beaufort."
                + wind.id());
    }

    /** The depth gauge's light zone. */
    public static Component zone(Reading.LightZone zone) {
        return Component.translatable("zone.melnevex_environment." + zone.name().toLowerCase(Locale.ROOT));
    }

    /** The pressure tendency word. */
    public static Component tendency(WeatherInstruments.Tendency words) {
        return Component.translatable("tendency.melnevex_environment." + words.id());
    }

    /** The forecast word, with its snow variant where it applies. */
    public static Component forecast(InstrumentForecast.Report weather) {
        // Outlook.key appends .snow to wet outlooks other than STORM_HERE and THUNDER_SOON in
        // snowing biomes, so RAIN_SOON under snow looks up
        // forecast.melnevex_environment.rain_soon.snow.
        return Component.translatable("forecast.melnevex_environment." + weather.outlook().key(weather.falls()));
    }

    /** The medium the thermometer sits in. */
    public static Component medium(Reading r) {
        // water is named by its salinity
        String name = r.medium() == Reading.Medium.WATER
                ? (r.salt() ? "sea" : "fresh_water")
                : r.medium().name().toLowerCase(Locale.ROOT);

        // Water becomes sea or fresh_water from the salt flag; every other medium uses its
        // lower-case name.
        return Component.translatable("medium.melnevex_environment." + name);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Two tooltip lines: a description for this instrument in gray, then a hint key shared by
        // all instruments in dark gray.
        String key = "item.melnevex_environment." + instrument.id();

        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_environment.instrument.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
