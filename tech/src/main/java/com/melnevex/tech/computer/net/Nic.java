package com.melnevex.tech.computer.net;

import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One network card: its hardware and plain address, its inbox and counters, and the owner it works for.
 */
public final class Nic {

    /**
     * What holds a card.
     */
    public interface Owner {
        /**
         * Whether the owner is attached, so a walk from its card can be trusted.
         */
        boolean attached();

        /**
         * Whether the card takes frames.
         */
        boolean online();

        /**
         * Called for every frame arriving, also one a full inbox drops.
         */
        void arriving(Nic nic);
    }

    /**
     * The default owner: always attached and online, ignoring arrivals.
     */
    public static final Owner LOOSE = new Owner() {
        public boolean attached() { return true; }
        public boolean online() { return true; }
        public void arriving(Nic card) { }
    };

    /**
     * The most frames an inbox holds.
     */
    public static final int INBOX = 64;

    /**
     * The longest address a card takes.
     */
    public static final int MAX_ADDRESS = 32;

    private final String hw;
    private final boolean promiscuous;
    private final Supplier<@Nullable ServerLevel> level;
    private final Supplier<List<Object>> segments;
    private final ArrayDeque<Frame> inbox = new ArrayDeque<>();
    private String address = "";
    private long sent, received, dropped;
    private Owner owner = LOOSE;
    private @Nullable String id;
    private @Nullable NetLinks links;

    /**
     * A card with no owner yet.
     */
    public Nic(String hw, boolean promiscuous, Supplier<@Nullable ServerLevel> level,
            Supplier<List<Object>> segments) {
        this.hw = hw;
        this.promiscuous = promiscuous;
        this.level = level;
        this.segments = segments;
    }

    /**
     * Sets the card's id, owner and links.
     */
    public Nic own(String id, Owner owner, @Nullable NetLinks links) {
        this.id = id;
        this.owner = owner;
        this.links = links;
        return this;
    }

    /**
     * The hardware address.
     */
    public String hw() { return hw; }

    /**
     * Whether the card takes every frame and may send under another name.
     */
    public boolean promiscuous() { return promiscuous; }

    /**
     * The plain address, empty when unset.
     */
    public String address() { return address; }

    /**
     * Frames sent.
     */
    public long sent() { return sent; }

    /**
     * Frames taken into the inbox.
     */
    public long received() { return received; }

    /**
     * Frames lost to a full inbox.
     */
    public long dropped() { return dropped; }

    /**
     * The id given by {@link #own}, or null before that.
     */
    public @Nullable String id() { return id; }

    /**
     * The owner.
     */
    public Owner owner() { return owner; }

    /**
     * The links it shares; null for a card that keeps none.
     */
    public @Nullable NetLinks links() { return links; }

    /**
     * Whether the owner lets the card take frames.
     */
    public boolean online() { return owner.online(); }

    /**
     * The level the card is in, or null.
     */
    @Nullable ServerLevel level() { return level.get(); }

    List<Object> segments() { return segments.get(); }

    /**
     * Sets the plain address the card answers to, trimmed.
     *
     * @throws IllegalArgumentException when it could never be an address
     */
    public void setAddress(String address) {
        String a = address.trim();
        // Rejects forms that would clash with the broadcast "*" or with hardware addresses of the
        // form "hw:…". An empty address after trimming is allowed and means unset.
        if (a.length() > MAX_ADDRESS || a.contains(" ") || a.equals("*") || a.startsWith("hw:")) {
            throw new IllegalArgumentException("not a usable address: " + address);
        }
        this.address = a;
    }

    /**
     * Whether the card takes a frame: every frame when promiscuous, otherwise broadcasts and frames to its hardware or
     * plain address.
     */
    boolean accepts(Frame f) {
        if (promiscuous) return true;
        String to = f.to();
        // An empty address never matches, so frames to "" reach only promiscuous cards.
        return to.equals("*") || to.equals("hw:" + hw) || !address.isEmpty() && to.equals(address);
    }

    void deliver(Frame f) {
        // The owner hears every arrival, even one dropped below because the inbox is full.
        owner.arriving(this);
        // Keeps the oldest 64 frames; new ones are dropped and counted, not older ones evicted.
        if (inbox.size() >= INBOX) { dropped++; return; }
        inbox.addLast(f);
        received++;
    }

    /**
     * The oldest unread frame, or null.
     */
    public @Nullable Frame poll() {
        return inbox.pollFirst();
    }

    /**
     * How many frames are waiting in the inbox, from 0 to INBOX.
     */
    public int waiting() {
        return inbox.size();
    }

    /**
     * Sends a frame from this card and returns how many cards took it.
     */
    public int send(String to, int port, int fromPort, Object data, @Nullable String from) {
        // Only a promiscuous card may send under another name.
        String sender = promiscuous && from != null && !from.isEmpty() ? from : address;
        // Counted before sending, so a frame nobody takes still counts as sent.
        sent++;
        // New frames start at hop 0.
        return NetFabric.send(this, new Frame(sender, hw, to, port, fromPort, data, 0));
    }

    /**
     * Sends a frame on unchanged.
     */
    int forward(Frame f) {
        sent++;
        // The frame goes out unchanged, hop count included.
        return NetFabric.send(this, f);
    }

    /**
     * Clears the address and the inbox; the counters stay.
     */
    public void reset() {
        address = "";
        inbox.clear();
    }

    /**
     * Saves the address, the counters and the unread frames.
     */
    public void save(ValueOutput out) {
        out.putString("Address", address);
        out.putLong("Sent", sent);
        out.putLong("Received", received);
        out.putLong("Dropped", dropped);
        // The inbox key is written only when frames are waiting, so an empty inbox loads back from
        // the absent-key fallback.
        if (!inbox.isEmpty()) out.store("InboxBytes", Codec.BYTE_BUFFER,
                ByteBuffer.wrap(FrameCodec.bytes(new ArrayList<>(inbox))));
    }

    /**
     * Loads what {@link #save} wrote; without inbox bytes the unread frames come from a Base64 "Inbox" string.
     */
    public void load(ValueInput in) {
        address = in.getStringOr("Address", "");
        sent = in.getLongOr("Sent", 0);
        received = in.getLongOr("Received", 0);
        dropped = in.getLongOr("Dropped", 0);
        inbox.clear();
        // Binary "InboxBytes" wins; the Base64 "Inbox" string is read only when it is absent.
        List<Frame> saved = in.read("InboxBytes", Codec.BYTE_BUFFER)
                .map(Nic::bytes).map(FrameCodec::frames)
                .orElseGet(() -> FrameCodec.decode(in.getStringOr("Inbox", "")));
        // Trims a saved inbox to INBOX frames, keeping the oldest.
        for (Frame f : saved) if (inbox.size() < INBOX) inbox.addLast(f);
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        // Reads from a duplicate so the stored buffer's position is left unchanged.
        b.duplicate().get(out);
        return out;
    }
}
