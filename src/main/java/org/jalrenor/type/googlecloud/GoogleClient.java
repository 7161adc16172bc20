/*
 * Declares the Google Cloud Storage operations the binary providers call: object reads and writes,
 * copies between paths, listings, bucket management, signed URLs and metrics, with implementations
 * supplying the client behind them.
 */
package org.jalrenor.type.googlecloud;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.jalrenor.metrics.model.Metric;

public interface GoogleClient {

    void addFile(File file, String destPath, String md5, StorageClass storageClass) throws IOException;

    String addStream(InputStream inputStream, String destPath) throws IOException;

    InputStream getStream(String path) throws IOException;

    boolean delete(String path);

    boolean isExist(String path);

    boolean copy(String sourcePath, String targetPath, StorageClass storageClass);

    /**
     * Expiry is in seconds; the multipart upload supplier passes PUT, extra query parameters and
     * V4 signing as options.
     */
    URL generateSignedUrl(BlobInfo blob, int expirySeconds, Storage.SignUrlOption... options);

    Page<Blob> listBlobs(String blobNamePrefix);

    Page<Bucket> listContainer(String bucket);

    void createContainer(String bucketName);

    List<Metric> getMetrics();

    void close();
}
