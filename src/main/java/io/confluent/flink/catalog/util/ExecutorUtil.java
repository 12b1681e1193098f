package io.confluent.flink.catalog.util;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** Runs calls again after failures that may pass. */
public final class ExecutorUtil {

    private static final int MAX_ATTEMPTS = 3;
    private static final long INITIAL_BACKOFF_MS = 200;

    private ExecutorUtil() {}

    /**
     * Retries while the predicate holds for the failure, doubling the sleep each time. The last
     * failure is rethrown as it is, so callers can catch it by its own type.
     */
    public static <T> T retryWithBackoff(Callable<T> callable, Predicate<Throwable> isRetryable)
            throws Exception {
        long backoffMs = INITIAL_BACKOFF_MS;
        for (int attempt = 1; ; attempt++) {
            try {
                return callable.call();
            } catch (Exception e) {
                if (attempt >= MAX_ATTEMPTS || !isRetryable.test(e)) {
                    throw e;
                }
                Thread.sleep(backoffMs);
                backoffMs *= 2;
            }
        }
    }
}
