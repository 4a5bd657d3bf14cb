package com.nortetix.supercontainer.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Counts the polls of the last minute so that pages can poll less often while many are polling.
 */
public class PollingLoadBalancer {
    private static final PollingLoadBalancer instance = new PollingLoadBalancer();
    private static final long WINDOW_MILLIS = 60_000;
    /** Each poll per second seen over the window adds one to the factor. */
    private static final double POLLS_PER_STEP = WINDOW_MILLIS / 1000.0;

    private final Deque<Long> polls = new ArrayDeque<>();

    public static PollingLoadBalancer getInstance() {
        return instance;
    }

    public synchronized void recordPoll() {
        polls.addLast(System.currentTimeMillis());
        dropOldPolls();
    }

    /**
     * @return a JavaScript number to multiply the poll interval by: 1 when nobody polls, one more
     * for each poll per second seen over the last minute
     */
    public synchronized String adjustedLoadFactor() {
        dropOldPolls();
        return String.format(Locale.ROOT, "%.2f", 1 + polls.size() / POLLS_PER_STEP);
    }

    private void dropOldPolls() {
        long oldest = System.currentTimeMillis() - WINDOW_MILLIS;
        while (!polls.isEmpty() && polls.peekFirst() < oldest) {
            polls.removeFirst();
        }
    }
}
