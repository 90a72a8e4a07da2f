/*
 * Checks pure layout helpers in BoardLayout: the largest grid a board size allows, the grid chosen
 * for a number of content lines within given limits, and how a footer splits into at most two
 * lines. String::length serves as the width measure, so widths equal character counts.
 */
package net.alrinix.cobblemonleaderboards.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.alrinix.cobblemonleaderboards.client.BoardLayout.FooterLines;
import net.alrinix.cobblemonleaderboards.client.BoardLayout.GridDimensions;

class BoardLayoutTest {
    private static GridDimensions grid(int columns, int rows) {
        return new GridDimensions(columns, rows);
    }

    @Test
    void boardSizeGivesItsLargestGrid() {
        // Zero and negative sizes still give a non-empty grid.
        assertEquals(grid(1, 6), BoardLayout.maxGridForBoard(0, -3));
        assertEquals(grid(1, 10), BoardLayout.maxGridForBoard(2, 2));
        assertEquals(grid(2, 14), BoardLayout.maxGridForBoard(3, 3));
        assertEquals(grid(3, 20), BoardLayout.maxGridForBoard(4, 4));
        assertEquals(grid(4, 15), BoardLayout.maxGridForBoard(5, 3));
        assertEquals(grid(4, 25), BoardLayout.maxGridForBoard(5, 5));
        // A board larger than 5x5 gets the same grid as 5x5.
        assertEquals(grid(4, 25), BoardLayout.maxGridForBoard(8, 9));
    }

    @Test
    void contentGridFitsTheLinesInTheBestScoredShape() {
        // Ten lines within at most 4 columns and 25 rows come out as 4x3 (12 cells); seven lines
        // within 2x10 come out as 2x4.
        assertEquals(grid(4, 3), BoardLayout.resolveContentGrid(4, 25, 10));
        assertEquals(grid(2, 4), BoardLayout.resolveContentGrid(2, 10, 7));
        // A tie keeps the narrower grid.
        assertEquals(grid(1, 2), BoardLayout.resolveContentGrid(2, 2, 2));
        // More lines than any grid holds: one column clipped to the row limit.
        assertEquals(grid(1, 5), BoardLayout.resolveContentGrid(1, 5, 12));
        // Zero lines, or zero column and row limits, still give a 1x1 grid.
        assertEquals(grid(1, 1), BoardLayout.resolveContentGrid(4, 25, 0));
        assertEquals(grid(1, 1), BoardLayout.resolveContentGrid(0, 0, 3));
    }

    @Test
    void footerSplitsAtSeparatorsOrInHalfWhenTooWide() {
        FooterLines none = BoardLayout.splitFooter("", String::length, 100);
        assertEquals(new FooterLines(null, null), none);
        assertEquals(0, none.lineCount());
        assertEquals(new FooterLines("a", "b"), BoardLayout.splitFooter("a | b", String::length, 100));
        // With four parts the expected pair is "a | b" and "c"; "d" appears in neither line.
        assertEquals(new FooterLines("a | b", "c"), BoardLayout.splitFooter("a | b | c | d", String::length, 100));
        FooterLines fits = BoardLayout.splitFooter("short", String::length, 5);
        assertEquals(new FooterLines("short", null), fits);
        assertEquals(1, fits.lineCount());
        FooterLines halves = BoardLayout.splitFooter("hello world", String::length, 5);
        assertEquals(new FooterLines("hello", "world"), halves);
        assertEquals(2, halves.lineCount());
        // A separator split is kept even when a part is still too wide.
        assertEquals(new FooterLines("updated 5m ago", "next in 1m"), BoardLayout.splitFooter("updated 5m ago | next in 1m", String::length, 3));
        FooterLines single = BoardLayout.splitFooter("x", String::length, 0);
        // A maximum width of 0 gives "x" plus an empty second line, and lineCount counts only the
        // non-empty one.
        assertEquals(new FooterLines("x", ""), single);
        assertEquals(1, single.lineCount());
    }
}
