package com.calvolia.osmentalist.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 4×4 magic square for a chosen target total: every row, column, diagonal, corner 2×2 block,
 * the center 2×2 block and the four corners sum to the target.
 */
public final class MagicSquare {
    private MagicSquare() {}

    /** Smallest supported target. */
    public static final int MIN_TARGET = 34;
    /** Largest supported target. */
    public static final int MAX_TARGET = 999;

    /** A proof group: a title and the cells that sum to the target. */
    public static final class Group {
        public final String title;
        public final int[] cells;

        Group(String title, int... cells) {
            this.title = title;
            this.cells = cells;
        }
    }

    /**
     * Build a magic 4×4 square whose proof groups all sum to {@code target}, randomly rotated and
     * mirrored, as a row-major array.
     *
     * @throws IllegalArgumentException if target is outside MIN_TARGET..MAX_TARGET
     */
    public static int[] build(int target, Random rng) {
        if (!isValidTarget(target))
            throw new IllegalArgumentException("Target out of range: " + target);
        // Four cells depend on target and the rest are 1..12. For example, the top row is
        // target−20+1+12+7 = target. At MIN_TARGET 34 the variable cells are 13..16, so all 16
        // values are distinct, and higher targets keep them above 12.
        int[][] m = {
                {target - 20, 1, 12, 7},
                {11, 8, target - 21, 2},
                {5, 10, 3, target - 18},
                {4, target - 19, 6, 9}};
        // Rotating and mirroring map every proof group onto a proof group (rows to columns,
        // diagonals, blocks, corners), so all sums still hold.
        for (int r = rng.nextInt(4); r > 0; r--) m = rotate(m);
        if (rng.nextBoolean()) m = mirror(m);

        int[] out = new int[16];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                out[r * 4 + c] = m[r][c];
        return out;
    }

    /** The 16 groups that each sum to the target. */
    public static List<Group> proofGroups() {
        List<Group> g = new ArrayList<>();
        for (int r = 0; r < 4; r++)
            g.add(new Group("Every row", r * 4, r * 4 + 1, r * 4 + 2, r * 4 + 3));
        for (int c = 0; c < 4; c++)
            g.add(new Group("Every column", c, c + 4, c + 8, c + 12));
        g.add(new Group("Both diagonals", 0, 5, 10, 15));
        g.add(new Group("Both diagonals", 3, 6, 9, 12));
        g.add(new Group("Every corner block", 0, 1, 4, 5));
        g.add(new Group("Every corner block", 2, 3, 6, 7));
        g.add(new Group("Every corner block", 8, 9, 12, 13));
        g.add(new Group("Every corner block", 10, 11, 14, 15));
        g.add(new Group("The center block", 5, 6, 9, 10));
        g.add(new Group("The four corners", 0, 3, 12, 15));
        return Collections.unmodifiableList(g);
    }

    /** True iff every proof group of {@code cells} sums to {@code target} and all 16 cells are distinct. */
    public static boolean verify(int[] cells, int target) {
        // The group list is rebuilt on each call.
        for (Group g : proofGroups()) {
            int sum = 0;
            for (int c : g.cells) sum += cells[c];
            if (sum != target) return false;
        }
        // distinctness
        for (int i = 0; i < 16; i++)
            for (int j = i + 1; j < 16; j++)
                if (cells[i] == cells[j]) return false;
        return true;
    }

    private static int[][] rotate(int[][] m) {
        int[][] r = new int[4][4];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i][j] = m[3 - j][i];
        return r;
    }

    private static int[][] mirror(int[][] m) {
        int[][] r = new int[4][4];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i][j] = m[i][3 - j];
        return r;
    }

    /** @return whether the target lies in MIN_TARGET..MAX_TARGET */
    public static boolean isValidTarget(int target) {
        return target >= MIN_TARGET && target <= MAX_TARGET;
    }
}
