/*
 * Item class for removable disks whose contents live in a data component on the stack. filesystem
 * reads that component or, when it is absent, returns a fresh empty filesystem; setFilesystem
 * writes one back. Changes therefore persist only when the caller stores the result.
 */
package com.melnevex.tech.computer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A removable disk (floppy or hard disk): a kind shown to programs, a capacity, and its files in
 * the {@code disk_fs} component. A new disk reads as an empty one of its capacity.
 */
public final class StorageMediaItem extends Item {
    private final String kind;
    private final int capacityBytes;

    public StorageMediaItem(Item.Properties properties, String kind, int capacityBytes) {
        super(properties);
        this.kind = kind;
        this.capacityBytes = capacityBytes;
    }

    public String kind() {
        return kind;
    }

    public int capacityBytes() {
        return capacityBytes;
    }

    public static boolean isMedia(ItemStack stack) {
        return stack.getItem() instanceof StorageMediaItem;
    }

    /** The disk's files; an empty disk of the item's capacity when nothing is written yet. */
    public static DiskFilesystem filesystem(ItemStack stack) {
        DiskFilesystem fs = stack.get(ComputerContent.DISK_FS.get());
        if (fs != null) {
            return fs;
        }
        // A stack of some other item still gets a filesystem, with 4000 bytes as its capacity.
        int capacity = stack.getItem() instanceof StorageMediaItem m ? m.capacityBytes : 4000;
        // The fresh filesystem is not attached to the stack; the disk stays unwritten until
        // setFilesystem is called.
        return new DiskFilesystem(capacity);
    }

    public static void setFilesystem(ItemStack stack, DiskFilesystem fs) {
        stack.set(ComputerContent.DISK_FS.get(), fs);
    }
}
