// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder
package net.neoforged.neoforge.attachment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** Something that carries attachments: entities, chunks, levels. */
public interface IAttachmentHolder {

    /** The attachments of every holder, held weakly so holders that go away are let go. */
    final class Store {
        /**
         * Attachments live in this one static map, keyed weakly by holder, not inside each holder
         * as in NeoForge; nothing here writes them to saved data, so they last only while the
         * holder object is reachable.
         */
        private static final Map<IAttachmentHolder, Map<AttachmentType<?>, Object>> DATA =
                Collections.synchronizedMap(new WeakHashMap<>());

        static Map<AttachmentType<?>, Object> of(IAttachmentHolder holder) {
            return DATA.computeIfAbsent(holder, h -> Collections.synchronizedMap(new IdentityHashMap<>()));
        }

        private Store() {
        }
    }

    /** Every attachment this holder has, by type. */
    default Map<AttachmentType<?>, Object> attachments() {
        return Store.of(this);
    }

    default boolean hasData(AttachmentType<?> type) {
        return attachments().containsKey(type);
    }

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        return (T) attachments().computeIfAbsent(type, t -> type.createDefault(this));
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return Optional.ofNullable((T) attachments().get(type));
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    default <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type) {
        return getExistingData(type).orElse(null);
    }

    default <T> @Nullable T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    /** Sets the value and returns the one it replaced, or null; a synced type sends the new value to its players. */
    @SuppressWarnings("unchecked")
    default <T> @Nullable T setData(AttachmentType<T> type, T value) {
        T old = (T) attachments().put(type, value);
        type.sync(this);
        return old;
    }

    default <T> @Nullable T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    /** Removes the value and returns it, or null; a synced type tells its players it is gone. */
    @SuppressWarnings("unchecked")
    default <T> @Nullable T removeData(AttachmentType<T> type) {
        T old = (T) attachments().remove(type);
        if (old != null) type.sync(this);
        return old;
    }

    default <T> @Nullable T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    /** Sends the attachment's value to the players its type syncs to (the stand-in's one joined client). */
    default void syncData(AttachmentType<?> type) {
        type.sync(this);
    }
}
