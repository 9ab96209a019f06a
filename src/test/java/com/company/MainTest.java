/*
 * Runs the program's entry point with no arguments, captures what it prints and checks that the
 * trimmed output is exactly 0.0.
 */
package com.company;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {

    @Test
    void mainSnapsTheRotationDownToAMultipleOf90() {
        // The real stream is kept so the finally block can restore it even if main throws, and
        // later tests then print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("0.0", printed.toString().trim());
    }
}
