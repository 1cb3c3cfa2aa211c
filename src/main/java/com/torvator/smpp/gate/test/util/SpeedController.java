package com.torvator.smpp.gate.test.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Throttle throughput to max 
 */
public class SpeedController {
    /** fps count volatile */
    private volatile long fps;
    /** Total summary requests count */
    private volatile long count = 0;
    /** Amount of processed count since last check */
    private volatile long actual = 0;
    /** Time of last check */
    private volatile long start = System.currentTimeMillis();

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Constructs limiter
     *
     * @param fps Target max frames per seconds
     */
    public SpeedController(long fps) {
        this.fps = fps;
    }

    /**
     * Method call blocks if the limit as exceeded.
     */
    public void waitForNext() {
        this.waitForNext(1);
    }

    /**
     * Method call blocks if the limit as exceeded.
     */
    public void waitForNext(int increment) {
        // send no faster than 50% rate diff
        while (count + increment > (actual + increment) * 1.5) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // Returns without counting the request.
                return;
            }
        }

        count += increment;

        double rate;
        // Rate is requests per elapsed second: 500 after 2000 ms gives 250. Right after a reset
        // elapsed is 0, so the rate is infinite and the loop sleeps.
        while ((rate = count / ((System.currentTimeMillis() - start) / 1000.0)) >= fps) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        if (count == 3000) {
            count = 0;
            actual = 0;
            start = System.currentTimeMillis();
        } else if (count % 200 == 0) {
            logger.info("Rate: {} MT and MO of {} fps.", rate, fps);
        }
    }

    /**
     * Tells the limiter about messages actually sent to stream - updates the actual counter
     */
    public void increaseActual() {
        actual++;
    }
}
