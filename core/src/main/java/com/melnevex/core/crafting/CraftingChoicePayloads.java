package com.melnevex.core.crafting;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Payloads that let a player see which recipes their crafting grid matches and choose one.
public final class CraftingChoicePayloads {

/** The selectable recipes a crafting grid currently matches, server -> client. */
    public record Sync(int menuId, int revision, List<Identifier> recipes, int selected)
        implements CustomPacketPayload {
	/**
	 * The id paths here must stay equal on both sides, or the payload types will not be
	 * recognised.
	 */
	public static final Type<Sync> TYPE = CraftingChoicePayloads.type("crafting_choices");
	/**
	 * Field order on the wire is menu id, revision, recipe list, selected index; the list decode
	 * rejects more than 4096 ids.
	 */
	public static final StreamCodec<ByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT,
		Sync::menuId,
		ByteBufCodecs.VAR_INT,
		Sync::revision,
		Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(4096)),
		Sync::recipes,
		ByteBufCodecs.VAR_INT,
		Sync::selected,
		Sync::new
	);

	/**
	 * Copies the list so a later change to the caller's list cannot alter a payload already built
	 * or queued.
	 */
	public Sync {
		recipes = List.copyOf(recipes);
	}

	@Override
	public Type<Sync> type() {
		return TYPE;
	}
}

/** The recipe id the player selected, client -> server. */
    public record Select(int menuId, int revision, Identifier recipe) implements CustomPacketPayload {
	public static final Type<Select> TYPE = CraftingChoicePayloads.type("select_crafting_recipe");
	public static final StreamCodec<ByteBuf, Select> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT,
		Select::menuId,
		ByteBufCodecs.VAR_INT,
		Select::revision,
		Identifier.STREAM_CODEC,
		Select::recipe,
		Select::new
	);

	@Override
	public Type<Select> type() {
		return TYPE;
	}
}

/** A request to resend the crafting choices: the menu id the client believes is current. */
    public record Refresh(int menuId) implements CustomPacketPayload {
	public static final Type<Refresh> TYPE = CraftingChoicePayloads.type("refresh_crafting_choices");
	public static final StreamCodec<ByteBuf, Refresh> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(
		Refresh::new,
		Refresh::menuId
	);

	@Override
	public Type<Refresh> type() {
		return TYPE;
	}
}

/**
 * Holder for the payload records only.
 */
private CraftingChoicePayloads() {
}

/**
 * All payload ids share the melnevex_core namespace; only the path differs.
 */
private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
	return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melnevex_core", path));
}
}
