/*
 * Checks ServerText's English lookup and placeholder filling: arguments fill %s placeholders in
 * order, literally and whatever their type. Unused placeholders stay as written, unknown keys are
 * used as their own format string, and every leaderboard type and event status has an entry.
 */
package net.alrinix.cobblemonleaderboards.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatus;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.network.chat.Component;

class ServerTextTest {
    @Test
    void argumentsFillThePlaceholdersInOrder() {
        // A String, a Component and an int each fill one placeholder in turn.
        assertEquals("Event leaderboard 'spring' created: Battles Won (3).",
                ServerText.literal("cobblemon_leaderboards.event.message.created", "spring", Component.literal("Battles Won"), 3).getString());
        // Replacement text is taken literally, backslashes and dollars included.
        assertEquals("Unknown event leaderboard: C:\\$1",
                ServerText.literal("cobblemon_leaderboards.event.message.unknown_id", "C:\\$1").getString());
        // A placeholder without an argument stays as written.
        assertEquals("Updated 1m ago / next in %s (every %s)",
                ServerText.literal("cobblemon_leaderboards.footer.updated", "1m").getString());
        // text returns the plain translated string, not a Component.
        assertEquals("Leaderboard Wand", ServerText.text("item.cobblemon_leaderboards.wand"));
    }

    @Test
    void unknownKeysFallBackToTheKeyWhichStillFormatsPositionalArguments() {
        assertEquals("cobblemon_leaderboards.no_such_key", ServerText.text("cobblemon_leaderboards.no_such_key"));
        // The unknown key has no placeholder, so the extra argument "x" changes nothing.
        assertEquals("cobblemon_leaderboards.no_such_key", ServerText.literal("cobblemon_leaderboards.no_such_key", "x").getString());
        // %2$s and %1$s pick arguments by position, %1$s may repeat, and %% prints a single
        // percent sign.
        assertEquals("2 before a, then a; 100%", ServerText.literal("%2$s before %1$s, then %1$s; 100%%", "a", 2).getString());
        // Only two arguments are given, so %3$s is left as it is.
        assertEquals("a b %3$s", ServerText.literal("%s %s %3$s", "a", Component.literal("b")).getString());
    }

    @Test
    void everyTypeAndStatusHasItsEnglishText() {
        for (LeaderboardType type : LeaderboardType.values()) {
            // Each type's translation key must resolve to exactly the name that displayName
            // returns.
            assertEquals(type.displayName(), ServerText.text(type.translationKey()), type.name());
            assertEquals(type.displayName(), ServerText.leaderboardType(type));
        }
        assertEquals("Active", ServerText.eventStatus(EventLeaderboardStatus.ACTIVE));
        for (EventLeaderboardStatus status : EventLeaderboardStatus.values()) {
            // Each status must resolve to text other than its own key, which is what a missing
            // entry would return.
            assertNotEquals(status.translationKey(), ServerText.eventStatus(status), status.name());
        }
    }
}
