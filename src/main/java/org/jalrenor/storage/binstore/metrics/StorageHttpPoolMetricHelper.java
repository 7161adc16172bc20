package org.jalrenor.storage.binstore.metrics;

import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.jalrenor.metrics.model.Metric;

/**
 * Turns the state of an Apache HTTP connection pool into the {@code httpConnection*} metrics of a provider.
 */
@UtilityClass
public class StorageHttpPoolMetricHelper {

    /**
     * @param pool       the connection pool to measure
     * @param poolName   the {@code name} label of the metrics
     * @param providerId the {@code id} label of the metrics, the provider that uses the pool
     * @return the available, leased, pending and max connections of the pool
     */
    public static List<Metric> collect(PoolingHttpClientConnectionManager pool, String poolName, String providerId) {
        PoolStats stats = pool.getTotalStats();
        Map<String, Object> labels = Map.of("name", poolName, "id", providerId);
        return List.of(
                BinaryStoreMetric.httpConnectionAvailable.toJfrogMetric().value(stats.getAvailable()).labels(labels).build(),
                BinaryStoreMetric.httpConnectionLeased.toJfrogMetric().value(stats.getLeased()).labels(labels).build(),
                BinaryStoreMetric.httpConnectionPending.toJfrogMetric().value(stats.getPending()).labels(labels).build(),
                BinaryStoreMetric.httpConnectionMax.toJfrogMetric().value(stats.getMax()).labels(labels).build());
    }
}
