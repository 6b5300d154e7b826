package dev.selviren.driver8.base.bootstrap;

import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.Z_StaticConfig;

import io.netty.buffer.ByteBufAllocatorMetric;
import io.netty.buffer.ByteBufAllocatorMetricProvider;
import io.netty.buffer.PooledByteBufAllocator;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.tinylog.Logger;

@SuppressWarnings("java:S106")
public class WatchDog implements Runnable {

  public void start() {
    // Daemon, so this thread never keeps the JVM alive on its own.
    var thread = new Thread(this, "wd");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  @SuppressWarnings("java:S2276")
  public synchronized void run() {
    try {
      while (true) {
        cleanMemory();
        printMemoryStats();

        Runtime.getRuntime().gc();

        try {
          wait(Z_StaticConfig.WATCH_DOG_INTERVAL);
        } catch (InterruptedException e) {
          Logger.error("Exception caught in Watchdog looper");
        }
      }
    } catch (Exception e) {
      Logger.error("Error in the WatchDog routine: " + e.getMessage() + "\n" +
          Utils.stackTraceToString(e));
    }
  }

  private void cleanMemory() {
  }

  @SuppressWarnings("java:S3776")
  private void printMemoryStats() {
    StringBuilder message = new StringBuilder();
    ByteBufAllocatorMetric metric =
        ((ByteBufAllocatorMetricProvider) PooledByteBufAllocator.DEFAULT).metric();

    long maxDirect = getMaxDirectMemorySize();

    // byte available for our application
    long max = Runtime.getRuntime().maxMemory();
    long usedInMemoryHeap;
    // The allocator metric reports -1 when a value is unknown; it counts as 0 so the sums below
    // stay meaningful.
    long usedByteBuf = metric.usedHeapMemory() == -1 ? 0 : metric.usedHeapMemory();
    long usedDirect = metric.usedDirectMemory() == -1 ? 0 : metric.usedDirectMemory();

    long free = Runtime.getRuntime().freeMemory();
    long target;

    // byte currently allocated in application (available)
    target = Runtime.getRuntime().totalMemory();

    // byte of the allocated heap currently in use
    usedInMemoryHeap = target - free;

    long freeTotal;
    long freeDirectTotal;

    //remove the total allocated from max allocatable
    freeTotal = max - usedInMemoryHeap - usedByteBuf;
    freeDirectTotal = maxDirect - usedDirect;
    message
        .append("Max memory heap = ").append(formatSize(max))
        .append(" | ByteBuf heap = ").append(formatSize(usedByteBuf))
        .append(" | used heap total = ").append(formatSize(usedInMemoryHeap))
        .append(" | free heap = ").append(formatSize(freeTotal))
        .append(" | ByteBuf nonHeap = ").append(formatSize(usedDirect))
        .append(" | max direct memory = ").append(formatSize(maxDirect))
        .append(" | free direct memory = ").append(formatSize(freeDirectTotal));
    Logger.info(message.toString());

    // Runs after the log line, so the last stats are written before a possible exit.
    checkDirectMemoryUsage(freeDirectTotal);
  }

  /**
   * Limit is 9 * 1024 * 1024 = 9,437,184 bytes, and a negative value also exits. Status 1 is
   * passed to System.exit.
   */
  static void checkDirectMemoryUsage(long freeDirectTotal) {
    //when the free memory is below 9MiB
    if (freeDirectTotal < 9 * 1024 * 1024) {
      Logger.error("Free direct memory is less than 9Mib, exiting the program.");
      System.exit(1);
    }
  }

  /**
   * Uses the first JVM argument containing MaxDirectMemorySize, matching the suffix without regard
   * to case. Example: "=512m" gives 536,870,912. A value such as "1.5g" makes Long.parseLong throw
   * NumberFormatException. Without the flag, max heap is used.
   */
  static long getMaxDirectMemorySize() {
    List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
    String maxDirectMemory = args.stream().filter(a -> a.contains("MaxDirectMemorySize"))
        .findFirst()
        .orElse(null);
    long maxDirectTotal;
    if (maxDirectMemory != null) {
      maxDirectMemory = maxDirectMemory.split("=")[1].toLowerCase();
      //when the max of direct memory is given gigabytes, multiply by bytes
      if (maxDirectMemory.contains("g")) {
        long number = Long.parseLong(maxDirectMemory.split("g")[0]);
        maxDirectTotal = number * 1024 * 1024 * 1024;
      } else if (maxDirectMemory.contains("m")) {
        //when the max of direct memory is given in megabytes, multiply by bytes
        long number = Long.parseLong(maxDirectMemory.split("m")[0]);
        maxDirectTotal = number * 1024 * 1024;
      } else if (maxDirectMemory.contains("k")) {
        //when the max of direct memory is given in kilobytes, multiply by bytes
        long number = Long.parseLong(maxDirectMemory.split("k")[0]);
        maxDirectTotal = number * 1024;
      } else {
        //when no unit is given just keep the number
        maxDirectTotal = Long.parseLong(maxDirectMemory);
      }
    } else {
      //default value is the max of the heap
      maxDirectTotal = Runtime.getRuntime().maxMemory();
    }
    return maxDirectTotal;
  }

  /**
   * Unit is the highest set bit divided by 10. Example: 1,572,864 has bit 20, so the unit is 2 and
   * the output is "1.50MB". Values under 1024, negatives included, print as plain bytes, such as
   * "-5B". The decimal separator follows the default locale.
   */
  static String formatSize(long bytes) {
    if (bytes < 1024) {
      return bytes + "B";
    }
    int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
    return String.format("%.2f%sB", (double)bytes / (1L << (unit*10)), " KMGTPE".charAt(unit));
  }
}
