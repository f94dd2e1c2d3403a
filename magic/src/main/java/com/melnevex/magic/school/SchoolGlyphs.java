/*
 * Gathers every school's glyph register into one call, so mod setup attaches all fifteen to the
 * mod bus in one step. The calls share no state and return nothing; each only forwards the bus.
 */
package com.melnevex.magic.school;

import com.melnevex.magic.school.air.AirGlyphs;
import com.melnevex.magic.school.earth.EarthGlyphs;
import com.melnevex.magic.school.eldritch.EldritchGlyphs;
import com.melnevex.magic.school.electric.ElectricGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.school.mind.MindGlyphs;
import com.melnevex.magic.school.necromancy.NecroGlyphs;
import com.melnevex.magic.school.oneiromancy.OneiroGlyphs;
import com.melnevex.magic.school.pestilence.PestilenceGlyphs;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.time.TimeGlyphs;
import com.melnevex.magic.school.voids.VoidGlyphs;
import com.melnevex.magic.school.water.WaterGlyphs;
import com.melnevex.magic.school.witchery.WitcheryGlyphs;
import com.melnevex.magic.school.xenomancy.XenoGlyphs;

import net.neoforged.bus.api.IEventBus;

/** Attaches every school's glyph register to the mod bus. */
public final class SchoolGlyphs {

    /**
     * Each call only attaches that school's deferred register. Its glyphs are built when the
     * registry event fires, not here.
     */
    public static void register(IEventBus modBus) {
        FireGlyphs.register(modBus);
        WaterGlyphs.register(modBus);
        EarthGlyphs.register(modBus);
        AirGlyphs.register(modBus);
        ElectricGlyphs.register(modBus);
        SpaceGlyphs.register(modBus);
        TimeGlyphs.register(modBus);
        VoidGlyphs.register(modBus);
        MindGlyphs.register(modBus);
        OneiroGlyphs.register(modBus);
        EldritchGlyphs.register(modBus);
        PestilenceGlyphs.register(modBus);
        NecroGlyphs.register(modBus);
        XenoGlyphs.register(modBus);
        WitcheryGlyphs.register(modBus);
    }

    /**
     * Static only and never instantiated.
     */
    private SchoolGlyphs() {
    }
}
