/*
 * Uploads and downloads objects in Google Cloud Storage through signed URLs sent with an Apache
 * HTTP client, while existence checks, copies, listing and signing still go through the inherited
 * Storage-based code. Each transfer first builds a BlobInfo for the bucket and path, asks
 * generateSignedUrl for a time-limited URL for the needed HTTP method, then sends the request and
 * maps the status code to a result or exception. MD5 values travel as hex strings in this API but
 * as Base64 in Google headers, so both directions are converted here. Closing shuts the Storage
 * client first, then the HTTP client.
 */
package org.jalrenor.type.googlecloud;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.metrics.StorageHttpPoolMetricHelper;

@Slf4j
public class GoogleHttpClient extends GoogleSdkClient {

    /**
     * Prefix that marks the MD5 entry among the values of the x-goog-hash response headers.
     */
    public static final String MD5 = "md5=";
    public static final String X_GOOG_HASH = "x-goog-hash";
    /**
     * Used for every signed-URL request and closed in close(); when it is a
     * CloseableHttpClientDecorator its connection pool also feeds getMetrics.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Lifetime in seconds given to every signed URL this class generates.
     */
    private final int internalSignedUrlExpirySeconds;
    private final String providerId;

    public GoogleHttpClient(Storage googleService, CloseableHttpClient httpClient, String bucketName,
                            int internalSignedUrlExpirySeconds, String providerId, int retryInterval, int maxRetries,
                            boolean useChunkedCopy, Long copyChunkSizeMB) {
        super(googleService, bucketName, retryInterval, maxRetries, useChunkedCopy, copyChunkSizeMB);
        this.httpClient = httpClient;
        this.internalSignedUrlExpirySeconds = internalSignedUrlExpirySeconds;
        this.providerId = providerId;
    }

    @Override
    public void addFile(File file, String destPath, String md5, StorageClass storageClass) throws IOException {
        log.debug("Upload file to: {}", destPath);
        // The caller passes hex, but BlobInfo and Content-MD5 need Base64; a malformed hex value
        // becomes an empty string rather than an exception.
        String md5Base64 = fromHexToBase64(md5);
        BlobInfo.Builder builder = BlobInfo.newBuilder(getBucketName(), destPath).setMd5(md5Base64);
        if (storageClass != null) {
            builder.setStorageClass(storageClass);
        }
        BlobInfo blobInfo = builder.build();
        String signedUrl;
        if (storageClass != null) {
            // Signing with withMd5 and withExtHeaders puts the MD5 and storage class into the
            // signature, so the PUT below must send exactly these header values.
            signedUrl = generateSignedUrl(blobInfo, internalSignedUrlExpirySeconds, Storage.SignUrlOption.httpMethod(HttpMethod.PUT),
                    Storage.SignUrlOption.withMd5(), Storage.SignUrlOption.withExtHeaders(Map.of("x-goog-storage-class", storageClass.name()))).toString();
        } else {
            signedUrl = generateSignedUrl(blobInfo, internalSignedUrlExpirySeconds,
                    Storage.SignUrlOption.httpMethod(HttpMethod.PUT), Storage.SignUrlOption.withMd5()).toString();
        }
        HttpPut request = new HttpPut(signedUrl);
        // Must equal the MD5 that was signed into the URL.
        request.addHeader("Content-MD5", md5Base64);
        if (storageClass != null) {
            request.addHeader("x-goog-storage-class", storageClass.name());
        }
        request.setEntity(new FileEntity(file));
        CloseableHttpResponse httpResponse;
        // Only the status line is needed after the call, so the response is closed as soon as it
        // has been captured.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            httpResponse = response;
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // A 429 is treated as success when the object is already at destPath, checked with an
        // extra existence lookup.
        if (isRateLimitAndPathExist(destPath, statusCode)) return;
        if (isSuccessfulResponseCode(statusCode)) {
            log.debug("Successfully Uploaded file to: {}", destPath);
        } else {
            log.debug("Failed to upload binary");
            throw new BinaryStorageException(String.format("Failed to upload using signed URL with error code: %d, reason: %s", statusCode, httpResponse.getStatusLine().getReasonPhrase()));
        }
    }

