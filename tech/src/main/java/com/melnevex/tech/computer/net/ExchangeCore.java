/*
 * Routes frames for one exchange. online() takes a public number from the Book, sets the card's
 * address to host 1 under it and registers the core on the shared Backbone, which maps numbers to
 * live cores. Each tick() drains up to FRAMES_PER_TICK frames from its own card. It answers lease
 * requests itself and hands any frame for another exchange's public range straight to that
 * exchange's card with one more hop. Going offline only unregisters: the number field is kept but
 * number() reports 0.
 */
package com.melnevex.tech.computer.net;

import java.util.HashMap;
import java.util.Map;

/**
 * The heart of an exchange: while online it holds a public number from the server's address book,
 * answers its own address {@code <prefix>.1}, leases public addresses to the cards on its line (a
 * frame to the exchange, or to everyone, on {@link #LEASE_PORT}: a card without an address can only
 * broadcast), and carries frames between exchanges: a frame on
 * its line for another exchange's public address goes over the backbone and out on that
 * exchange's line.
 */
public final class ExchangeCore {

    /** Port a card asks for a leased address on. */
    public static final int LEASE_PORT = 67;
    /** Frames one tick handles. */
    static final int FRAMES_PER_TICK = 32;
    /** The most exchanges one frame passes. */
    static final int MAX_HOPS = 8;

    /** The public numbering: one number per exchange and leased addresses under it. */
    public interface Book {
        int numberFor(String exchangeId);

        String lease(int number, String hwId);
    }

    /** The exchanges online on a server, by public number. */
    public static final class Backbone {
        /**
         * Shared by every core on a server; each method synchronizes on the backbone, so joins,
         * leaves and lookups see one map.
         */
        private final Map<Integer, ExchangeCore> online = new HashMap<>();

        synchronized void join(int number, ExchangeCore core) {
            online.put(number, core);
        }

        synchronized void leave(int number, ExchangeCore core) {
            // Removes the entry only while it still maps to this core, so a core that has since
            // taken the same number stays joined.
            online.remove(number, core);
        }

        synchronized ExchangeCore at(int number) {
            return online.get(number);
        }
    }

    private final Nic nic;
    private final Backbone backbone;
    private final Book book;
    private final String id;
    private int number;
    private boolean online;

    public ExchangeCore(Nic nic, Backbone backbone, Book book, String id) {
        this.nic = nic;
        this.backbone = backbone;
        this.book = book;
        this.id = id;
    }

    public Nic nic() {
        return nic;
    }

    /** The public number while online, 0 otherwise. */
    public int number() {
        return online ? number : 0;
    }

    /** The public address of host {@code host} under exchange {@code number}: 100.x.y.host. */
    public static String address(int number, int host) {
        // Splits the number into two octets: number 258 gives 100.1.2.host, since 258 >> 8 is 1
        // and 258 & 0xff is 2.
        return "100." + (number >> 8 & 0xff) + "." + (number & 0xff) + "." + host;
    }

    /** The exchange number an address belongs to, or -1 when it is not a public address. */
    static int numberOf(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4 || !parts[0].equals("100")) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[1]) << 8 | Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Power came or went. */
    public void online(boolean on) {
        // A repeated call with the same state does nothing, so join and leave each run once per
        // change.
        if (on == online) {
            return;
        }
        online = on;
        if (on) {
            number = book.numberFor(id);
            nic.setAddress(address(number, 1));
            backbone.join(number, this);
        } else {
            backbone.leave(number, this);
        }
    }

    /** Handles what arrived on the line. */
    public void tick() {
        if (!online) {
            return;
        }
        String own = nic.address();
        // At most FRAMES_PER_TICK frames are handled per tick and the rest wait on the card; an
        // empty queue ends the tick early.
        for (int i = 0; i < FRAMES_PER_TICK; i++) {
            Frame f = nic.poll();
            if (f == null) {
                return;
            }
            // The reply goes to the asker's hardware address, because a card asking for a lease
            // may have no address yet.
            if ((f.to().equals(own) || f.to().equals("*")) && f.port() == LEASE_PORT) {
                nic.send("hw:" + f.fromHw(), f.fromPort(), LEASE_PORT, book.lease(number, f.fromHw()), null);
                continue;
            }
            int target = numberOf(f.to());
            // Drops non-public addresses (-1), number 0, non-lease frames for this exchange's own
            // range, and frames already passed MAX_HOPS times, which bounds loops.
            if (target <= 0 || target == number || f.hops() >= MAX_HOPS) {
                continue;
            }
            ExchangeCore far = backbone.at(target);
            // A frame for an exchange that is absent or not online is dropped without reply; the
            // forwarded copy carries hops + 1.
            if (far != null && far.online) {
                far.nic.forward(new Frame(f.from(), f.fromHw(), f.to(), f.port(), f.fromPort(), f.data(), f.hops() + 1));
            }
        }
    }
}
