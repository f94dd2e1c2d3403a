/*
 * Handles two server messages on the client. DeskPlace stores the place the rune desk should price
 * its draft on; deskPlace() reads it later. Moment becomes a toast. The moment's school id is
 * resolved first, and its kind then chooses the eyebrow, title and detail. All text comes from
 * translation keys under gui.melnevex_magic.toast. An unknown school or kind shows nothing.
 */
package com.melnevex.magic.client;

import com.melnevex.core.client.ui.UiToast;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Mark;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

/**
 * The client's side of the Grimoire's moments: a toast for each mark, rank,
 * rest and waking the server reports, and the writer's place the desk prices on.
 */
public final class MagicMoments {

    /** The place the server last read about the desk's writer. */
    private static volatile Place deskPlace = Place.STANDARD;

    /** The place the desk prices its draft on. */
    public static Place deskPlace() {
        return deskPlace;
    }

    public static void onDeskPlace(MagicNetwork.DeskPlace payload) {
        deskPlace = payload.place();
    }

    /** Tell the player what moved in their Grimoire. */
    public static void onMoment(MagicNetwork.Moment moment) {
        School school = School.byId(moment.school());
        // A school id the client does not know drops the whole moment, with no toast.
        if (school == null) return;
        Component name = Component.translatable(school.langKey()).withColor(school.accent());
        UiToast toast = switch (moment.kind()) {
            case MagicNetwork.Moment.MARK -> {
                Mark[] marks = Mark.values();
                // The value is read as an index into Mark.values(), clamped into range. A value
                // past the end shows the last mark, and a negative one shows the first.
                Mark mark = marks[Math.clamp(moment.value(), 0, marks.length - 1)];
                yield new UiToast(tr("mark.eyebrow"), Component.translatable(mark.langKey()),
                        tr("mark.detail", name), school.accent()).sound(SoundEvents.PLAYER_LEVELUP);
            }
            // The rank title receives the coloured school name and the new rank number. Its detail
            // lists the shifts.
            case MagicNetwork.Moment.RANK -> new UiToast(tr("rank.eyebrow"), tr("rank.title", name, moment.value()),
                    shifts(moment), school.accent()).sound(SoundEvents.PLAYER_LEVELUP);
            case MagicNetwork.Moment.REST -> new UiToast(tr("rest.eyebrow"), name, tr("rest.detail"), school.accent());
            case MagicNetwork.Moment.WAKE -> new UiToast(tr("wake.eyebrow"), name, tr("wake.detail"), school.accent());
            // An unknown kind yields null, which the check below skips.
            default -> null;
        };
        if (toast != null) UiToast.show(toast);
    }

    /** A rank moment's detail: the weight it added and the paces it moved. */
    private static Component shifts(MagicNetwork.Moment moment) {
        // A rank moment with no shifts says so through the rank.free text instead of listing
        // nothing.
        if (moment.shifts().isEmpty()) return tr("rank.free");
        MutableComponent out = Component.empty();
        boolean first = true;
        for (MagicNetwork.Shift shift : moment.shifts()) {
            School other = School.byId(shift.school());
            // A shift whose school does not resolve is named with the rank.rest text rather than
            // being dropped.
            Component who = other == null ? tr("rank.rest") : Component.translatable(other.langKey());
            // A comma goes before every shift except the first, so two shifts read as "first,
            // second".
            if (!first) out.append(Component.literal(", "));
            out.append(tr("rank.shift", who, shift.before(), shift.after()));
            first = false;
        }
        return out;
    }

    /**
     * Every key gets the toast prefix, so callers pass only the short part, such as "rank.title".
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.toast." + key, args);
    }

    private MagicMoments() {
    }
}
