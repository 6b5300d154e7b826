package dev.selviren.driver8.base.bootstrap;

import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Thread factory of every event loop and executor group: its threads carry the given prefix and are
 * FastThreadLocalThreads, so that per-thread state (e.g. the Jamulator's JavaScript executors) is cheap to reach.
 */
public class PumpThreadFactory extends DefaultThreadFactory {

  public PumpThreadFactory(String prefix) {
    super(prefix);
  }
}
