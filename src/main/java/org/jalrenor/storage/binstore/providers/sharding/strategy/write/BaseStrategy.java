/*
 * Shared base for write strategies, holding the redundancy count and the parent provider. It
 * supplies a default balance that plans which providers to add or drop so that a set of providers
 * reaches the redundancy. Surplus providers are taken in the set's iteration order. Additions are
 * drawn from the subclass's getProviders(null) list, skipping ones already in the set.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;

public abstract class BaseStrategy implements WriteStrategy {
    protected final int redundancy;
    protected final BinaryProviderBase binaryProviderBase;

    public BaseStrategy(int redundancy, BinaryProviderBase binaryProviderBase) {
        this.redundancy = redundancy;
        this.binaryProviderBase = binaryProviderBase;
    }

    /**
     * Add and remove providers in order to reach the configured redundancy.
     *
     * @param availables the currently available providers
     * @return pair of the providers to add and the providers to delete
     */
    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();
        // Negative when there are fewer providers than the redundancy, so the loop then deletes
        // nothing. For example, 5 available with redundancy 3 deletes the first 2 the Set iterator
        // yields.
        int numberOfProvidersToDelete = availables.size() - redundancy;
        Iterator<BinaryProviderBase> deleteIterator = availables.iterator();
        while (deleteIterator.hasNext() && numberOfProvidersToDelete > 0) {
            toDelete.add(deleteIterator.next());
            numberOfProvidersToDelete--;
        }
        int numberOfProvidersToAdd = redundancy - availables.size();
        // When deletions happened or the count already matches, the add list is returned empty.
        // The pair is ordered (add, delete).
        if (numberOfProvidersToAdd <= 0) {
            // Return delete list and empty add list
            return new Pair<>(toAdd, toDelete);
        }
        // Passes null because no particular element is involved. If the returned list has too few
        // providers outside the set, fewer than needed are added.
        List<BinaryProviderBase> providers = getProviders(null);
        Iterator<BinaryProviderBase> addIterator = providers.iterator();
        while (addIterator.hasNext() && numberOfProvidersToAdd > 0) {
            BinaryProviderBase next = addIterator.next();
            // Skips providers already in the set, so none is planned twice.
            if (!availables.contains(next)) {
                toAdd.add(next);
                numberOfProvidersToAdd--;
            }
        }
        return new Pair<>(toAdd, toDelete);
    }
}
