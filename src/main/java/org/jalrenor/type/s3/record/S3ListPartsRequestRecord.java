/*
 * Holds the parameters for listing the uploaded parts of one multipart upload and converts them to
 * SDK v1 or v2 request objects. Bucket, key and upload id are required and fixed. The part number
 * marker is optional and can be set after construction to page through results. Both converters
 * apply the marker through one shared null check.
 */
package org.jalrenor.type.s3.record;

import com.amazonaws.services.s3.model.ListPartsRequest;

import jakarta.annotation.Nullable;

import java.util.function.IntConsumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A record to hold the parameters for AWS's S3ListPartsRequest
 */
@Getter
@Setter
@RequiredArgsConstructor
public class S3ListPartsRequestRecord {
    private final @NonNull String bucketName;
    private final @NonNull String key;
    private final @NonNull String uploadId;
    /**
     * Null means the listing starts from the first part. Otherwise only parts numbered above this
     * marker are listed, e.g. a marker of 5 starts the listing at part 6.
     */
    private @Nullable Integer partNumberMarker;

    public ListPartsRequest toListPartsRequest() {
        ListPartsRequest listPartsRequest = new ListPartsRequest(bucketName, key, uploadId);
        toPartNumberMarker(listPartsRequest::setPartNumberMarker);
        return listPartsRequest;
    }

    public software.amazon.awssdk.services.s3.model.ListPartsRequest toListPartsRequestV2() {
        software.amazon.awssdk.services.s3.model.ListPartsRequest.Builder listPartsRequest =
                software.amazon.awssdk.services.s3.model.ListPartsRequest.builder()
                        .bucket(bucketName).key(key).uploadId(uploadId);
        toPartNumberMarker(listPartsRequest::partNumberMarker);
        return listPartsRequest.build();
    }

    /**
     * Takes an `IntConsumer` so that one null check serves both SDK setters. The `Integer` is
     * unboxed here and boxed again by the setter reference, and the setter is not called at all
     * when the marker is null.
     */
    private void toPartNumberMarker(IntConsumer partNumberMarkerConsumer) {
        if (partNumberMarker != null) {
            partNumberMarkerConsumer.accept(partNumberMarker);
        }
    }
}
