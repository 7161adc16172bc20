package org.jalrenor.stubs;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.config.BinaryProviderConfig;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.type.azureblobstorage.AzureBlobStorageBinaryProviderUtils;

/**
 * Stands in for Azure's own upload tools (the {@code az storage blob upload} command line, Storage Explorer): writes
 * a file straight into the container of an Azure provider of a storage config, at the path where the provider keeps
 * the binary of that sha1, with the account that the provider's own params name. The binary store is not involved.
 * <pre>
 * &lt;config.properties&gt; &lt;provider-id&gt; &lt;file&gt; [&lt;access-tier&gt;, e.g. Archive]
 * </pre>
 */
public class AzureBlobUpload {

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: <config.properties> <provider-id> <file> [<access-tier>]");
            System.exit(2);
        }
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        ProviderMetaData provider = find(new BinaryProviderConfig(config, null).getProviderMetaData(), args[1]);
        if (provider == null) {
            System.err.println("no provider '" + args[1] + "' in " + args[0]);
            System.exit(2);
        }
        File file = new File(args[2]);
        String sha1;
        try (InputStream in = new FileInputStream(file)) {
            sha1 = DigestUtils.sha1Hex(in);
        }
        BlobServiceClientBuilder builder = new BlobServiceClientBuilder().endpoint(provider.getParamValue("endpoint"));
        if (StringUtils.isNotBlank(provider.getParamValue("sasToken"))) {
            builder.sasToken(provider.getParamValue("sasToken"));
        } else {
            builder.credential(new StorageSharedKeyCredential(provider.getParamValue("accountName"),
                    provider.getParamValue("accountKey")));
        }
        // containerName for azure-blob-storage, container for azure-blob-storage-v2
        String container = StringUtils.defaultIfBlank(provider.getParamValue("container"),
                provider.getParamValue("containerName"));
        String blobName = AzureBlobStorageBinaryProviderUtils.getPathInContainer(sha1, provider.getParamValue("path"));
        BlobClient blob = builder.buildClient().getBlobContainerClient(container).getBlobClient(blobName);
        blob.uploadFromFile(file.getPath(), true);
        String tier = args.length > 3 ? args[3] : null;
        if (tier != null) {
            blob.setAccessTier(AccessTier.fromString(tier));
        }
        System.out.println("uploaded " + container + "/" + blobName + " sha1=" + sha1 + " length=" + file.length() +
                (tier == null ? "" : " tier=" + blob.getProperties().getAccessTier()));
        // the SDK's HTTP client keeps its dispatcher thread (not a daemon) for a minute after the last call
        System.exit(0);
    }

    private static ProviderMetaData find(ProviderMetaData metaData, String id) {
        if (metaData == null || id.equals(metaData.getId())) {
            return metaData;
        }
        List<ProviderMetaData> children = new ArrayList<>(metaData.getSubProviderMetaData());
        children.add(metaData.getProviderMetaData());
        for (ProviderMetaData child : children) {
            ProviderMetaData found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
