/*
 * Runs one piece of background work per instance on a thread pool and hands the result back on a
 * Looper thread. executeOnExecutor moves status from PENDING to RUNNING, calls onPreExecute on the
 * caller's thread, stores the params in the worker and gives the FutureTask to an executor. The
 * worker runs doInBackground and posts a message to the handler, which calls finish; finish picks
 * onCancelled or onPostExecute from the shared cancelled flag and marks the task FINISHED. Two
 * executors are offered: a shared bounded pool, and a serial executor that feeds that pool one
 * task at a time.
 */
package com.evdavan.pay.network;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance runs once: doInBackground on a pool thread, then onPostExecute or onCancelled via
 * the handler.
 */
public abstract class InnerAsyncTask<Params, Progress, Result> {

    /**
     * Shared main-looper handler, created lazily under the class lock by getMainHandler; every
     * instance that is not given a different looper uses it.
     */
    private static MainHandler sHandler;

    private final Handler handler;

    private final WorkerCallable<Params, Result> worker;

    private final FutureTask<Result> future;

    /**
     * Volatile so that a status written on the calling thread or the handler thread is visible to
     * reads on other threads.
     */
    private volatile Status status = Status.PENDING;

    /**
     * Set by cancel, or by the worker when doInBackground throws; finish reads it to choose
     * onCancelled over onPostExecute.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Set as soon as the worker starts. From then on the worker posts the result itself, so done
     * posts one only for a task that never ran.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 across every pool thread this factory creates.
            return new Thread(r, "InnerAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Example: with 8 CPUs, min(7, 4) = 4 and max(2, 4) = 4; with 2 CPUs, min(1, 4) = 1, raised to
     * 2.
     */
    private final static int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    /**
     * Example: 8 CPUs give 8 * 2 + 1 = 17 threads at most.
     */
    private final static int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    /**
     * ThreadPoolExecutor adds threads beyond the core size only when this 128-slot queue is full.
     * When the queue is full and the maximum number of threads is busy, execute throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);


    public final static Executor THREAD_POOL_EXECUTOR;

    public final static Executor SERIAL_EXECUTOR = new SerialExecutor();

    static {
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
        // Core threads also exit after 30 idle seconds, so an idle pool can shrink to no threads.
        tpe.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = tpe;
    }

    /**
     * Runs the submitted runnables one after another on the thread pool. Each one starts only when
     * the previous one has finished.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

        Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            // The wrapper schedules the next runnable in finally, so the chain keeps going even
            // when r throws.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when nothing is running; otherwise the running wrapper picks
            // up this task when it ends.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the queue is empty, active becomes null, so the next execute call restarts the
            // chain.
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    /**
     * Used by execute(), so tasks started that way run one at a time.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

    public InnerAsyncTask(@Nullable Looper looper) {
        //获取Handler
        Handler handler;
        // A non-main looper gets its own handler; a null looper or the main looper shares the
        // single main handler.
        if (looper != null && looper != Looper.getMainLooper()) {
            handler = new MainHandler(looper);
        } else {
            handler = getMainHandler();
        }
        this.handler = handler;

        worker = new WorkerCallable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before any work, so that done does not post a second result for this run.
                taskInvoked.set(true);
                Result result = null;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    result = doInBackground(params);
                    Binder.flushPendingCommands();
                } catch (Throwable tr) {
                    // Marks the task cancelled so that finish calls onCancelled, then rethrows so
                    // the future completes with the exception.
                    cancelled.set(true);
                    throw tr;
                } finally {
                    // Runs even when doInBackground throws, so finish is always reached; the
                    // posted result is then null.
                    postResult(result);
                }
                return result;
            }
        };

        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // get returns the result normally. If doInBackground threw, ExecutionException
                    // is rethrown as a RuntimeException on the pool thread. If the future was
                    // cancelled, done posts null only when the worker never started.
                    finishIfNotCancelled(get());
                } catch (InterruptedException e) {
                    Log.w("InnerAsyncTask", e);
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    finishIfNotCancelled(null);
                }
            }
        };
    }

    /**
     * 获取UI主线程的Handler
     */
    private static Handler getMainHandler() {
        synchronized (InnerAsyncTask.class) {
            if (sHandler == null) {
                sHandler = new MainHandler(Looper.getMainLooper());
            }
            return sHandler;
        }
    }

    private Handler getHandler() {
        return handler;
    }

    public InnerAsyncTask() {
        this((Looper) null);
    }

    private void finishIfNotCancelled(Result result) {
        // Example: cancel is called before a pool thread picks the task up. The future's done gets
        // a CancellationException, taskInvoked is still false, so null is posted and finish calls
        // onCancelled(null).
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        // The what value 1 matches MESSAGE_POST_RESULT. TaskResult carries the task so that the
        // shared static handler calls back into the right instance.
        getHandler().obtainMessage(1,
                new TaskResult<>(this, result))
                .sendToTarget();
        return result;
    }

    @MainThread
    protected void onPreExecute() {
    }

    @WorkerThread
    protected abstract Result doInBackground(Params... params);

    @MainThread
    protected void onPostExecute(Result result) {
    }

    @MainThread
    protected void onProgressUpdate(Progress... values) {
    }

    @MainThread
    protected void onCancelled(Result result) {
        // By default the result is ignored and onCancelledNoResult is called.
        onCancelledNoResult();
    }

    @MainThread
    protected void onCancelledNoResult() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled, so finish routes to onCancelled even if
        // the future had already completed.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    @MainThread
    public final InnerAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    @MainThread
    public final InnerAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {


        // Each instance runs once: a second call throws while the task is RUNNING or after it has
        // FINISHED.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Set before onPreExecute, so any further executeOnExecutor call on this instance throws.
        // If exec.execute then throws, for example on rejection, the exception reaches the caller
        // and status stays RUNNING.
        status = Status.RUNNING;

        onPreExecute();

        // The params are stored before the future is handed over, so the pool thread reads them
        // when call runs.
        worker.params = params;
        exec.execute(future);

        return this;
    }

    private static class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        private static final int MESSAGE_POST_RESULT = 0x1;
        private static final int MESSAGE_POST_PROGRESS = 0x2;

        @Override
        public void handleMessage(Message msg) {
            // Both message kinds carry a TaskResult in obj.
            TaskResult<?> result = (TaskResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                default:
                    break;
            }
        }
    }

    private void finish(Result result) {
        // The flag is read when the message is handled, so a cancel that arrives after
        // doInBackground finished but before delivery still leads to onCancelled.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // Marked FINISHED only after the callback has returned.
        status = Status.FINISHED;
    }

    /**
     * data is varargs; a result message carries one element, read as data[0].
     */
    private static class TaskResult<Data> {
        final InnerAsyncTask task;
        final Data[] data;

        TaskResult(InnerAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }


    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link InnerAsyncTask#onPostExecute} has finished.
         */
        FINISHED
    }

}
