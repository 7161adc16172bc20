/*
 * Wraps the S3 provider with the same active-flag scheme: operation failures may deactivate the
 * store, and verifyState reactivates it once the bucket is found. How a failure is handled depends
 * on deactivateOnException: when set, any failure that reaches markInactive deactivates; when not,
 * the bucket is pinged and the store is deactivated only if that ping fails. tryToActivate
 * rate-limits bucket checks by checkPeriod, and writeEnabled can refuse uploads while reads
 * continue.
 */
package org.jalrenor.storage.binstore.providers.stateaware;

import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.exception.S3SdkException;

@Slf4j
@BinaryProviderClassInfo(nativeName = "state-aware-s3")
public class StateAwareS3BinaryProvider extends S3AwsBinaryProvider implements StateAwareBinaryProvider {

    private final AtomicLong lastCheck = new AtomicLong(0);

    private volatile boolean active = true;
    private boolean writeEnabled = true;
    private boolean deactivateOnException = false;
    private long checkPeriod;

    @Override
    public void initialize() {
        initParams();
        super.initialize();
    }

    public void initParams() {
        this.checkPeriod = getLongParam("checkPeriod");
        if (StringUtils.isNotBlank(this.getParam("writeEnabled"))) {
            this.writeEnabled = this.getBooleanParam("writeEnabled");
        }
        // Read without the blank check used for writeEnabled.
        this.deactivateOnException = this.getBooleanParam("deactivateOnException");
    }

    public boolean tryToActivate() {
        long last = this.lastCheck.longValue();
        try {
            // The clock is read twice; the value stored is the second read. Exceptions from
            // verifyState are swallowed here because it has already marked the store inactive, so
            // the caller just sees the flag.
            if (System.currentTimeMillis() - last > this.checkPeriod && this.lastCheck.compareAndSet(last, System.currentTimeMillis())) {
                this.verifyState();
            }
        } catch (Exception e) {
        }

        return this.active;
    }

    @VisibleForTesting
    public void verifyState() {
        try {
            // isBucketExits turns any lookup error into false, so an unreachable bucket is handled
            // like a missing one.
            if (!this.isBucketExits()) {
                throw new BinaryStorageException("Could not find bucket '" + this.getBucketName() + "'");
            } else {
                if (!this.active) {
                    this.active = true;
                    log.info("Binary store {} activated!", this.getBucketName());
                }

            }
        } catch (Exception e) {
            this.markInactive(e);
            // Rethrown so direct callers see the failure; when deactivateOnException is off,
            // markInactive pings the bucket a second time.
            throw e;
        }
    }

    @VisibleForTesting
    public boolean isBucketExits() {
        try {
            return this.getS3Service().doesBucketExist(this.getBucketName());
        } catch (Exception e) {
            log.warn("Failed to find bucket {}", this.getBucketName());
            log.debug("", e);
            // Errors are logged and reported as false, never thrown.
            return false;
        }
    }

    public boolean isReadActive() {
        return this.active;
    }

    public boolean isWriteActive() {
        if (!this.writeEnabled) {
            return false;
        } else {
            return this.isReadActive();
        }
    }

    public void destroy() {
    }

    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        try {
            return super.exists(binaryElement);
        } catch (Exception e) {
            // As in delete and the generic upload path, any failure goes through markInactive and
            // is rethrown unchanged.
            this.markInactive(e);
            throw e;
        }
    }

    public boolean isAccessible(Map<String, String> statsCalculationParams) {
        if (!this.tryToActivate()) {
            log.error("BinaryProvider '{}' is not accessible ", this.getId());
            return false;
        } else {
            return this.next().isAccessible(statsCalculationParams);
        }
    }

    public boolean delete(BinaryElementRequest binaryElement) {
        try {
            return super.delete(binaryElement);
        } catch (Exception e) {
            this.markInactive(e);
            throw e;
        }
    }

    public BinaryElement addStream(BinaryStream binaryStream) {
        try {
            if (!this.writeEnabled) {
                log.error("Write operations for binary provider {} are inactive, therefore, can't add new binaries", this.getBucketName());
                throw new BinaryStorageException("Write operations on " + this.getBucketName() + " are inactive since write is disabled.");
            } else {
                return super.addStream(binaryStream);
            }
        } catch (BinaryStorageException e) {
            // Storage exceptions deactivate only when an S3SdkException appears in their cause
            // chain, e itself included; otherwise they are rethrown without deactivation.
            if (getCauseOfType(e, S3SdkException.class) != null) {
                this.markInactive(e);
            }

            throw e;
        } catch (Exception e) {
            this.markInactive(e);
            throw e;
        }
    }

    @NonNull
    public InputStream getStream(BinaryElementRequest binaryElement) {
        try {
            return super.getStream(binaryElement);
        } catch (BinaryNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is marked and replaced by a BinaryStorageException carrying the
            // original as its cause, while a missing binary above passes through untouched.
            this.markInactive(e);
            throw new BinaryStorageException("Failed fetching binary from storage", e);
        }
    }

    public SignedUrl getSignedUrl(@NonNull BinaryElement request) {
        try {
            return super.getSignedUrl(request);
        } catch (Exception e) {
            // Failures are logged at trace and yield null, so callers must handle a null result;
            // the store is not deactivated.
            log.trace("Failed to create signed url", e);
            return null;
        }
    }

    void markInactive(Exception e) {
        // Example: with deactivateOnException false, an upload error while the bucket still
        // answers leaves the store active; if the ping also fails, the store is deactivated and
        // the callback notified.
        if (this.deactivateOnException) {
            log.error("S3 store {} deactivated due to: {}", this.getBucketName(), e.getMessage());
            log.trace("", e);
            this.deactivate(e);
        } else if (this.isBucketExits()) {
            log.debug("Skipping deactivation after successful bucket ping");
            log.trace("", e);
        } else {
            log.error("S3 store {} deactivated due to: {}", this.getBucketName(), e.getMessage());
            log.trace("", e);
            this.deactivate(e);
        }

    }

    private void deactivate(Exception e) {
        boolean before = this.active;
        this.active = false;
        // Only the true-to-false transition notifies the callback, so repeated failures report
        // once.
        if (before) {
            ProviderMetaData metadata = this.getProviderMetaData();
            this.getCallbackService().notifyError(metadata.getId(), metadata.getType(), e);
        }

    }

    public static Throwable getCauseOfType(Throwable throwable, Class<? extends Throwable> causeType) {
        if (throwable != null) {
            // Checks the throwable itself, then walks getCause recursively; returns the first one
            // assignable to causeType, or null at the chain's end. Example: a
            // BinaryStorageException wrapping an S3SdkException returns the inner one.
            return causeType.isAssignableFrom(throwable.getClass()) ? throwable : getCauseOfType(throwable.getCause(), causeType);
        } else {
            return null;
        }
    }

}
