package org.jalrenor.storage.binstore.providers.collector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;

/**
 * Checks that all the sub providers of a sharding provider keep their binaries in sha1 prefix folders of the same
 * length, so that they can be balanced folder by folder, and tells that length.
 */
public class DirectoryPrefixLengthValidator {
    /** The folder layout of file stores ({@code ab/abcd...}) and of providers that do not declare theirs */
    private static final int DEFAULT_PREFIX_LENGTH = 2;

    private final BinaryProviderBase shardingProvider;
    /** The prefix length of the sub providers, valid after a successful {@link #validate} */
    @Getter
    private int dirsPrefixLength = DEFAULT_PREFIX_LENGTH;

    public DirectoryPrefixLengthValidator(BinaryProviderBase shardingProvider) {
        this.shardingProvider = shardingProvider;
    }

    /**
     * @param errorReporter told of each sub provider whose prefix length differs from the one most of them use
     * @return whether all the sub providers use the same prefix length
     */
    public boolean validate(Consumer<String> errorReporter) {
        Map<BinaryProviderBase, Integer> lengths = new LinkedHashMap<>();
        for (BinaryProviderBase provider : shardingProvider.getSubBinaryProviders()) {
            lengths.put(provider, prefixLength(provider));
        }
        Map<Integer, Long> counts = lengths.values().stream()
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));
        int common = counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(DEFAULT_PREFIX_LENGTH);
        if (counts.size() > 1) {
            lengths.forEach((provider, length) -> {
                if (length != common) {
                    errorReporter.accept(String.format("Sub provider '%s' of '%s' keeps its binaries in folders of " +
                                    "%d sha1 characters while the others use %d: can't balance them",
                            provider.getId(), shardingProvider.getId(), length, common));
                }
            });
            return false;
        }
        dirsPrefixLength = common;
        return true;
    }

    private static int prefixLength(BinaryProviderBase provider) {
        BinaryProviderBase listing = BinaryProviderFileListCollector.findListingProvider(provider);
        if (listing instanceof BinaryProviderFileCollectionSupport collectionSupport) {
            return collectionSupport.getFolderValidationPrefixLength().orElse(DEFAULT_PREFIX_LENGTH);
        }
        return DEFAULT_PREFIX_LENGTH;
    }
}
