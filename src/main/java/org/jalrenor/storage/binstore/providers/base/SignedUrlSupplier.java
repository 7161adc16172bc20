package org.jalrenor.storage.binstore.providers.base;

import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

public interface SignedUrlSupplier {

    /**
     * @return a signed URL of the binary, or null when the binary is not redirected
     */
    SignedUrl getSignedUrl(BinaryElement request);

    boolean allowedRedirection();
}
