package org.jalrenor.type.s3.service;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

import software.amazon.awssdk.arns.Arn;

/**
 * Utility class to parse S3 provider config properties
 */
@UtilityClass
@Slf4j
public class S3ProviderConfigUtils {

    /**
     * Fetches the "kmsClientSideEncryptionKeyId" property from the provider.
     * If not found, fetches the deprecated "kmsServerSideEncryptionKeyId" property.
     * This is done to provide backwards compatibility with the old property name.
     * @param provider - holds the KMS key id
     * @return the id to use for KMS encryption or null if not found
     */
    @Nullable
    public String getClientSideKmsEncryptionId(BinaryProviderBase provider) {
        // The new property name wins. The old name is read only when the new one is blank. The
        // result may still be null or blank.
        String kmsKeyId = provider.getParam("kmsClientSideEncryptionKeyId");
        if (StringUtils.isBlank(kmsKeyId)) {
            // backwards compatibility
            kmsKeyId = provider.getParam("kmsServerSideEncryptionKeyId");
            if (StringUtils.isNotBlank(kmsKeyId)) {
                log.info("The property 'kmsServerSideEncryptionKeyId' has been renamed to 'kmsClientSideEncryptionKeyId' to reflect correct functionality. " +
                        "For SSE encryption please use 'server-side-encryption-aws-kms'");
            }
        }
        return kmsKeyId;
    }

    /**
     * Any RuntimeException from parsing, whatever its cause, yields false.
     */
    public boolean isValidArn(String arn) {
        try {
            Arn.fromString(arn);
            return true;
        } catch (RuntimeException e){
            return false;
        }
    }

    /**
     * Creates list containing original name plus all possible bucket names with provided prefix length
     */
    public List<String> getBucketNames(@NonNull String bucketName, int folderPrefixLength) {
        return getHexCombinations(bucketName, "-", folderPrefixLength);
    }

    /**
     * Creates list of all possible Hex Sequence combinations using provided length
     */
    public List<String> getHexCombinations(String prefix, String separator, int folderPrefixLength) {
        // The count grows 16-fold per unit of length. For example, "b" with length 2 gives 256
        // suffixed names plus "b" itself, 257 entries: "b", "b-00" … "b-ff".
        int combinationsNumber = (int) Math.pow(16, folderPrefixLength);
        List<String> combinations = new ArrayList<>(1 + combinationsNumber);
        combinations.add(prefix);
        // Lower-case hex is zero-padded to a fixed width, so every suffix has the same length.
        // With length 2, 10 becomes "0a".
        String formatPattern = "%0" + folderPrefixLength + "x";
        for (int i = 0; i < combinationsNumber; i++) {
            String suffix = String.format(formatPattern, i);
            combinations.add(prefix + separator + suffix);
        }
        return combinations;
    }
}
