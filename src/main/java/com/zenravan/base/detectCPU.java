/*
 * Scans /proc/cpuinfo line by line and returns 1 at the first Features line listing neon or asimd,
 * 0 otherwise or on a read error.
 */
package com.zenravan.base;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class detectCPU {
    // non-zero when the CPU reports NEON (ARMv8 calls it "asimd")
    public static int isNeon() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each pattern requires a space before the flag name.
                    if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd")))
                        return 1;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
