/*
 * Records whose token an item carries, as a UUID and a name. It has a Codec for saved item data
 * and a StreamCodec for the network, and both carry the same two fields in the order who, then
 * name.
 */
package com.melnevex.magic.school.witchery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A token of someone: a lock of hair, a scrap of cloth; who it is of, and their name. */
public record Token(UUID who, String name) {

    public static final Codec<Token> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("who").forGetter(Token::who),
            Codec.STRING.fieldOf("name").forGetter(Token::name)
    ).apply(i, Token::new));

    public static final StreamCodec<ByteBuf, Token> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, Token::who,
            ByteBufCodecs.STRING_UTF8, Token::name,
            Token::new);
}
