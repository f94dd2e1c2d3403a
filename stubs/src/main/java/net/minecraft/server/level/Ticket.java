// Stand-in for Minecraft's net.minecraft.server.level.Ticket
package net.minecraft.server.level;

/** One ticket on a chunk: its type and its level (lower keeps more around it loaded). */
public final class Ticket {
    private final TicketType type;
    private final int ticketLevel;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
    }

    public TicketType getType() {
        return type;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }
}
