/*
 * Keeps one DoubleAdder for each metric and label set in a two-level concurrent map whose entries
 * series() creates on first use. inc, observeSpeed, time and registerLabelsToMetric all go through
 * it, and collectAndMap reports the sums of the requested metrics with the provider id added as
 * the "id" label. Label maps are copied with Map.copyOf, so a caller changing its map afterwards
 * does not alter a stored key, and equal maps share one series.
 */
package org.jalrenor.storage.binstore.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;

import org.jalrenor.metrics.model.Metric;

/**
 * The metrics of one provider: counters, speeds (bytes per second of the last observation) and durations (ms).
 */
public class StorageMetricRegistry {
    private final String providerId;
    private final Map<BinaryStoreMetric, Map<Map<String, Object>, DoubleAdder>> values = new ConcurrentHashMap<>();

    public StorageMetricRegistry(String providerId) {
        this.providerId = providerId;
    }

    public void inc(BinaryStoreMetric metric) {
        inc(metric, Map.of(), 1);
    }

    public void inc(BinaryStoreMetric metric, long amount) {
        inc(metric, Map.of(), amount);
    }

    public void inc(BinaryStoreMetric metric, Map<String, Object> labels) {
        inc(metric, labels, 1);
    }

    public void inc(BinaryStoreMetric metric, Map<String, Object> labels, long amount) {
        series(metric, labels).add(amount);
    }

    public void observeSpeed(BinaryStoreMetric metric, long bytes, long startMillis) {
        // At least 1 ms avoids dividing by zero; 5000 bytes in 250 ms give 5000 * 1000 / 250 =
        // 20000 bytes per second.
        long elapsed = Math.max(System.currentTimeMillis() - startMillis, 1);
        DoubleAdder speed = series(metric, Map.of());
        // The lock keeps two observers from interleaving reset and add; the last observation
        // replaces the earlier one.
        synchronized (speed) {
            speed.reset();
            speed.add(bytes * 1000d / elapsed);
        }
    }

    public void time(BinaryStoreMetric metric, Runnable action) {
        long start = System.currentTimeMillis();
        try {
            action.run();
        } finally {
            // In finally, so the duration in ms is added even when the action throws; durations
            // add up rather than replace each other.
            inc(metric, System.currentTimeMillis() - start);
        }
    }

    public void registerLabelsToMetric(BinaryStoreMetric metric, Map<String, Object> labels) {
        // Creates the series at zero, so collectAndMap reports it before any increment.
        series(metric, labels);
    }

    public List<Metric> collectAndMap(List<BinaryStoreMetric> metrics) {
        List<Metric> result = new ArrayList<>();
        for (BinaryStoreMetric metric : metrics) {
            // A metric that was never touched yields no entries.
            values.getOrDefault(metric, Map.of()).forEach((labels, value) -> {
                Map<String, Object> withId = new ConcurrentHashMap<>(labels);
                // An "id" among the caller's labels is overwritten by the provider id.
                withId.put("id", providerId);
                result.add(metric.toJfrogMetric().labels(withId).value(value.sum()).build());
            });
        }
        return result;
    }

    private DoubleAdder series(BinaryStoreMetric metric, Map<String, Object> labels) {
        return values.computeIfAbsent(metric, m -> new ConcurrentHashMap<>())
                .computeIfAbsent(Map.copyOf(labels), l -> new DoubleAdder());
    }
}
