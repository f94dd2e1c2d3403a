/*
 * Checks GeneratorSpec.CODEC and the record's own checks, using JSON through Gson and JsonOps. The
 * tests cover a round trip, case-insensitive kind names, errors for unknown kinds, the rule that
 * planet settings go with planet kinds only, and which kinds count as cheap.
 */
package com.melnevex.portals.dim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The recipe a runtime dimension is rebuilt from: how it is read back, and which recipes are refused. */
class GeneratorSpecTest {
    /**
     * Returns the DataResult as it is, so tests can check either the value or the error message.
     */
    private static DataResult<GeneratorSpec> read(String json) {
        return GeneratorSpec.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void aSavedRecipeReadsBackTheSame() {
        GeneratorSpec spec = GeneratorSpec.voidWorld(42L);
        JsonElement saved = GeneratorSpec.CODEC.encodeStart(JsonOps.INSTANCE, spec).getOrThrow();
        // The kind is written in lower case, as "void".
        assertEquals("void", saved.getAsJsonObject().get("kind").getAsString());
        // Record equality compares every field, so the seed 42 has to survive the round trip as
        // well.
        assertEquals(spec, read(saved.toString()).getOrThrow());
    }

    @Test
    void kindsAreReadWhateverTheirCaseAndUnknownKindsAreDataErrors() {
        // Upper-case input still reads as the FLAT constant.
        assertEquals(GeneratorSpec.Kind.FLAT, read("{\"kind\":\"FLAT\"}").getOrThrow().kind());
        // A missing seed reads as 0.
        assertEquals(0L, read("{\"kind\":\"flat\"}").getOrThrow().seed());
        // An unknown kind comes back as an error result rather than an exception, and its message
        // names the bad value.
        DataResult<GeneratorSpec> unknown = read("{\"kind\":\"lava\"}");
        assertTrue(unknown.error().isPresent());
        assertTrue(unknown.error().get().message().contains("unknown generator kind: lava"), unknown.error().get().message());
    }

    @Test
    void planetSettingsBelongToPlanetRecipesOnly() {
        // The constructor itself rejects a planet without settings. The codec below reports the
        // same rule as an error instead.
        assertThrows(IllegalArgumentException.class,
                () -> new GeneratorSpec(GeneratorSpec.Kind.PLANET, 1L, Optional.empty()));
        DataResult<GeneratorSpec> planetWithout = read("{\"kind\":\"planet\"}");
        assertFalse(planetWithout.result().isPresent());
        assertTrue(planetWithout.error().get().message().contains("required for, and only for, a planet generator"));
    }

    @Test
    void onlyFlatVoidAndDebugAreCheap() {
        // Every kind in Kind.values() is checked, so a newly added kind must fit this rule or the
        // test fails.
        for (GeneratorSpec.Kind kind : GeneratorSpec.Kind.values()) {
            boolean cheap = kind == GeneratorSpec.Kind.FLAT || kind == GeneratorSpec.Kind.VOID || kind == GeneratorSpec.Kind.DEBUG;
            assertEquals(cheap, kind.isCheap(), kind.name());
        }
    }
}
