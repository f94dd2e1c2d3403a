// Stand-in for Minecraft's net.minecraft.nbt.visitors.CollectFields
package net.minecraft.nbt.visitors;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/** Collects the selected fields of a tag as it is read, skipping the rest. */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> fields;
    private @Nullable CompoundTag result;

    public CollectFields(FieldSelector... fields) {
        this.fields = List.of(fields);
    }

    @Override
    public void visit(CompoundTag tag) {
        CompoundTag picked = new CompoundTag();
        for (FieldSelector field : fields) {
            // Matches by name alone; Minecraft's CollectFields also needs the selector's tag type
            // to match.
            Tag value = tag.get(field.name());
            if (value != null) picked.put(field.name(), value);
        }
        result = picked;
    }

    /** The collected fields, or null when nothing was read. */
    public @Nullable Tag getResult() {
        return result;
    }
}
