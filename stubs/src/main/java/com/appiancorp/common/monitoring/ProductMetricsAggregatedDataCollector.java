// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts how often each metric key is recorded. */
public final class ProductMetricsAggregatedDataCollector {
  private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static void recordData(String key) {
    COUNTS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
  }
}
