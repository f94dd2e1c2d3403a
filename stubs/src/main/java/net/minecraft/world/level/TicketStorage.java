// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage
package net.minecraft.world.level;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The chunk tickets of a level, by packed chunk position. */
public class TicketStorage extends SavedData {
    /**
     * The codec is a unit codec, so saving writes no tickets and loading always gives an empty
     * storage; the game saves its persistent tickets in this data.
     */
    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("chunks"), TicketStorage::new, Codec.unit((java.util.function.Supplier<TicketStorage>) TicketStorage::new).xmap(java.util.function.Supplier::get, t -> TicketStorage::new));

    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    public List<Ticket> getTickets(long chunk) {
        List<Ticket> list = tickets.get(chunk);
        return list == null ? List.of() : List.copyOf(list);
    }

    public void addTicket(long chunk, Ticket ticket) {
        // A ticket of the same type and level as one already held is added again here, so the
        // chunk holds both; the game's TicketStorage renews the held ticket's timeout and adds
        // nothing.
        tickets.computeIfAbsent(chunk, k -> new ArrayList<>()).add(ticket);
        setDirty();
    }

    /** Removes one ticket of the type and level; whether one was there. */
    public boolean removeTicket(long chunk, Ticket ticket) {
        List<Ticket> list = tickets.get(chunk);
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++) {
            Ticket t = list.get(i);
            if (t.getType() == ticket.getType() && t.getTicketLevel() == ticket.getTicketLevel()) {
                list.remove(i);
                if (list.isEmpty()) tickets.remove(chunk);
                setDirty();
                return true;
            }
        }
        return false;
    }

    /**
     * The lowest level among the chunk's tickets that load it (or, with {@code simulation}, that
     * simulate it); one above {@link net.minecraft.server.level.ChunkLevel#MAX_LEVEL} when none does.
     */
    public int getTicketLevelAt(long chunk, boolean simulation) {
        int level = net.minecraft.server.level.ChunkLevel.MAX_LEVEL + 1;
        for (Ticket ticket : getTickets(chunk)) {
            if (simulation ? ticket.getType().doesSimulate() : ticket.getType().doesLoad()) {
                level = Math.min(level, ticket.getTicketLevel());
            }
        }
        return level;
    }

    /** The chunk's tickets of that kind (as for {@link #getTicketLevelAt}), for messages. */
    public String getTicketDebugString(long chunk, boolean simulation) {
        List<String> out = new ArrayList<>();
        for (Ticket ticket : getTickets(chunk)) {
            TicketType type = ticket.getType();
            if (simulation ? type.doesSimulate() : type.doesLoad()) {
                out.add("level " + ticket.getTicketLevel() + (type.doesTimeout() ? " for " + type.timeout() + " ticks" : ""));
            }
        }
        return out.toString();
    }

    /** Whether any ticket of the level has a type the test accepts. */
    public boolean anyTicket(Predicate<TicketType> test) {
        for (List<Ticket> list : tickets.values()) {
            for (Ticket ticket : list) {
                if (test.test(ticket.getType())) return true;
            }
        }
        return false;
    }

    /** Tickets saved by an earlier session come back active; the stand-in keeps them active throughout. */
    public void activateAllDeactivatedTickets() {
    }

    /** Before a level closes its tickets are kept for the next load; the stand-in keeps them as they are. */
    public void deactivateTicketsOnClosing() {
    }
}
