/*
 * Holds a team's id, name, 24-bit colour, friendly-fire flag and members keyed by player UUID, and
 * converts it to and from saved data through CODEC. Both constructors mask the colour and run
 * repair, so a newly built or loaded team with any members has exactly one leader. Public
 * accessors hand out copies or Optionals. The package-private mutators change state directly and
 * do not run repair again.
 */
package com.melnevex.core.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The persistent shape of a team: id, name, colour and its members in order, saved through its codec.
 */
public final class Team {

    /**
     * Only id and name are required; a missing colour, member list or friendly_fire field decodes
     * as the default colour, an empty list and false. Decoding always goes through the
     * five-argument constructor, so loaded data is repaired.
     */
    public static final Codec<Team> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(Team::id),
            Codec.STRING.fieldOf("name").forGetter(Team::name),
            Codec.INT.optionalFieldOf("color", TeamColors.DEFAULT).forGetter(Team::color),
            TeamMember.CODEC.listOf().optionalFieldOf("members", List.of()).forGetter(Team::members),
            Codec.BOOL.optionalFieldOf("friendly_fire", false).forGetter(Team::friendlyFire)
    ).apply(i, Team::new));

    private final int id;
    private String name;
    private int color;
    /**
     * Insertion order decides whom repair promotes and the order members() and ids() report.
     * Putting a UUID that is already present replaces that member in its old position rather than
     * moving it to the end.
     */
    private final LinkedHashMap<UUID, TeamMember> members = new LinkedHashMap<>();
    private boolean friendlyFire;

    /**
     * Sets the flag after delegating, because the four-argument constructor leaves friendlyFire
     * false.
     */
    Team(int id, String name, int color, List<TeamMember> members, boolean friendlyFire) {
        this(id, name, color, members);
        this.friendlyFire = friendlyFire;
    }

    Team(int id, String name, int color, List<TeamMember> members) {
        this.id = id;
        this.name = name;
        // Drops any high byte, so 0xff4d4d4d is stored as 0x4d4d4d.
        this.color = color & 0xffffff;
        // If a UUID appears twice in the list, the later entry wins but keeps the first entry's
        // position.
        for (TeamMember member : members) {
            this.members.put(member.id(), member);
        }
        repair();
    }

    /** Keeps exactly one leader: extra leaders become inviters, and a leaderless team promotes its first member. */
    private void repair() {
        boolean led = false;
        // Walks a snapshot of the values so that entries can be replaced during the loop.
        for (TeamMember member : List.copyOf(members.values())) {
            if (member.role() != TeamRole.LEADER) {
                continue;
            }
            // The first leader in map order keeps the role and each later one becomes an inviter;
            // with leaders A then B, A stays leader and B becomes INVITER.
            if (led) {
                members.put(member.id(), member.withRole(TeamRole.INVITER));
            }
            led = true;
        }
        // An empty team is left without a leader.
        if (!led && !members.isEmpty()) {
            TeamMember first = members.values().iterator().next();
            members.put(first.id(), first.withRole(TeamRole.LEADER));
        }
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int color() {
        return color;
    }

    /**
     * Returns a copy, so callers cannot change the membership through it.
     */
    public List<TeamMember> members() {
        return List.copyOf(members.values());
    }

    public Collection<UUID> ids() {
        return List.copyOf(members.keySet());
    }

    public int size() {
        return members.size();
    }

    public boolean has(UUID player) {
        return members.containsKey(player);
    }

    /** Whether the player is in the team with at least the given role. */
    public boolean has(UUID player, TeamRole least) {
        // A player who is not on the team gives false rather than an error.
        return role(player).map(role -> role.atLeast(least)).orElse(false);
    }

    public Optional<TeamMember> member(UUID player) {
        return Optional.ofNullable(members.get(player));
    }

    public Optional<TeamRole> role(UUID player) {
        TeamMember member = members.get(player);
        return member == null ? Optional.empty() : Optional.of(member.role());
    }

    public Optional<TeamMember> leader() {
        // If no member holds LEADER, for example after a package-private put or remove, this is
        // empty.
        return members.values().stream().filter(m -> m.role() == TeamRole.LEADER).findFirst();
    }

    /** Looks a member up by player name, ignoring case. */
    public Optional<TeamMember> memberNamed(String name) {
        // When names clash it returns the first match in member order.
        return members.values().stream().filter(m -> m.name().equalsIgnoreCase(name)).findFirst();
    }

    void put(TeamMember member) {
        members.put(member.id(), member);
    }

    void remove(UUID player) {
        members.remove(player);
    }

    void rename(String name) {
        this.name = name;
    }

    /** Whether members may hurt each other and each other's pets; off for a new team. */
    public boolean friendlyFire() {
        return friendlyFire;
    }

    void setFriendlyFire(boolean on) {
        this.friendlyFire = on;
    }

    void recolor(int color) {
        this.color = color & 0xffffff;
    }

    /**
     * Unlike ids(), this returns a fresh mutable ArrayList that the caller may change.
     */
    List<UUID> idList() {
        return new ArrayList<>(members.keySet());
    }

    @Override
    public String toString() {
        return "Team[" + id + " " + name + ", " + members.size() + " members]";
    }
}
