/*
 * Runs work over an int range as parallel streams inside a fresh ForkJoinPool sized like the
 * common pool, so the tasks use that pool instead of the shared common one. Each method blocks
 * until all work is finished.
 */
package de.norraren.ikr.diana.core.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Provides functions for parallel execution of code (multi-threading). 
 */
public class Parallel {

    public static ForkJoinPool createPool() {
        return new ForkJoinPool(ForkJoinPool.getCommonPoolParallelism());
    }

    public static void processIntRange(int startInclusive, int endExclusive, IntConsumer processor)
            throws ExecutionException, InterruptedException {
        // Exceptions thrown by processor reach the caller wrapped in an ExecutionException from
        // get().
        createPool().submit(
                () -> IntStream.range(startInclusive, endExclusive).parallel().forEach(processor)
        ).get();
    }

    public static <R> Stream<R> mapIntRangeToObj(int startInclusive, int endExclusive, IntFunction<R> mapper) throws ExecutionException, InterruptedException {
        // Mapping is fully finished inside the pool before returning. The result is a new parallel
        // stream over the collected list, in index order.
        return createPool()
                .submit(
                        () -> IntStream.range(startInclusive, endExclusive).parallel().mapToObj(mapper)
                                .collect(Collectors.toList())
                )
                .get()
                .parallelStream();

    }

}
