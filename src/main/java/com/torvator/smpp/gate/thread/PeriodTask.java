package com.torvator.smpp.gate.thread;

/**
 * The periody task.
 */
class PeriodTask extends ScheduledTask {
    /** Task period */
    @SuppressWarnings("unused")
	long period;

}
