// Stand-in for Minecraft's net.minecraft.server.level.TicketType
package net.minecraft.server.level;

/**
 * A kind of chunk ticket: how long it lasts ({@code timeout} ticks, 0 for ever) and what it does
 * (flags: 1 persist, 2 loading, 4 simulation, 8 keep the dimension active).
 */
public final class TicketType {
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;

    public static final TicketType PLAYER_LOADING = new TicketType(0L, FLAG_LOADING);
    public static final TicketType PLAYER_SIMULATION = new TicketType(0L, FLAG_SIMULATION);
    public static final TicketType PORTAL = new TicketType(300L, FLAG_LOADING | FLAG_SIMULATION);
    public static final TicketType UNKNOWN = new TicketType(1L, FLAG_LOADING);

    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() {
        return timeout;
    }

    public boolean doesTimeout() {
        return timeout != 0L;
    }

    public boolean persist() {
        return (flags & FLAG_PERSIST) != 0;
    }

    public boolean doesLoad() {
        return (flags & FLAG_LOADING) != 0;
    }

    public boolean doesSimulate() {
        return (flags & FLAG_SIMULATION) != 0;
    }
}
