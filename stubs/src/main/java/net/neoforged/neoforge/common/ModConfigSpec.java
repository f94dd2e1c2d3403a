// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A config layout built by {@link Builder}: values at dotted paths with defaults and limits. Values
 * read before the spec is loaded throw {@link IllegalStateException}; values read from a file or set are kept in memory
 * and written to the config's file when saved.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) value.spec = this;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void loadDefaults() {
        for (ConfigValue<?> value : values) value.reset();
        loaded = true;
    }

    private java.nio.file.@org.jspecify.annotations.Nullable Path file;

    @Override
    public void useFile(java.nio.file.Path file) {
        this.file = file;
    }

    /** Writes the config file: each value as a {@code key = value} line under its {@code [section]}. */
    public void save() {
        // NeoForge saves through its TOML library, keeping comments. This stub rewrites the file
        // from scratch without comments, and skips saving until useFile has given a path.
        if (file == null) return;
        // Values outside any section come first, before the first [section] head.
        java.util.Map<String, List<String>> sections = new java.util.LinkedHashMap<>(java.util.Map.of("", new ArrayList<>()));
        for (ConfigValue<?> value : values) {
            int dot = value.getPath().lastIndexOf('.');
            sections.computeIfAbsent(dot < 0 ? "" : value.getPath().substring(0, dot), k -> new ArrayList<>())
                    .add(value.getPath().substring(dot + 1) + " = " + write(value.value));
        }
        StringBuilder text = new StringBuilder();
        sections.forEach((section, lines) -> {
            if (!section.isEmpty()) text.append('[').append(section).append("]\n");
            lines.forEach(line -> text.append(line).append('\n'));
        });
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, text);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Config " + file + " could not be written", e);
        }
    }

    /** One value as TOML: a list, a quoted string or enum constant, or a plain boolean or number. */
    private static String write(Object value) {
        if (value instanceof List<?> list) return list.stream().map(ModConfigSpec::write).collect(java.util.stream.Collectors.joining(", ", "[", "]"));
        if (value instanceof String || value instanceof Enum<?>) return "\"" + value + "\"";
        return String.valueOf(value);
    }

    @Override
    public void load(java.io.BufferedReader file) throws java.io.IOException {
        // This stub reads line by line rather than parsing full TOML, so a value must fit on one
        // line and the first ']' ends a section name.
        String section = "";
        for (String line; (line = file.readLine()) != null; ) {
            line = line.strip();
            if (line.startsWith("[")) section = line.substring(1, line.indexOf(']')).strip() + ".";
            int eq = line.indexOf('=');
            if (line.startsWith("#") || line.startsWith("[") || eq < 0) continue;
            String path = section + line.substring(0, eq).strip();
            for (ConfigValue<?> value : values) if (value.getPath().equals(path)) value.parse(line.substring(eq + 1).strip());
        }
    }

    /** One TOML value read as the type of {@code like}: a list, string, boolean, number or enum constant. */
    private static Object read(String text, Object like) {
        if (like instanceof List<?> list) {
            String inner = text.substring(text.indexOf('[') + 1, text.lastIndexOf(']')).strip();
            List<Object> out = new ArrayList<>();
            if (!inner.isEmpty()) for (String part : inner.split(",")) out.add(read(part.strip(), list.isEmpty() ? "" : list.getFirst()));
            return out;
        }
        if (text.startsWith("\"")) text = text.substring(1, text.lastIndexOf('"'));
        if (like instanceof Boolean) return Boolean.parseBoolean(text);
        if (like instanceof Integer) return Integer.parseInt(text);
        if (like instanceof Long) return Long.parseLong(text);
        if (like instanceof Double) return Double.parseDouble(text);
        if (like instanceof Enum<?> constant) return Enum.valueOf(constant.getDeclaringClass(), text);
        return text;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> prefix = new ArrayList<>();

        /**
         * This is ignored in this stub. NeoForge attaches the lines to the next value and writes
         * them into the file.
         */
        public Builder comment(String... lines) {
            return this;
        }

        /**
         * This is also ignored here; NeoForge uses the key to name the next value in its config
         * screen.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String path) {
            prefix.add(path);
            return this;
        }

        public Builder pop() {
            prefix.removeLast();
            return this;
        }

        private String path(String path) {
            return prefix.isEmpty() ? path : String.join(".", prefix) + "." + path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), defaultValue, v -> v != null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(path(path), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                            Supplier<T> newElement, Predicate<Object> validator) {
            // newElement is unused in this stub; NeoForge uses it to make entries added in the
            // config screen.
            return add(new ConfigValue<List<? extends T>>(path(path), defaultValue,
                    v -> v != null && !v.isEmpty() && v.stream().allMatch(validator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                      Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ConfigValue<List<? extends T>>(path(path), defaultValue,
                    v -> v != null && v.stream().allMatch(validator)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    /** One value: its path, default, and current value once loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<T> valid;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<T> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        void reset() {
            value = defaultValue;
        }

        public String getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Config " + path + " read before it was loaded");
            return value;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void parse(String text) {
            set((T) read(text, defaultValue));
        }

        /** Sets the value; one that fails the value's check falls back to the default. */
        public void set(T newValue) {
            // NeoForge's set stores the value unchecked. This stub instead replaces a failing
            // value with the default: with a default of 5, setting 99 on an IntValue in 0..10
            // gives 5.
            value = valid.test(newValue) ? newValue : defaultValue;
        }

        /** Writes the config file of the spec the value belongs to. */
        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, v -> v != null);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, v -> v != null && v >= min && v <= max);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        /**
         * This stub has no getAsDouble, which NeoForge's DoubleValue offers; read the value
         * through get().
         */
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, v -> v != null && v >= min && v <= max);
        }

    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue, v -> v != null);
        }
    }
}
