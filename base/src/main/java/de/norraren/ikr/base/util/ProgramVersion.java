package de.norraren.ikr.base.util;

import java.util.Arrays;

/**
 * Version number of a program, made of dot-separated non-negative numbers, e.g. "12.1" or
 * "8.2.3". Versions compare number by number from the left; missing trailing numbers count as 0,
 * so "12.1" and "12.1.0" are equal.
 */
public class ProgramVersion {

    private final int[] numbers;

    private ProgramVersion(int... numbers) {
        this.numbers = numbers;
    }

    /**
     * Returns null if the text is null or not of the form "number(.number)*" (surrounding blanks
     * are ignored), so callers can tell an unknown version from a known one.
     */
    public static ProgramVersion valueOf(String text) {
        if (text == null || !text.trim().matches("\\d{1,9}(\\.\\d{1,9})*")) {
            return null;
        }
        return new ProgramVersion(Arrays.stream(text.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public static ProgramVersion valueOf(int major, int minor) {
        return new ProgramVersion(major, minor);
    }

    public boolean isNewerThan(ProgramVersion other) {
        return compare(this, other) > 0;
    }

    public boolean isOlderThan(ProgramVersion other) {
        return compare(this, other) < 0;
    }

    private static int compare(ProgramVersion a, ProgramVersion b) {
        for (int i = 0; i < Math.max(a.numbers.length, b.numbers.length); i++) {
            int diff = Integer.compare(a.number(i), b.number(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int number(int i) {
        return i < numbers.length ? numbers[i] : 0;
    }

    /**
     * The numbers as given, joined by dots; valueOf reads it back to an equal version.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            sb.append(i > 0 ? "." : "").append(numbers[i]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProgramVersion && compare(this, (ProgramVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are left out so that equal versions get equal hashes.
        int end = numbers.length;
        while (end > 0 && numbers[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(numbers, end));
    }

}
