// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

/** Stream codecs for the plain value types. */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    /** A compound tag, sent in its JSON form. */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = fromCodec(CompoundTag.CODEC);
    StreamCodec<ByteBuf, long[]> LONG_ARRAY = StreamCodec.of((buf, v) -> {
        writeVarInt(buf, v.length);
        for (long l : v) buf.writeLong(l);
    }, buf -> {
        long[] out = new long[readCount(buf, buf.readableBytes() / 8)];
        for (int i = 0; i < out.length; i++) out[i] = buf.readLong();
        return out;
    });

    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private static int readCount(ByteBuf buf, int max) {
        int count = readVarInt(buf);
        if (count < 0 || count > max) throw new DecoderException(count + " elements exceeds the limit of " + max);
        return count;
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, v) -> {
            if (v.length() > maxLength) throw new EncoderException("String too big (was " + v.length() + " characters, max " + maxLength + ")");
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readCount(buf, maxLength * 3);
            String s = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (s.length() > maxLength) throw new DecoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            return s;
        });
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((buf, v) -> {
            if (v.length > maxLength) throw new EncoderException("ByteArray too big (was " + v.length + ", max " + maxLength + ")");
            writeVarInt(buf, v.length);
            buf.writeBytes(v);
        }, buf -> {
            byte[] out = new byte[readCount(buf, maxLength)];
            buf.readBytes(out);
            return out;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> StreamCodec.of((buf, v) -> {
            if (v.size() > max) throw new EncoderException(v.size() + " elements exceeds the limit of " + max);
            writeVarInt(buf, v.size());
            for (V item : v) element.encode(buf, item);
        }, buf -> {
            int count = readCount(buf, max);
            List<V> out = new ArrayList<>(Math.min(count, 65536));
            for (int i = 0; i < count; i++) out.add(element.decode(buf));
            return out;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, v) -> {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(value -> codec.encode(buf, value));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** A value written as its number in {@code ids}. */
    static <T> StreamCodec<ByteBuf, T> idMapper(net.minecraft.core.IdMapper<T> ids) {
        return idMapper(ids::byId, ids::getId);
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> writeVarInt(buf, toId.applyAsInt(v)), buf -> byId.apply(readVarInt(buf)));
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int max) {
        return StreamCodec.of((buf, m) -> {
            if (m.size() > max) throw new EncoderException(m.size() + " elements exceeds the limit of " + max);
            writeVarInt(buf, m.size());
            m.forEach((k, v) -> {
                keys.encode(buf, k);
                values.encode(buf, v);
            });
        }, buf -> {
            int count = readCount(buf, max);
            M out = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) out.put(keys.decode(buf), values.decode(buf));
            return out;
        });
    }

    /** Sends a value in its codec's JSON form. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // Minecraft's fromCodec goes through NBT, not a JSON string, and has no 32767-character
        // cap from STRING_UTF8; here a value whose JSON is longer fails to encode.
        return STRING_UTF8.map(
                s -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(s)).getOrThrow(DecoderException::new),
                v -> codec.encodeStart(JsonOps.INSTANCE, v).getOrThrow(EncoderException::new).toString());
    }
}
