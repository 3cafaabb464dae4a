package cn.dralevia.core.waf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 固定时间窗口计数器
 */
public class FixedWindowCounter {

    private final AtomicLong counter = new AtomicLong(0);
    private final AtomicLong windowStart;
    private final int max;
    private final int windowSec;

    public FixedWindowCounter(int max, int windowSec) {
        this.max = max;
        this.windowSec = windowSec;
        //初始时为固定时间窗口起始时间
        this.windowStart = new AtomicLong(System.currentTimeMillis());
    }

    /**
     * Windows roll over lazily when a call arrives. Calls run one at a time, so a reset and the
     * counts around it never interleave.
     */
    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        long currentWindow = windowStart.get();

        //已过时间窗口
        if (now - currentWindow > windowSec * 1000L) {
            //重置时间窗口
            if (windowStart.compareAndSet(currentWindow, now)) {
                //重置计数器
                counter.set(0);
            }
            // Re-read the start so that threads which lost the swap use the winner's window.
            currentWindow = windowStart.get();
        }
        //在时间窗口内
        if (now - currentWindow <= windowSec * 1000L) {
            long current;
            // The compareAndSet loop never lets the count go past max. With max 0, every call is
            // refused.
            do {
                current = counter.get();
                //超过最大请求数，返回false
                if (current >= max) {
                    return false;
                }
                //原子性增加计数
            } while (!counter.compareAndSet(current, current + 1));
            return true;
        } else {
            // The re-read start can still be outside the window, so begin again.
            return tryAcquire();
        }
    }
}
