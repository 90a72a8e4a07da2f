/*
 * Derives layout numbers for a board from its width and height: padding, header and footer scale
 * limits, a body scale clamp, column padding, and the column-by-row grid its lines fill.
 * maxGridForBoard gives the largest grid a board size allows, and resolveContentGrid narrows that
 * to the best-scoring grid for the actual line count. splitFooter breaks footer text into at most
 * two lines. Every method is static and keeps no state.
 */
package net.alrinix.cobblemonleaderboards.client;

import java.util.function.ToIntFunction;

public final class BoardLayout {
    private static final GridDimensions EMPTY_GRID = new GridDimensions(1, 1);

    private BoardLayout() {
    }

    /**
     * Sizes 1 and 2 share the smallest padding, and every size above 3 gets the largest, e.g.
     * width 5 returns 22.
     */
    public static int padX(int width) {
        return switch (width) {
            case 1, 2 -> 14;
            case 3 -> 18;
            default -> 22;
        };
    }

    public static int padTop(int height) {
        return switch (height) {
            case 1, 2 -> 14;
            case 3 -> 18;
            default -> 22;
        };
    }

    /**
     * Runs 4 larger than padTop at each size, e.g. height 3 gives 22 against 18.
     */
    public static int padBottom(int height) {
        return switch (height) {
            case 1, 2 -> 18;
            case 3 -> 22;
            default -> 26;
        };
    }

    public static float headerMaxScale(int height) {
        return height <= 2 ? 0.90F : 1.00F;
    }

    public static float footerMaxScale(int height) {
        if (height <= 2) {
            return 0.70F;
        }
        return height == 3 ? 0.76F : 0.82F;
    }

    /**
     * Returns 8 for widths of 4 or more and 7 otherwise.
     */
    public static int columnInnerPadding(int width) {
        return Math.max(6, width >= 4 ? 8 : 7);
    }

    /**
     * Limits a body scale to 0.60..1.15, e.g. 1.3 becomes 1.15 and 0.5 becomes 0.60.
     */
    public static float clampBodyScale(float value) {
        if (value > 1.15F) {
            return 1.15F;
        }
        if (value < 0.60F) {
            return 0.60F;
        }
        return value;
    }

    /**
     * Sizes below 1 count as 1. Row limits grow with both dimensions, e.g. width 3 and height 4
     * give 2 columns by 18 rows.
     */
    public static GridDimensions maxGridForBoard(int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int columns = switch (safeWidth) {
            case 1, 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            default -> 4;
        };
        int rows = switch (safeHeight) {
            case 1 -> 6;
            case 2 -> 10;
            case 3 -> safeWidth <= 2 ? 13 : (safeWidth == 3 ? 14 : 15);
            case 4 -> safeWidth <= 2 ? 17 : (safeWidth == 3 ? 18 : 20);
            default -> safeWidth <= 2 ? 20 : (safeWidth == 3 ? 22 : 25);
        };
        return new GridDimensions(columns, rows);
    }

    /**
     * Tries each column count up to maxColumns with just enough rows for all lines, skipping any
     * that need more than maxRows, and keeps the highest score; ties keep the earlier grid.
     * Example: max 3x10 and 10 lines score 1x10 at 0.70, 2x5 at 0.625 and 3x4 at about 0.713, so 3
     * columns by 4 rows wins.
     */
    public static GridDimensions resolveContentGrid(int maxColumns, int maxRows, int lineCount) {
        maxColumns = Math.max(1, maxColumns);
        maxRows = Math.max(1, maxRows);
        lineCount = Math.max(0, lineCount);
        if (lineCount <= 0) {
            return EMPTY_GRID;
        }

        // Starting grid, returned unchanged when no column count fits every line within maxRows.
        GridDimensions best = new GridDimensions(1, Math.min(maxRows, lineCount));
        float bestScore = scoreGrid(best.columns(), best.rows(), maxColumns, maxRows, lineCount);
        for (int columns = 1; columns <= maxColumns; columns++) {
            int rows = (int) Math.ceil(lineCount / (double) columns);
            if (rows > maxRows) {
                continue;
            }

            GridDimensions candidate = new GridDimensions(columns, rows);
            float score = scoreGrid(columns, rows, maxColumns, maxRows, lineCount);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    public static FooterLines splitFooter(String footer, ToIntFunction<String> textWidth, float maxTextWidth) {
        if (footer == null || footer.isEmpty()) {
            return new FooterLines(null, null);
        }

        String line1 = footer;
        String line2 = null;
        String[] parts = footer.split(" \\| ");
        if (parts.length >= 3) {
            line1 = parts[0] + " | " + parts[1];
            line2 = parts[2];
        } else if (parts.length == 2) {
            line1 = parts[0];
            line2 = parts[1];
        }

        if (line2 == null && textWidth.applyAsInt(line1) > maxTextWidth) {
            int splitIndex = Math.max(1, line1.length() / 2);
            line2 = line1.substring(splitIndex).trim();
            line1 = line1.substring(0, splitIndex).trim();
        }

        return new FooterLines(line1, line2);
    }

    /**
     * Width use and height use each weigh 0.45 and fill ratio 0.10, so covering the allowed space
     * counts for more than avoiding empty cells.
     */
    private static float scoreGrid(int columns, int rows, int maxColumns, int maxRows, int lineCount) {
        float widthUse = (float) columns / maxColumns;
        float heightUse = (float) rows / maxRows;
        float fillRatio = (float) lineCount / (columns * rows);
        return widthUse * 0.45F + heightUse * 0.45F + fillRatio * 0.10F;
    }

    public record GridDimensions(int columns, int rows) {
        public int capacity() {
            return columns * rows;
        }
    }

    public record FooterLines(String first, String second) {
        /**
         * Counts 0 whenever first is null or empty, even if second has text.
         */
        public int lineCount() {
            if (first == null || first.isEmpty()) {
                return 0;
            }
            return second == null || second.isEmpty() ? 1 : 2;
        }
    }
}
