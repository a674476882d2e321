package de.norraren.ikr.base.util;

import java.util.ArrayList;
import java.util.List;

public class ListTools {

    /**
     * Splits the list into consecutive chunks of chunkSize elements; the last chunk may be shorter.
     */
    public static <T> List<List<T>> splitIntoChunks(List<T> list, int chunkSize) {
        List<List<T>> chunks = new ArrayList<>();
        for (int i = 0; i < list.size(); i += chunkSize) {
            chunks.add(new ArrayList<>(list.subList(i, Math.min(i + chunkSize, list.size()))));
        }
        return chunks;
    }

    public static List<Double> asList(double[] values) {
        List<Double> list = new ArrayList<>(values.length);
        for (double value : values) {
            list.add(value);
        }
        return list;
    }

}
