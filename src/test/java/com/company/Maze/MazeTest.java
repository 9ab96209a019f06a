/*
 * Tests the maze generator and its union-find set. The first test captures the printed output of
 * many generations, rebuilds from the printed joins the groups they should form, and checks these
 * against the parent array printed at the end. The second test drives union by rank and path
 * compression on small arrays and checks every entry after each step.
 */
package com.company.Maze;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MazeTest {

    @Test
    void generateMazePrintsExactlyTheSetsOfItsJoins() {
        // Runs 300 times so the check holds across repeated generations, not for a single output.
        for (int run = 0; run < 300; run++) {
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed));
            try {
                new Maze().generateMaze();
            } finally {
                System.setOut(out);
            }
            String text = printed.toString();

            // One label per cell of a grid with four cells per row and twelve cells in all; equal
            // labels mean the same group.
            int[] expected = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
            // Each join is printed as P(a,b), with the two cell indices a and b.
            Matcher join = Pattern.compile("P\\((\\d+),(\\d+)\\)").matcher(text);
            while (join.find()) {
                int a = Integer.parseInt(join.group(1)), b = Integer.parseInt(join.group(2));
                // Joined cells must be neighbours: a vertical step differs by 4, and a horizontal
                // step differs by 1 within one row, so 3 and 4 are rejected because 3/4 is 0 and
                // 4/4 is 1.
                assertTrue(Math.abs(a - b) == 4 || (Math.abs(a - b) == 1 && a / 4 == b / 4), text);
                int from = expected[a], to = expected[b];
                // Merges two groups by relabelling every cell that carries from's label with to's
                // label.
                for (int i = 0; i < expected.length; i++) if (expected[i] == from) expected[i] = to;
            }

            // The twelve parent entries follow the last closing parenthesis and are separated by
            // whitespace.
            String[] values = text.substring(text.lastIndexOf(")") + 1).trim().split("\\s+");
            assertEquals(12, values.length, text);
            int[] parent = new int[12];
            for (int i = 0; i < 12; i++) parent[i] = Integer.parseInt(values[i]);
            // Any two cells must share a printed root exactly when the joins put them in one
            // group.
            for (int a = 0; a < 12; a++) {
                for (int b = 0; b < 12; b++) {
                    assertEquals(expected[a] == expected[b], root(parent, a) == root(parent, b), text);
                }
            }
        }
    }

    /**
     * Follows parent links until it reaches a negative entry, which marks a root.
     */
    private static int root(int[] parent, int x) {
        while (parent[x] >= 0) x = parent[x];
        return x;
    }

    @Test
    void unionSetRanksRootsAndCompressesPaths() {
        UnionSet set = new UnionSet();
        set.initArray(4);
        assertArrayEquals(new int[]{-1, -1, -1, -1}, set.array);

        set.setRoot(0, 1);
        assertArrayEquals(new int[]{1, -2, -1, -1}, set.array, "a tie hangs the first under the second and raises its rank");
        set.setRoot(2, 1);
        assertArrayEquals(new int[]{1, -2, 1, -1}, set.array, "the lower rank goes under, the rank stays");
        set.setRoot(1, 3);
        assertArrayEquals(new int[]{1, -2, 1, 1}, set.array, "the second root goes under a first of higher rank");

        // The chain 0→1→2 lets findRoot show compression: it returns 2 and rewrites entry 0 to
        // point straight at 2.
        set.array = new int[]{1, 2, -1};
        assertEquals(2, set.findRoot(0));
        assertArrayEquals(new int[]{2, 2, -1}, set.array);
        assertTrue(set.isSameRoot(0, 1));
    }
}
