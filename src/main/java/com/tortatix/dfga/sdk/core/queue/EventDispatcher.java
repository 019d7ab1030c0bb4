/*
 * Holds events in a PriorityBlockingQueue ordered by BaseEvent's own comparison, and drains it on
 * a single daemon thread that start() creates. add stamps each event with this dispatcher and a
 * rising sequence number before queuing it; events added before start() wait in the queue until
 * the worker runs.
 */
package com.tortatix.dfga.sdk.core.queue;

import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.utils.DfgaLog;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event queue: one worker thread completes the queued events, lower priority values first and,
 * within one priority, in the order they were added.
 */
public class EventDispatcher {
    private final PriorityBlockingQueue<BaseEvent> queue = new PriorityBlockingQueue<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private Thread worker;

    /**
     * Synchronized and idempotent: a second call finds worker already set and starts nothing.
     */
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    BaseEvent event;
                    try {
                        event = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        event.complete();
                    } catch (Exception e) {
                        DfgaLog.errorLog("event " + event + " failed: " + e);
                    }
                }
            }
        }, "dfga-dispatcher");
        // A daemon thread does not keep the process alive; an interrupt while waiting in take()
        // ends the loop.
        worker.setDaemon(true);
        worker.start();
    }

    public void add(BaseEvent event) {
        event.setRequestQueue(this);
        event.setSequence(sequence.incrementAndGet());
        queue.add(event);
    }

    public void remove(BaseEvent event) {
        queue.remove(event);
    }
}
