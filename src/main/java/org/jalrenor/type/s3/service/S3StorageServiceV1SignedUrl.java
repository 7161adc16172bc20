/*
 * Provides the same storage operations as the direct client, but each object access is made
 * through a presigned URL that the s3 client signs locally for the key and HTTP method. Signed PUT
 * and GET go through the SDK's presigned upload and download calls, while signed HEAD and DELETE
 * are sent with the Apache HTTP client. Stream uploads go to a random temporary key, are copied
 * with a direct SDK call to the key built from the SHA-1, and the temporary object is then removed
 * through a signed DELETE. exists and delete report failures as false rather than throwing.
 */
package org.jalrenor.type.s3.service;

import com.amazonaws.HttpMethod;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PresignedUrlDownloadRequest;
import com.amazonaws.services.s3.model.PresignedUrlDownloadResult;
import com.amazonaws.services.s3.model.PresignedUrlUploadRequest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.joda.time.DateTime;

@Slf4j
class S3StorageServiceV1SignedUrl extends S3StorageServiceV1Base {

    /**
     * Lifetime of each signed URL, counted from the moment that URL is generated.
     */
    private final int signatureExpirySeconds;
    private final UnaryOperator<String> calculateRelativePath;
    /**
     * Sends the signed HEAD and DELETE requests; closed in shutDown.
     */
    private final CloseableHttpClient client;
    private final Supplier<String> traceIdSource;
    private final StorageMetricRegistry storageMetricRegistry;

    S3StorageServiceV1SignedUrl(BinaryProviderBase binaryProvider, int signatureExpirySeconds,
                                CloseableHttpClient closeableHttpClient, UnaryOperator<String> calculateRelativePath,
                                Supplier<String> traceIdSource, StorageMetricRegistry metricRegistry) {
        super(binaryProvider);
        this.signatureExpirySeconds = signatureExpirySeconds;
        this.calculateRelativePath = calculateRelativePath;
        this.traceIdSource = traceIdSource;
        this.storageMetricRegistry = metricRegistry;
        client = closeableHttpClient;
    }

    @Override
    public boolean exists(String path) {
        // Only HTTP 200 counts as present; 404, 403 or any request error all give false, with
        // errors logged.
        URL url = createPreSignedUrl(path, HttpMethod.HEAD);
        try (CloseableHttpResponse response = client.execute(new HttpHead(url.toURI()))) {
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            log.error("Failed to check existence of {}", path, e);
            return false;
        }
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        // Precondition: the stream must be a PreProcessChecksumBinaryStream backed by a local
        // file, otherwise this cast throws ClassCastException.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        String storageClass = getStorageClassHeader(binaryStream);

        // The storage class travels as an x-amz-storage-class parameter signed into the URL.
        URL url = createPreSignedUrl(path, HttpMethod.PUT, storageClass);
        PresignedUrlUploadRequest presignedUrlUploadRequest = new PresignedUrlUploadRequest(url).withFile(file);

        long startMillis = System.currentTimeMillis();
        s3.upload(presignedUrlUploadRequest);
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // Same temporary key scheme as the direct client: _pre_ plus a UUID with its first hyphen
        // turned into a slash, a trace and repository suffix, length-limited and mapped through
        // calculateRelativePath.
        String tempName = calculateRelativePath.apply(TmpFileHelper.limitFileNameFullLength("_pre_"
                + (UUID.randomUUID().toString().replaceFirst("-", "/"))
                + TmpFileHelper.buildSuffix(traceIdSource.get(),
                        binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))));

        // The temporary object is written with no storage class; the class is applied only when
        // copying to the final key.
        URL url = createPreSignedUrl(tempName, HttpMethod.PUT);
        PresignedUrlUploadRequest presignedUrlUploadRequest = new PresignedUrlUploadRequest(url).withInputStream(binaryStream.getStream());

        long startMillis = System.currentTimeMillis();
        s3.upload(presignedUrlUploadRequest);
        storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startMillis);

        //Copy the temp file to correct path
        String relativePath = calculateRelativePath.apply(binaryStream.getSha1());
        // The final key is derived from the SHA-1 only after the upload has read the stream.
        log.debug("Moving file temp permanent location :{} in S3", relativePath);
        try {
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketResolver.resolve(tempName), tempName,
                    bucketResolver.resolve(relativePath), relativePath);
            String storageClass = getStorageClassHeader(binaryStream);
            if (storageClass != null && !storageClass.isEmpty()) {
                copyObjectRequest.setStorageClass(storageClass);
            }
            // The copy is a direct SDK call, not a signed URL, so it is signed with the client's
            // own credentials.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration, () -> s3.copyObject(copyObjectRequest));
        } catch (SdkClientException e) {
            log.error("Error while copying binary {} to {}: ", tempName, relativePath, e);
            throw new BinaryStorageException("Failed during addStream to bucket", e);
        } finally {
            //Delete the temp file
            log.debug("Deleting temporary file at {}", tempName);
            // Runs after both success and failure of the copy; delete signals failure by returning
            // false, so a leftover temporary object only produces a warning.
            boolean delete = delete(tempName);
            if (!delete) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
            }
        }
    }

    @Override
    public boolean delete(String path) {
        URL url = createPreSignedUrl(path, HttpMethod.DELETE);
        try (CloseableHttpResponse response = client.execute(new HttpDelete(url.toURI()))) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 204 No Content, the status S3 returns for a successful delete, counts as
            // success; any other status or exception gives false.
            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                return true;
            }
            log.warn("Failed to delete {}, returned status {}", path, statusCode);
        } catch (Exception e) {
            log.error("Failed to delete {}", path, e);
        }
        return false;
    }

    @Override
    public InputStream getStream(String path) {
        //Generate signed download url
        URL url = createPreSignedUrl(path, HttpMethod.GET);
        PresignedUrlDownloadRequest presignedUrlDownloadRequest = new PresignedUrlDownloadRequest(url);
        // The SDK performs the GET on the signed URL; the caller must close the returned content
        // stream.
        PresignedUrlDownloadResult download = s3.download(presignedUrlDownloadRequest);
        return download.getS3Object().getObjectContent();
    }

    @Override
    public void shutDown() {
        // Shuts down both the SDK client and the HTTP client; closeQuietly ignores any IOException
        // on close.
        s3.shutdown();
        IOUtils.closeQuietly(client);
    }

    private URL createPreSignedUrl(String path, HttpMethod method) {
        GeneratePresignedUrlRequest presignedUrlRequest = generatePresignedUrlRequest(path, method);
        return s3.generatePresignedUrl(presignedUrlRequest);
    }

    /**
     * Used only by addFile, so the storage class becomes part of the signed upload request.
     */
    private URL createPreSignedUrl(String path, HttpMethod method, String storageClass) {
        GeneratePresignedUrlRequest presignedUrlRequest = generatePresignedUrlRequest(path, method);
        if (storageClass != null && !storageClass.isEmpty()) {
            presignedUrlRequest.addRequestParameter("x-amz-storage-class", storageClass);
        }
        return s3.generatePresignedUrl(presignedUrlRequest);
    }

    private GeneratePresignedUrlRequest generatePresignedUrlRequest(String path, HttpMethod method) {
        // Expiry is fixed when the request is built: with signatureExpirySeconds = 300, a URL
        // generated now stops working five minutes later, so each URL is generated right before
        // its use.
        Date expirationDate = DateTime.now().plusSeconds(signatureExpirySeconds).toDate();
        return new GeneratePresignedUrlRequest(bucketResolver.resolve(path), path)
                .withMethod(method)
                .withExpiration(expirationDate);
    }

}
