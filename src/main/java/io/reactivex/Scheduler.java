/*
 * Base for RxJava-style schedulers. Subclasses supply createWorker. The direct scheduling methods
 * build a fresh Worker per call, wrap the plugin-decorated runnable in a task that owns that
 * worker, and return the task as the cancellation handle. Worker adds periodic scheduling on top
 * of its single delayed schedule method. PeriodicTask reschedules itself after each run, computing
 * the next tick from a fixed start time so delays don't accumulate, and rebases when the clock
 * jumps beyond the drift tolerance. A SequentialDisposable shared between the worker method and
 * the task holds the pending run.
 */
package io.reactivex;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.disposables.SequentialDisposable;
import io.reactivex.internal.schedulers.NewThreadWorker;
import io.reactivex.internal.schedulers.SchedulerWhen;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {

    /**
     * Drift tolerance in nanoseconds, read once at class load from the
     * rx2.scheduler.drift-tolerance system property given in minutes; the default 15 gives
     * 900,000,000,000 ns.
     */
    static final long DRIFT_TOLERANCE_NANOSECONDS;

    static {
        long toleranceMinutes = Long.getLong("rx2.scheduler.drift-tolerance", 15);
        DRIFT_TOLERANCE_NANOSECONDS = TimeUnit.MINUTES.toNanos(toleranceMinutes);
    }

    public static long clockDriftTolerance() {
        return DRIFT_TOLERANCE_NANOSECONDS;
    }

    /**
     * The default lifecycle hooks here are no-ops.
     */
    public void start() {
    }

    public void shutdown() {

    }

    /**
     * Based on wall-clock time, so precision is only milliseconds: asking for NANOSECONDS returns
     * millis times 1,000,000, and the value jumps if the system clock is changed.
     */
    public long now(@NonNull TimeUnit unit) {
        return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @NonNull
    public abstract Worker createWorker();

    @NonNull
    public Disposable scheduleDirect(@NonNull Runnable run) {
        // Zero delay, taking the same path as the delayed overload.
        return scheduleDirect(run, 0L, TimeUnit.NANOSECONDS);
    }

    @NonNull
    public Disposable scheduleDirect(@NonNull Runnable run, long delay, @NonNull TimeUnit unit) {
        // Each direct call creates its own worker; the DisposeTask owns it and disposes it once
        // the run finishes, so a single run does not keep the worker alive.
        final Worker w = createWorker();

        // RxJavaPlugins.onSchedule lets an installed hook wrap the runnable before it is queued.
        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        DisposeTask task = new DisposeTask(decoratedRun, w);

        w.schedule(task, delay, unit);

        return task;
    }

    @NonNull
    public Disposable schedulePeriodicallyDirect(@NonNull Runnable run, long initialDelay, long period, @NonNull TimeUnit unit) {
        final Worker w = createWorker();

        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        PeriodicDirectTask periodicTask = new PeriodicDirectTask(decoratedRun, w);

        Disposable d = w.schedulePeriodically(periodicTask, initialDelay, period, unit);
        // EmptyDisposable is returned as-is rather than the task wrapper, so callers can see the
        // worker refused the task.
        if (d == EmptyDisposable.INSTANCE) {
            // the worker has rejected the task
            return d;
        }

        // Disposing the returned task sets its flag and disposes the worker, which ends all future
        // periods.
        return periodicTask;
    }

    @NonNull
    public <S extends Scheduler & Disposable> S apply(@NonNull Function<Flowable<Flowable<Completable>>, Completable> convert) {
        // Wraps this scheduler in a SchedulerWhen driven by convert; the cast to S is unchecked.
        return (S)new SchedulerWhen(convert, this);
    }

    public abstract static class Worker implements Disposable {

        /**
         * The core primitive that every other scheduling method here reduces to.
         */
        @NonNull
        public abstract Disposable schedule(@NonNull Runnable run, long delay, @NonNull TimeUnit unit);

        @NonNull
        public Disposable schedule(@NonNull Runnable run) {
            return schedule(run, 0L, TimeUnit.NANOSECONDS);
        }

        @NonNull
        public Disposable schedulePeriodically(@NonNull Runnable run, long initialDelay, long period, @NonNull TimeUnit unit) {
            final SequentialDisposable first = new SequentialDisposable();

            // sd starts out holding first, which receives the initial schedule. Each run swaps its
            // next schedule into sd, so disposing the returned sd cancels whichever run is
            // pending.
            final SequentialDisposable sd = new SequentialDisposable(first);

            final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);
            
            // All timing is kept in nanoseconds; the first tick is now plus initialDelay, so now 9
            // s and initialDelay 1 s give a start of 10 s.
            long periodInNanoseconds = unit.toNanos(period);
            long firstNowNanoseconds = now(TimeUnit.NANOSECONDS);
            long firstStartInNanoseconds = firstNowNanoseconds + unit.toNanos(initialDelay);

            PeriodicTask periodicTask = new PeriodicTask(firstStartInNanoseconds, decoratedRun, firstNowNanoseconds, sd, periodInNanoseconds);

            Disposable d = schedule(periodicTask, initialDelay, unit);

            // The worker rejected the first run, so no periodic chain is started.
            if (d == EmptyDisposable.INSTANCE) {
                return d;
            }

            first.replace(d);

            return sd;
        }

        /**
         * Same wall-clock source as Scheduler.now; PeriodicTask reads it for its drift checks.
         */
        public long now(@NonNull TimeUnit unit) {
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
        
        final class PeriodicTask implements Runnable {
            @NonNull
            final Runnable decoratedRun;
            @NonNull
            final SequentialDisposable sd;
            final long periodInNanoseconds;

            /**
             * count is the number of periods elapsed since startInNanoseconds; lastNowNanoseconds
             * is the clock reading at the previous run, used to detect jumps.
             */
            long count;
            long lastNowNanoseconds;
            long startInNanoseconds;
            
            PeriodicTask(long firstStartInNanoseconds, @NonNull Runnable decoratedRun, long firstNowNanoseconds, 
                    @NonNull SequentialDisposable sd,  long periodInNanoseconds) {
                this.decoratedRun = decoratedRun;
                this.sd = sd;
                this.periodInNanoseconds = periodInNanoseconds;
                this.lastNowNanoseconds = firstNowNanoseconds;
                this.startInNanoseconds = firstStartInNanoseconds;
            }

            @Override
            public void run() {
                // The user action runs first; if it throws, the exception escapes and no next run
                // is scheduled.
                decoratedRun.run();
                
                // Checked after running, so a dispose issued during the run stops the chain.
                if (sd.isDisposed()) {
                    return;
                }
                
                long nextTick;

                long nowNanoseconds = now(TimeUnit.NANOSECONDS);
                // If the clock moved in a direction quite a bit, rebase the repetition period
                if (nowNanoseconds + DRIFT_TOLERANCE_NANOSECONDS < lastNowNanoseconds 
                        || nowNanoseconds >= lastNowNanoseconds + periodInNanoseconds + DRIFT_TOLERANCE_NANOSECONDS) {
                    
                    // Example with a 1 s period: lastNow 10 s and now 1210 s (a 20-minute jump) is
                    // at least 10 + 1 + 900 s, so nextTick is 1211 s. With count going from 1 to
                    // 2, start becomes 1209 s. The next normal run then targets 1209 + 3 = 1212 s.
                    nextTick = nowNanoseconds + periodInNanoseconds;
                    /*
                     * Shift the start point back by the drift as if the whole thing
                     * started count periods ago.
                     */
                    startInNanoseconds = nextTick - (periodInNanoseconds * (++count));
                } else {
                    // Normal case: the tick is start + count × period, computed from the fixed
                    // start so a late run does not push later ticks; start 10 s and count 1 give
                    // 11 s even if this run finished at 10.3 s.
                    nextTick = startInNanoseconds + (++count) * periodInNanoseconds;
                }
                
                lastNowNanoseconds = nowNanoseconds;
                
                // Can be zero or negative if the run took longer than a period.
                long delay = nextTick - nowNanoseconds;
                // Swaps the new handle into sd, so disposing the outer handle cancels this pending
                // run.
                sd.replace(schedule(this, delay, TimeUnit.NANOSECONDS));
            }
        }
    }

    /**
     * One-shot wrapper that ties a direct task to its private worker; isDisposed reports the
     * worker's state.
     */
    static final class DisposeTask implements Disposable, Runnable {

        final Runnable runnable;

        final Worker worker;

        Thread runner;

        DisposeTask(Runnable decoratedRunnable, Worker w) {
            this.runnable = decoratedRunnable;
            this.worker = w;
        }

        @Override
        public void run() {
            // Remembered so dispose can tell whether it is being called from inside the running
            // task.
            runner = Thread.currentThread();
            try {
                runnable.run();
            } finally {
                // Runs in finally, so the worker is released even when the runnable throws.
                dispose();
                runner = null;
            }
        }

        @Override
        public void dispose() {
            // When called on the task's own thread with a NewThreadWorker, this uses that worker's
            // shutdown instead of dispose; otherwise the worker is disposed.
            if (runner == Thread.currentThread() && worker instanceof NewThreadWorker) {
                ((NewThreadWorker)worker).shutdown();
            } else {
                worker.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            return worker.isDisposed();
        }
    }

    /**
     * Periodic wrapper for schedulePeriodicallyDirect; the volatile flag lets a dispose from
     * another thread stop later runs.
     */
    static class PeriodicDirectTask implements Disposable, Runnable {
        @NonNull
        final Runnable runnable;

        @NonNull
        final Worker worker;

        volatile boolean disposed;

        PeriodicDirectTask(@NonNull Runnable runnable, @NonNull Worker worker) {
            this.runnable = runnable;
            this.worker = worker;
        }

        @Override
        public void run() {
            // A disposed task skips the body even if the worker still fires it.
            if (!disposed) {
                try {
                    runnable.run();
                } catch (Throwable ex) {
                    // Fatal errors are rethrown at once; any other failure disposes the worker,
                    // ending the period, and is then rethrown wrapped by
                    // ExceptionHelper.wrapOrThrow.
                    Exceptions.throwIfFatal(ex);
                    worker.dispose();
                    throw ExceptionHelper.wrapOrThrow(ex);
                }
            }
        }

        @Override
        public void dispose() {
            disposed = true;
            worker.dispose();
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
