/*
 * Holds what every provider of a chain shares: wire stores the config, the services, a metrics
 * registry, the next provider and the sub providers, and every other method reads them, so wire
 * must come first. Typed readers turn config strings into booleans, numbers and sizes; addResponse
 * records this provider's answer in the request's shared response map, and collect walks the whole
 * tree. initialize, destroy and collectMetrics do nothing here and are there for subclasses to
 * override.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.config.StorageTenantProperties;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactory;
import org.jalrenor.storage.common.StorageUnit;

/**
 * A provider of a chain: its config, the provider below it ({@link #next()}), its sub providers and the services of
 * the binary store. {@code BinaryProviderFactory} wires all of them before it calls {@link #initialize()}.
 */
public abstract class BinaryProviderBase implements BinaryProvider, MutableBinaryProvider {
    /**
     * Created in wire from the factory for this provider's id.
     */
    protected StorageMetricRegistry storageMetricRegistry;
    protected StorageMetricRegistryFactory storageMetricRegistryFactory;
    protected StorageTenantProperties storageTenantProperties;
    private ProviderMetaData providerMetaData;
    private BinaryProviderServices callbackService;
    /**
     * collect allows it to be null, but subclasses call next() without checking for null.
     */
    private BinaryProviderBase next;
    /**
     * Volatile and always replaced by a whole unmodifiable list, so a thread reading it sees
     * either the old list or the new one, never one half changed.
     */
    private volatile List<BinaryProviderBase> subBinaryProviders = List.of();

    public void wire(ProviderMetaData providerMetaData, BinaryProviderServices callbackService,
            StorageMetricRegistryFactory storageMetricRegistryFactory, StorageTenantProperties storageTenantProperties,
            BinaryProviderBase next, List<BinaryProviderBase> subBinaryProviders) {
        this.providerMetaData = providerMetaData;
        this.callbackService = callbackService;
        this.storageMetricRegistryFactory = storageMetricRegistryFactory;
        this.storageTenantProperties = storageTenantProperties;
        // Has to come after providerMetaData is set, because the registry is created for its id.
        this.storageMetricRegistry = storageMetricRegistryFactory.create(providerMetaData.getId());
        this.next = next;
        // Goes through the setter, so the list is copied the same way it is when it changes at run
        // time.
        setSubBinaryProviders(subBinaryProviders);
    }

    public void initialize() {
    }

    public void destroy() {
    }

    public BinaryProviderBase next() {
        return next;
    }

    public String getId() {
        return providerMetaData.getId();
    }

    public String getType() {
        return providerMetaData.getType();
    }

    @Override
    public ProviderMetaData getProviderMetaData() {
        return providerMetaData;
    }

    public String getParam(String name) {
        return providerMetaData.getParamValue(name);
    }

    public boolean getBooleanParam(String name) {
        // Only "true" in any case, with spaces around it allowed, gives true; an absent, blank or
        // other value gives false.
        return Boolean.parseBoolean(StringUtils.trim(getParam(name)));
    }

    @Override
    public int getIntParam(String name) {
        // A plain cast; a value outside the int range is not checked.
        return (int) getLongParam(name);
    }

    /**
     * @return the param as a number, 0 when it is absent or blank
     */
    @Override
    public long getLongParam(String name) {
        String value = getParam(name);
        if (StringUtils.isBlank(value)) {
            // An absent, empty or blank value such as "  " gives 0.
            return 0;
        }
        try {
            // Trimmed first, so " 42 " gives 42; a value like "4k" goes to the catch.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Rethrown with the param name and the provider id so the config entry can be found;
            // the original exception is kept as the cause.
            throw new IllegalArgumentException("Param '" + name + "' of binary provider '" + getId() +
                    "' is not a number: '" + value + "'", e);
        }
    }

    /**
     * @return the param as a number of bytes, written as a number with an optional unit (KB, MB, GB, TB)
     */
    protected long getStorageUnitParam(String name) {
        try {
            // Only a NumberFormatException is rewrapped with the param and the provider id; any
            // other exception passes through unchanged.
            return StorageUnit.parse(getParam(name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Param '" + name + "' of binary provider '" + getId() +
                    "' is not a size: '" + getParam(name) + "'", e);
        }
    }

    public String getProperty(String name) {
        return providerMetaData.getPropertyValue(name);
    }

    @Override
    public List<BinaryProviderBase> getSubBinaryProviders() {
        return subBinaryProviders;
    }

    @Override
    public void setSubBinaryProviders(List<BinaryProviderBase> subBinaryProviders) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
        // reach this provider; it throws on a null list or a null element.
        this.subBinaryProviders = List.copyOf(subBinaryProviders);
    }

    /**
     * @return the sub providers whose config does not disable writes
     */
    public List<BinaryProviderBase> getWriteableSubBinaryProviders() {
        // Only an explicit "false", in any case and with spaces trimmed, disables writes; an
        // absent or other value leaves the sub provider writeable.
        return subBinaryProviders.stream().filter(sub -> !"false".equalsIgnoreCase(StringUtils.trim(
                sub.getParam("writeEnabled")))).toList();
    }

    protected MutableBinaryProvider getMutableBinaryProvider() {
        // Returns this provider itself; a subclass may return another one.
        return this;
    }

    public BinaryProviderServices getCallbackService() {
        return callbackService;
    }

    @Override
    public BinaryProviderServices getBinaryProviderCallback() {
        return callbackService;
    }

    public StorageMetricRegistry getStorageMetricRegistry() {
        return storageMetricRegistry;
    }

    /**
     * Reads the logging context of the calling thread, so it gives null where no trace id was set.
     */
    public String getContextTracingId() {
        return callbackService.getTraceIdSupplier().get();
    }

    protected boolean isSingleTenant() {
        // No tenant properties, or a blank tenant id, means a single tenant.
        return storageTenantProperties == null || StringUtils.isBlank(storageTenantProperties.tenantId());
    }

    protected BinaryProvidersResponseMap addResponse(BinaryElementState state, BinaryElementRequest request) {
        // The map is shared by every provider asked for this request; it is returned so callers
        // can return it directly.
        request.response().addResponse(getId(), state, request);
        return request.response();
    }

    /**
     * Visits this provider, then its sub providers and the providers below it.
     */
    public void collect(BinaryProviderCollector collector) {
        // Order: this provider first, then each sub provider with its own subtree and chain, then
        // the next provider and what lies below it.
        collector.collect(this);
        subBinaryProviders.forEach(sub -> sub.collect(collector));
        if (next != null) {
            next.collect(collector);
        }
    }

    public List<Metric> collectMetrics() {
        // Empty here; a new list on each call, so the caller may add to it.
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + "}";
    }
}
