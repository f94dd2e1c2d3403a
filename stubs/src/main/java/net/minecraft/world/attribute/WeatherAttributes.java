// Stand-in for Minecraft's net.minecraft.world.attribute.WeatherAttributes
package net.minecraft.world.attribute;

/** What rain and thunder do to the environment attributes, and the layers that apply them. */
public final class WeatherAttributes {
    /** Rain dims the sky light to four fifths; thunder to two thirds. */
    public static final EnvironmentAttributeMap RAIN = new EnvironmentAttributeMap()
            .with(EnvironmentAttributes.SKY_LIGHT_LEVEL, v -> v * 0.8F);
    public static final EnvironmentAttributeMap THUNDER = new EnvironmentAttributeMap()
            .with(EnvironmentAttributes.SKY_LIGHT_LEVEL, v -> v * (2.0F / 3.0F));

    /** Where the rain and thunder levels are read from. */
    public interface WeatherAccess {
        float rainLevel();

        float thunderLevel();
    }

    private WeatherAttributes() {
    }

    /** Adds, for each attribute rain changes, a layer that blends toward rain and then thunder. */
    public static void addBuiltinLayers(EnvironmentAttributeSystem.Builder builder, WeatherAccess weather) {
        for (EnvironmentAttributeMap.Entry<?, ?> entry : RAIN.entries()) add(builder, entry.attribute(), weather);
    }

    private static <V> void add(EnvironmentAttributeSystem.Builder builder, EnvironmentAttribute<V> attribute, WeatherAccess weather) {
        EnvironmentAttributeMap.Entry<V, ?> rain = RAIN.get(attribute);
        EnvironmentAttributeMap.Entry<V, ?> thunder = THUNDER.get(attribute);
        builder.addPositionalLayer(attribute, (base, pos, biomes) -> {
            V value = base;
            float r = weather.rainLevel();
            float t = weather.thunderLevel();
            if (rain != null && r > 0) value = attribute.type().stateChangeLerp().apply(r, value, rain.applyModifier(value));
            if (thunder != null && t > 0) value = attribute.type().stateChangeLerp().apply(t, value, thunder.applyModifier(value));
            return value;
        });
    }
}
