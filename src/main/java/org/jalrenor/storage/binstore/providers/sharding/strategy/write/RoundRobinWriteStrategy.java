package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;

/**
 * Round robin iterates over all SUB BINARY PROVIDERS one by one and choose the
 * next to available one to write the data.
 * <p/>
 */
public class RoundRobinWriteStrategy extends BaseStrategy implements WriteStrategy {

    private final LinkedList<BinaryProviderBase> writeProviders;
    /**
     * The count keeps growing across calls. The modulo keeps the start index within the list size
     * before the cast to int.
     */
    private final AtomicLong position = new AtomicLong();

    public RoundRobinWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(redundancy, binaryProviderBase);
        // A copy taken once, so later changes to the sub-provider list are not seen.
        writeProviders = Lists.newLinkedList(binaryProviderBase.getWriteableSubBinaryProviders());
        if(writeProviders.isEmpty() || writeProviders.size() < redundancy ){
            throw new IllegalStateException("Invalid configuration. Couldn't find enough sub providers, expecting at least: "+redundancy+" sub providers");
        }
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        // Each call starts one position further on. For example, with 3 providers the starts are
        // 0, 1, 2, 0.
        List<BinaryProviderBase> result = Lists.newArrayList();
        // Start position for this round
        int start=(int)(position.getAndIncrement() % writeProviders.size()); 
        // Iterating  providers
        for (int i = 0; i < writeProviders.size(); i++) {
            // Get current position
            int realPosition = i + start; 
            // Cycle the list
            if (realPosition >= writeProviders.size()) { 
                realPosition -= writeProviders.size(); 
            }
            BinaryProviderBase binaryProviderBase = writeProviders.get(realPosition);
            // Check if the provider is active for write
            if (((StateAwareBinaryProvider) binaryProviderBase).isWriteActive()) { 
                // Inactive providers are skipped and the next ones in ring order fill in. Fewer
                // than redundancy are returned only when too few are active.
                result.add(binaryProviderBase);
                // If we collected enough providers break the loop
                if (result.size() >= redundancy) { 
                    break;
                }
            }
        }
        // Validate the result
        validate(result); 
        return result;
    }

    private void validate(List<BinaryProviderBase> result) {
        if (result.isEmpty()) {
            // A result smaller than the redundancy is still returned. Only an empty result throws.
            throw new BinaryStorageException("No active binary providers found please check previous logs for more details");
        }
    }
}
