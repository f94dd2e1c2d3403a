/*
 * Checks the team rules: cleaning and bounding names, unique names whatever their case, which
 * roles may invite, kick, leave or pass leadership, how long invites last, and colour parsing and
 * picking. Each result is turned into "done" or "refused" plus its code, so every rule is asserted
 * as one string.
 */
package com.melnevex.core.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The team rules behind /teams: names, roles, invites and leaving. */
class TeamsTest {
    /**
     * The ids are random because only outcome codes are compared, never the ids themselves.
     */
    private static final UUID LEAD = UUID.randomUUID();
    private static final UUID OTHER = UUID.randomUUID();
    private static final UUID THIRD = UUID.randomUUID();

    private static String said(TeamResult result) {
        return (result.ok() ? "done " : "refused ") + result.code();
    }

    @Test
    void namesAreTidiedThenBounded() {
        // Runs of spaces fold into one and the ends are trimmed.
        assertEquals(Optional.of("Hoof Riders"), Teams.cleanName("  Hoof   Riders "));
        // A § formatting code is removed before the name is kept.
        assertEquals(Optional.of("Red"), Teams.cleanName("§aRed"));
        assertEquals(Optional.of("Rock & Roll!"), Teams.cleanName("Rock & Roll!"));
        // A name made almost entirely of formatting codes is refused.
        assertEquals(Optional.empty(), Teams.cleanName("§a§bx"));
        assertEquals(Optional.empty(), Teams.cleanName("a/b"));
        // One character over NAME_MAX is refused rather than cut short.
        assertEquals(Optional.empty(), Teams.cleanName("x".repeat(Teams.NAME_MAX + 1)));
    }

    @Test
    void aTakenNameIsRefusedWhateverItsCase() {
        Teams teams = new Teams();
        assertEquals("done created", said(teams.create(LEAD, "Lead", "Manes", 0)));
        // " manes " clashes with "Manes" once it is trimmed and compared without case.
        assertEquals("refused name_taken", said(teams.create(OTHER, "Other", " manes ", 0)));
        assertEquals("refused name_invalid", said(teams.create(OTHER, "Other", "?", 0)));
    }

    @Test
    void rolesDecideWhoInvitesAndWhoRemoves() {
        Teams teams = new Teams();
        int id = teams.create(LEAD, "Lead", "Manes", 0).team();
        // Even the leader may not invite someone straight in as LEADER.
        assertEquals("refused not_allowed", said(teams.invite(LEAD, id, OTHER, "Other", TeamRole.LEADER, 0)));
        teams.invite(LEAD, id, OTHER, "Other", TeamRole.MEMBER, 0);
        teams.accept(OTHER, "Other", id, 1);
        // A MEMBER may not invite, not even as GUEST.
        assertEquals("refused not_allowed", said(teams.invite(OTHER, id, THIRD, "Third", TeamRole.GUEST, 2)));
        assertEquals("refused not_allowed", said(teams.kick(OTHER, id, LEAD)));
        assertEquals("refused self", said(teams.kick(LEAD, id, LEAD)));
        // The leader may only leave after passing the role on with setRole.
        assertEquals("refused leader_must_pass", said(teams.leave(LEAD, id)));
        assertEquals("done passed", said(teams.setRole(LEAD, id, OTHER, TeamRole.LEADER)));
        assertEquals("done left", said(teams.leave(LEAD, id)));
        // When the last member leaves, the team is disbanded and team(id) no longer finds it.
        assertEquals("done left_disbanded", said(teams.leave(OTHER, id)));
        assertTrue(teams.team(id).isEmpty());
    }

    @Test
    void anInviteIsRenewedByAnotherAndLapsesAfterItsTime() {
        Teams teams = new Teams();
        int id = teams.create(LEAD, "Lead", "Manes", 0).team();
        assertEquals("done invited", said(teams.invite(LEAD, id, OTHER, "Other", TeamRole.GUEST, 0)));
        assertEquals("done invite_renewed", said(teams.invite(LEAD, id, OTHER, "Other", TeamRole.GUEST, 1000)));
        // The renewed invite runs from 1000 to 1000 + INVITE_MILLIS, so accepting at 1001 +
        // INVITE_MILLIS comes too late.
        assertEquals("refused no_invite", said(teams.accept(OTHER, "Other", id, 1001 + Teams.INVITE_MILLIS)));
        // Once an invite has lapsed, declining it is refused as well.
        assertEquals("refused no_invite", said(teams.decline(OTHER, id, 0)));
    }

    @Test
    void coloursParseByNameOrHexAndFallBackWhenAllAreTaken() {
        // Colour names are trimmed and matched without case.
        assertEquals(OptionalInt.of(0x9be34a), TeamColors.parse(" LIME "));
        assertEquals(OptionalInt.of(0xff0000), TeamColors.parse("#FF0000"));
        assertEquals(OptionalInt.of(0x00ff00), TeamColors.parse("00ff00"));
        // The three-digit hex short form is refused; only six digits parse.
        assertEquals(OptionalInt.empty(), TeamColors.parse("#fff"));
        assertEquals(OptionalInt.empty(), TeamColors.parse("zzzzzz"));
        // The alpha byte is ignored when naming, so 0xff9be34a still reads as lime.
        assertEquals("lime", TeamColors.name(0xff9be34a));
        assertEquals("#123456", TeamColors.name(0x123456));
        List<Integer> all = TeamColors.PALETTE.stream().map(TeamColors.Named::rgb).toList();
        // fresh gives the first palette colour that is not yet taken; with the first taken, that
        // is the second.
        assertEquals(TeamColors.PALETTE.get(1).rgb(), TeamColors.fresh(List.of(all.get(0))));
        // With every palette colour taken, fresh falls back to the first.
        assertEquals(TeamColors.PALETTE.get(0).rgb(), TeamColors.fresh(all));
    }

    @Test
    void aNameThatIsNotOneTokenIsQuotedForSuggestions() {
        assertEquals("Manes", TeamCommands.quoted("Manes"));
        // A name with a space is wrapped in quotes so that it stays one command argument.
        assertEquals("\"Hoof Riders\"", TeamCommands.quoted("Hoof Riders"));
    }
}
