/*
 * Paces a sender to at most fps messages per second, and stalls it while sent messages run too far
 * ahead of acknowledged ones. waitForNext first waits on the ratio of count to actual, then on the
 * measured rate, and then counts one message. increaseActual and skipForNext advance actual.
 */
package com.torvator.smpp.gate.test;

import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpeedController {
   private final Logger logger = LoggerFactory.getLogger(getClass().getName());

   private volatile long fps; // frame per second
   private volatile long count = 0; // frame counter
   private volatile long actual = 0; //actuality counter

   private volatile long start = System.currentTimeMillis();
   private double rate;

   public SpeedController(long fps) {
      this.fps = fps;
   }

   public boolean isTooFast() {
      // Rate is count over elapsed seconds: 200 messages after 2500 ms gives 80, which is under an
      // fps of 100.
      rate = count/((System.currentTimeMillis() - start)/1000D);
      boolean tooFast = rate >= fps;
      if(count == 0) start = System.currentTimeMillis();
      return tooFast;
   }

   public double getRate() {
      return rate;
   }

   public void skipForNext() {
      count++;
      actual++;
      if(count == Integer.MAX_VALUE) resetCounters();
   }

   public void waitForNext() {
      // Waits while count+1 is more than 1.5 times actual+1. With actual at 9, count 14 passes but
      // count 15 waits until another thread raises actual.
      while((count + 1) > (actual + 1) * 1.5) {
         try {
            Thread.sleep(10);
         } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }
      }
      while(isTooFast()) {
         try {
            Thread.sleep(10);
         } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }
      }
      count++;
      // An interrupted wait returns before this point, so that message is not counted.
      if(count % 500 == 0) logger.info("Rate: {} MT of {} fps.", rate, fps);
   }

   private void resetCounters() {
      if(count == Integer.MAX_VALUE) {
         count = 0;
         actual = 0;
         start = System.currentTimeMillis();
      }
   }

   public void increaseActual() {
      actual++;
   }

   public static void main(String[] args) throws InterruptedException {
      SpeedController controller = new SpeedController(100);
      controller.logger.info("{}", new SubmitSm());

   }
}
