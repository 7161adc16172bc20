/*
 * Collects HTTP connection-pool gauges from AWS SDK v2 call metrics and exposes them again as
 * application metrics. publish takes the single HttpClient collection found under an API call
 * attempt and reads the pool figures. It stores them per client name, replacing the previous
 * snapshot. getMetrics later turns each stored snapshot into four metrics labeled with the client
 * name and the given provider id.
 */
package org.jalrenor.type.s3.metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;

import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;
import software.amazon.awssdk.metrics.MetricRecord;

@Slf4j
public class StorageMetricPublisher implements MetricPublisher {
    /**
     * Keeps the latest snapshot per HTTP client name. It is a concurrent map so that publish can
     * replace entries while getMetrics iterates over them.
     */
    private final Map<String, Metrics> poolsMetrics = new ConcurrentHashMap<>();

    @Override
    public void publish(MetricCollection metricCollection) {
        List<MetricCollection> httpClientMetrics = metricCollection.childrenWithName("ApiCallAttempt")
                .flatMap(c -> c.childrenWithName("HttpClient"))
                .toList();
        // Calls with no attempt or with several attempts are skipped, for example a retried call
        // that yields two HttpClient collections. The previous snapshot stays in place.
        if (httpClientMetrics.size() != 1) {
            log.warn("Publish invoked with {} HttpClient metrics. Not ingesting.", httpClientMetrics.size());
            return;
        }
        MetricCollection httpMetrics = httpClientMetrics.getFirst();
        // If no HttpClientName record is present, the snapshot is stored under the empty name, and
        // any gauge not reported stays 0.
        String clientName = "";
        int httpConnectionAvailable = 0;
        int httpConnectionLeased = 0;
        int httpConnectionPending = 0;
        int httpConnectionMax = 0;
        for (MetricRecord<?> httpMetric : httpMetrics) {
            // Collect the connection pool metrics of the HTTP client, keyed by the client name
            switch (httpMetric.metric().name()) {
                case "HttpClientName":
                    clientName = (String) httpMetric.value();
                    break;
                case "AvailableConcurrency":
                    httpConnectionAvailable = (int) httpMetric.value();
                    break;
                case "LeasedConcurrency":
                    httpConnectionLeased = (int) httpMetric.value();
                    break;
                case "PendingConcurrencyAcquires":
                    httpConnectionPending = (int) httpMetric.value();
                    break;
                case "MaxConcurrency":
                    httpConnectionMax = (int) httpMetric.value();
                    break;
                default:
                    log.trace("Ignoring metric: {}", httpMetric.metric().name());
            }
        }
        // Logs the snapshot that is about to be replaced, next to the new raw collection.
        log.debug("Publishing metrics for client {}: {} - {}", clientName, poolsMetrics.get(clientName), httpMetrics);
        poolsMetrics.put(clientName, new Metrics(httpConnectionAvailable, httpConnectionLeased, httpConnectionPending, httpConnectionMax));
    }

    @Override
    public void close() {
        // No-op
    }

    /**
     * Builds four metrics per stored client, so two clients yield eight entries; an empty map
     * gives an empty list.
     */
    public List<Metric> getMetrics(String providerId) {
        List<Metric> metrics = new ArrayList<>();
        for (Map.Entry<String, Metrics> entry : poolsMetrics.entrySet()) {
            String clientName = entry.getKey();
            Metrics stats = entry.getValue();
            // All four metrics of a client carry both labels, so clients with the same name under
            // different providers stay apart.
            Map<String, Object> labels = Map.of("name", clientName, "id", providerId);
            metrics.add(
                    BinaryStoreMetric.httpConnectionAvailable.toJfrogMetric()
                            .value(stats.httpConnectionAvailable())
                            .labels(labels)
                            .build()
            );
            metrics.add(
                    BinaryStoreMetric.httpConnectionLeased.toJfrogMetric()
                            .value(stats.httpConnectionLeased())
                            .labels(labels)
                            .build()
            );
            metrics.add(
                    BinaryStoreMetric.httpConnectionPending.toJfrogMetric()
                            .value(stats.httpConnectionPending())
                            .labels(labels)
                            .build()
            );
            metrics.add(
                    BinaryStoreMetric.httpConnectionMax.toJfrogMetric()
                            .value(stats.httpConnectionMax())
                            .labels(labels)
                            .build()
            );
        }
        return metrics;
    }

    /**
     * An immutable snapshot of one client's pool: free, leased, waiting and maximum concurrency.
     */
    private record Metrics(int httpConnectionAvailable, int httpConnectionLeased, int httpConnectionPending,
                           int httpConnectionMax) {
    }
}
