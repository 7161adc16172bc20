/*
 * Copies the provider's parameter set into a name-to-value map and serves typed values, with
 * defaults for every parameter except the data directory. Collectors.toMap throws
 * IllegalStateException if two parameters share a name. Numeric getters parse on each call, so a
 * malformed value throws NumberFormatException when it is read, not at construction.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.config.model.Param;

/**
 * Wrapper for EventualClusterBinaryProvider configuration parameters
 *
 */
public class EventualConfig {

    public enum ParamEnum {
        dataDir, baseDataDir, addStalePeriod, maxWorkers, dispatcherInterval, checkPeriod, passThrough;
    }

    private Map<String, String> params;

    EventualConfig(Set<Param> params) {
        this.params = params.stream().collect(Collectors.toMap(Param::getName, Param::getValue));
    }

    public String getDataDir() {
        // A blank dataDir falls back to baseDataDir; if both are blank, the error names dataDir.
        String dataDir = params.get(EventualConfig.ParamEnum.dataDir.name());
        if (StringUtils.isBlank(dataDir)) {
            dataDir = params.get(EventualConfig.ParamEnum.baseDataDir.name());
        }
        assertParam(EventualConfig.ParamEnum.dataDir.name(), dataDir);
        return dataDir;
    }

    long getAddStalePeriod() {
        // Millis, as it is compared against a currentTimeMillis difference. The default of 300000
        // is five minutes.
        return Long.parseLong(params.getOrDefault(EventualConfig.ParamEnum.addStalePeriod.name(), "300000"));
    }

    int getMaxWorkers() {
        return Integer.parseInt(params.getOrDefault(EventualConfig.ParamEnum.maxWorkers.name(), "5"));
    }

    long getDispatcherInterval() {
        // Millis passed to Thread.sleep between dispatch rounds. The default is one second.
        return Long.parseLong(params.getOrDefault(EventualConfig.ParamEnum.dispatcherInterval.name(), "1000"));
    }

    long getActiveCheckPeriod() {
        // Millis between activity checks, compared against a currentTimeMillis difference.
        return Long.parseLong(params.getOrDefault(EventualConfig.ParamEnum.checkPeriod.name(), "15000"));
    }

    boolean isPassThrough() {
        // parseBoolean makes any value other than "true", ignoring case, count as false.
        return Boolean.parseBoolean(params.getOrDefault(EventualConfig.ParamEnum.passThrough.name(), "false"));
    }

    private void assertParam(String paramName, String paramValue) {
        if (StringUtils.isBlank(paramValue)) {
            throw new IllegalStateException("Missing mandatory param: " + paramName);
        }
    }
}
