// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * A component on the wire: its literal text or its translation key with the arguments as
     * components, its colour, then its siblings.
     */
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = new StreamCodec<>() {
        // Uses a binary layout of its own, unlike Minecraft, which writes the component as NBT
        // through CODEC; only text or translation, arguments, colour and siblings survive, so
        // other style such as bold or click events is dropped.
        @Override
        public Component decode(ByteBuf buf) {
            boolean translatable = buf.readBoolean();
            String text = ByteBufCodecs.STRING_UTF8.decode(buf);
            MutableComponent out;
            if (translatable) {
                Object[] args = new Object[ByteBufCodecs.readVarInt(buf)];
                for (int i = 0; i < args.length; i++) args[i] = decode(buf);
                out = Component.translatable(text, args);
            } else {
                out = Component.literal(text);
            }
            if (buf.readBoolean()) out.withColor(buf.readInt());
            int siblings = ByteBufCodecs.readVarInt(buf);
            for (int i = 0; i < siblings; i++) out.append(decode(buf));
            return out;
        }

        @Override
        public void encode(ByteBuf buf, Component value) {
            MutableComponent c = value instanceof MutableComponent m ? m : Component.literal(value.getString());
            buf.writeBoolean(c.getKey() != null);
            if (c.getKey() != null) {
                ByteBufCodecs.STRING_UTF8.encode(buf, c.getKey());
                ByteBufCodecs.writeVarInt(buf, c.getArgs().length);
                for (Object arg : c.getArgs()) encode(buf, arg instanceof Component a ? a : Component.literal(String.valueOf(arg)));
            } else {
                ByteBufCodecs.STRING_UTF8.encode(buf, c.plainCopy().getString());
            }
            buf.writeBoolean(c.getStyle().getColor() != null);
            if (c.getStyle().getColor() != null) buf.writeInt(c.getStyle().getColor().getValue());
            ByteBufCodecs.writeVarInt(buf, c.getSiblings().size());
            for (Component sibling : c.getSiblings()) encode(buf, sibling);
        }
    };

    /** A component wherever a codec writes: its text or translation with arguments, colour and siblings. */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(input, ops));
        }
    };

    /**
     * Identical to the trusted codec in this stub; in Minecraft this one reads through registry
     * ops with a size limit that the trusted one lacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = widen(TRUSTED_CONTEXT_FREE_STREAM_CODEC);

    /** The stream codec for text from a trusted source, such as the server. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = widen(TRUSTED_CONTEXT_FREE_STREAM_CODEC);

    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC =
            widen(ByteBufCodecs.optional(TRUSTED_CONTEXT_FREE_STREAM_CODEC));

    @SuppressWarnings("unchecked")
    private static <B extends ByteBuf, V> StreamCodec<B, V> widen(StreamCodec<ByteBuf, V> codec) {
        return (StreamCodec<B, V>) (StreamCodec<?, V>) codec;
    }

    /**
     * Always writes a map, even for plain unstyled text, which Minecraft collapses to a bare
     * string; style other than colour is dropped.
     */
    private static <T> T write(Component value, DynamicOps<T> ops) {
        MutableComponent c = value instanceof MutableComponent m ? m : Component.literal(value.getString());
        Map<T, T> map = new LinkedHashMap<>();
        if (c.getKey() != null) {
            map.put(ops.createString("translate"), ops.createString(c.getKey()));
            if (c.getArgs().length > 0) {
                map.put(ops.createString("with"), ops.createList(Arrays.stream(c.getArgs())
                        .map(a -> write(a instanceof Component ac ? ac : Component.literal(String.valueOf(a)), ops))));
            }
        } else {
            map.put(ops.createString("text"), ops.createString(c.plainCopy().getString()));
        }
        if (c.getStyle().getColor() != null) map.put(ops.createString("color"), ops.createInt(c.getStyle().getColor().getValue()));
        if (!c.getSiblings().isEmpty()) {
            map.put(ops.createString("extra"), ops.createList(c.getSiblings().stream().map(s -> write(s, ops))));
        }
        return ops.createMap(map);
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        // Takes a bare string or a map but not a list, which Minecraft reads as a first component
        // with the rest appended as siblings.
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) return DataResult.success(Component.literal(plain.get()));
        Optional<String> key = ops.get(input, "translate").flatMap(ops::getStringValue).result();
        MutableComponent out;
        if (key.isPresent()) {
            List<Object> args = new ArrayList<>();
            Optional<java.util.stream.Stream<T>> with = ops.get(input, "with").flatMap(ops::getStream).result();
            if (with.isPresent()) {
                for (T arg : with.get().toList()) {
                    DataResult<Component> one = read(ops, arg);
                    if (one.result().isEmpty()) return one;
                    args.add(one.result().get());
                }
            }
            out = Component.translatable(key.get(), args.toArray());
        } else {
            Optional<String> text = ops.get(input, "text").flatMap(ops::getStringValue).result();
            if (text.isEmpty()) return DataResult.error(() -> "Not a component: " + input);
            out = Component.literal(text.get());
        }
        ops.get(input, "color").flatMap(ops::getNumberValue).result().ifPresent(n -> out.withColor(n.intValue()));
        Optional<java.util.stream.Stream<T>> extra = ops.get(input, "extra").flatMap(ops::getStream).result();
        if (extra.isPresent()) {
            for (T sibling : extra.get().toList()) {
                DataResult<Component> one = read(ops, sibling);
                if (one.result().isEmpty()) return one;
                out.append(one.result().get());
            }
        }
        return DataResult.success(out);
    }

    private ComponentSerialization() {
    }
}
