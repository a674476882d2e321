package de.norraren.ikr.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple statistics over lists of numbers. The list must not be empty unless stated otherwise.
 */
public class Stats {

    public static double min(List<Double> values) {
        return Collections.min(values);
    }

    public static double max(List<Double> values) {
        return Collections.max(values);
    }

    /**
     * For an even count, the mean of the two middle values.
     */
    public static double medianDouble(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }

    /**
     * For an even count, the lower of the two middle values, so the result is one of the values.
     * Returns null for an empty list.
     */
    public static Integer medianInteger(List<Integer> values) {
        if (values.isEmpty()) {
            return null;
        }
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get((sorted.size() - 1) / 2);
    }

    /**
     * Difference between the largest and the smallest value.
     */
    public static int rangeInteger(List<Integer> values) {
        return Collections.max(values) - Collections.min(values);
    }

}
