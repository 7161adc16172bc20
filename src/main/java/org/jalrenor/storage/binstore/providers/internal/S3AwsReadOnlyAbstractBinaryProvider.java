/*
 * Refuses writes and deletes on an S3-backed provider by throwing UnsupportedOperationException
 * from the public addStream and delete. Subclasses can still store content through
 * addStreamAfterRemoteGet, which goes straight to the parent's addStream.
 */
package org.jalrenor.storage.binstore.providers.internal;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

/**
 * S3 ReadOnly implementation of the binary provider.
 *
 */
public abstract class S3AwsReadOnlyAbstractBinaryProvider extends S3AwsBinaryProvider {

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        throw new UnsupportedOperationException("Adding a stream is not allowed for this Binary Provider");
    }

    /**
     * Calls super.addStream and so bypasses the throwing override above.
     * S3AwsReadyOnlyTestingBinaryProvider uses it to store a stream that did not come from S3.
     */
    protected BinaryElement addStreamAfterRemoteGet(BinaryStream binaryStream) {
        return super.addStream(binaryStream);
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        throw new UnsupportedOperationException("Deleting a binary is not allowed for this Binary Provider");
    }

}