    @Override
    public String addStream(InputStream inputStream, String destPath) throws IOException {
        log.debug("Uploading file to temp location: {}", destPath);
        // Upload the file to the temp location
        BlobInfo blobInfo = BlobInfo.newBuilder(getBucketName(), destPath).build();
        // Signed without an MD5, since the stream's checksum is not known before upload.
        String signedUrl = generateSignedUrl(blobInfo, internalSignedUrlExpirySeconds, Storage.SignUrlOption.httpMethod(HttpMethod.PUT)).toString();

        HttpPut request = new HttpPut(signedUrl);
        // The stream is sent as the body and is not closed here.
        request.setEntity(new InputStreamEntity(inputStream));
        try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (isSuccessfulResponseCode(statusCode)) {
                log.debug("Finished uploading file: {}", destPath);
            } else {
                throw new BinaryStorageException(String.format("Failed to upload using signed URL with error code: %d, reason: %s", statusCode, httpResponse.getStatusLine().getReasonPhrase()));
            }
            Header[] headers = httpResponse.getHeaders(X_GOOG_HASH);
            // Google may send several x-goog-hash headers; only those starting with "md5=" are
            // kept and the first one is used.
            List<String> md5Values = Arrays.stream(headers).map(NameValuePair::getValue).filter(header -> StringUtils.startsWith(header, MD5)).toList();
            if (!md5Values.isEmpty()) {
                // The header value is Base64, so "md5=" is removed and the rest is turned into a
                // lowercase hex string.
                return getMd5ToHexString(StringUtils.removeStart(md5Values.getFirst(), MD5));
            }
        }
        log.trace("Missing file MD5");
        // Reached when the response carried no MD5 hash, for example for composite objects that
        // only get a crc32c.
        return null;
    }

    @Override
    public InputStream getStream(String fullPath) throws IOException {
        // A fresh URL is signed on each pass, so a retry never reuses one that may have expired.
        int retryCount = 0;
        BlobInfo blobInfo = BlobInfo.newBuilder(getBucketName(), fullPath).build();
        CloseableHttpResponse httpResponse;
        int statusCode;
        do {
            String signedUrl = generateSignedUrl(blobInfo, internalSignedUrlExpirySeconds, Storage.SignUrlOption.httpMethod(HttpMethod.GET)).toString();
            httpResponse = httpClient.execute(new HttpGet(signedUrl));
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (isSuccessfulResponseCode(statusCode)) {
                // The response is left open so the returned content stays readable; the caller
                // closes it by closing the stream.
                return httpResponse.getEntity().getContent();
            }
            IOUtils.closeQuietly(httpResponse);
            switch (statusCode) {
                // Retry on server-side error codes
                case 500, 502, 503, 504 -> {
                    retryCount++;
                    Exception exceptionForLog = new Exception("Received: " + httpResponse.getStatusLine());
                    retryLogMessage(retryCount, "Failed to reach signed url", exceptionForLog);
                    sleepBetweenRetries(retryCount);
                }
                case 404 -> throw new BinaryNotFoundException("Couldn't find binary on bucket");
                // Any other failure status stops the loop at once by pushing retryCount past
                // maxRetries. With maxRetries = 2 and repeated 503s, the count goes 1, 2, 3, so
                // three requests are made before the exception below.
                default -> retryCount = maxRetries + 1;
            }
        } while (retryCount <= maxRetries);

        throw new BinaryStorageException(String.format("Failed to download using signed URL with error code: %d, reason: %s", statusCode, httpResponse.getStatusLine().getReasonPhrase()));
    }

    @Override
    public List<Metric> getMetrics() {
        // Pool metrics exist only when the client is the decorator that exposes its connection
        // manager; otherwise an empty list is returned.
        if (httpClient instanceof CloseableHttpClientDecorator closeableHttpClientDecorator) {
            PoolingHttpClientConnectionManager httpPoolManager = closeableHttpClientDecorator.getClientConnectionManager();
            return StorageHttpPoolMetricHelper.collect(httpPoolManager, "gcp_pool", providerId);
        }
        return List.of();
    }

    @Override
    public void close() {
        // Closes the Storage client before the HTTP client; a failure closing the HTTP client is
        // logged, not thrown.
        super.close();
        try {
            httpClient.close();
        } catch (IOException e) {
            log.error("Failed to close google http client", e);
        }
    }

    private String getMd5ToHexString(String googleEncodedMd5) {
        byte[] decodedMd5 = Base64.getDecoder().decode(googleEncodedMd5);
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : decodedMd5) {
            // Masking with 0xff keeps negative bytes to two digits: byte -1 gives "ff" rather than
            // "ffffffff".
            stringBuilder.append(String.format("%02x", b & 0xff));
        }
        return stringBuilder.toString();
    }

    private boolean isSuccessfulResponseCode(int status) {
        // Any 2xx code counts, so 204 passes while 304 does not.
        return 200 <= status && status <= 299;
    }

    private String fromHexToBase64(String md5) {
        try {
            // Sixteen MD5 bytes, 32 hex characters, become a 24-character Base64 string; an odd
            // length or a non-hex character throws DecoderException.
            return org.apache.commons.codec.binary.Base64.encodeBase64String(Hex.decodeHex(md5.toCharArray()));
        } catch (DecoderException e) {
            log.warn("Failed to convert md5 from Hex to Base64: {} ", e.getMessage());
            return "";
        }
    }
}
