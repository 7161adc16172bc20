/*
 * Names the binary store's metrics, each with a type string: counter, speed, timer or gauge.
 */
package org.jalrenor.storage.binstore.metrics;

import lombok.Getter;
import org.jalrenor.metrics.model.Metric;

@Getter
public enum BinaryStoreMetric {
    downloadedBinaries("counter"),
    downloadedBytes("counter"),
    downloadBinarySpeed("speed"),
    uploadBinary("counter"),
    uploadedBytes("counter"),
    uploadBinarySpeed("speed"),
    internalSaveTempSpeed("speed"),
    internalSmallUploadSpeed("speed"),
    internalUploadSpeed("speed"),
    internalCopyDuration("timer"),
    internalAsyncCopyDuration("timer"),
    signedUrlRedirect("counter"),
    signedUrlRedirectBytes("counter"),
    federationRequests("counter"),
    shardingOptimizationRequired("counter"),
    shardAccessibilityStatus("gauge"),
    httpConnectionAvailable("gauge"),
    httpConnectionLeased("gauge"),
    httpConnectionPending("gauge"),
    httpConnectionMax("gauge");

    private final String type;

    BinaryStoreMetric(String type) {
        this.type = type;
    }

    /**
     * Starts a metric builder whose name is the constant's name with a binary_store_ prefix, so
     * uploadBinary becomes binary_store_uploadBinary, with the type preset; the caller adds the
     * value and labels and builds it.
     */
    public Metric.MetricBuilder toJfrogMetric() {
        return Metric.builder().name("binary_store_" + name()).type(type);
    }
}
