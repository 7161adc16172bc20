package org.jalrenor.storage.binstore.providers.base;

import java.util.List;

import org.jalrenor.storage.binstore.config.model.ProviderMetaData;

/**
 * The view of a provider through which its config and sub providers are changed at run time.
 */
public interface MutableBinaryProvider {

    ProviderMetaData getProviderMetaData();

    List<BinaryProviderBase> getSubBinaryProviders();

    void setSubBinaryProviders(List<BinaryProviderBase> subBinaryProviders);

    long getLongParam(String name);

    int getIntParam(String name);

    BinaryProviderServices getBinaryProviderCallback();
}
