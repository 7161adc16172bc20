package org.jalrenor.storage.binstore.config;

/**
 * The tenant the binary store serves; no tenant id means a single-tenant host.
 */
public record StorageTenantProperties(String tenantId) {
}
