/*
 * Checks the RxJava single scheduler: a direct task must run exactly once, and a periodic task
 * must stop ticking once its Disposable is disposed.
 */
package io.reactivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Test
    public void directTaskRunsOnceAndPeriodicTaskStopsWhenDisposed() throws Exception {
        Scheduler scheduler = Schedulers.single();

        AtomicInteger direct = new AtomicInteger();
        CountDownLatch ran = new CountDownLatch(1);
        scheduler.scheduleDirect(() -> {
            direct.incrementAndGet();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Waits past the first run so that a second run of the direct task would show up in the
        // count.
        Thread.sleep(50);
        assertEquals(1, direct.get());

        AtomicInteger ticks = new AtomicInteger();
        CountDownLatch threeTicks = new CountDownLatch(3);
        Disposable periodic = scheduler.schedulePeriodicallyDirect(() -> {
            ticks.incrementAndGet();
            threeTicks.countDown();
        }, 0, 10, TimeUnit.MILLISECONDS);
        assertTrue(threeTicks.await(5, TimeUnit.SECONDS));
        periodic.dispose();
        assertTrue(periodic.isDisposed());
        // Let a tick that was already running finish, then nothing more may come.
        Thread.sleep(50);
        // The count is taken after the 50 ms grace and must not change over the next 100 ms, about
        // ten periods of 10 ms.
        int stopped = ticks.get();
        Thread.sleep(100);
        assertEquals(stopped, ticks.get());
    }
}
