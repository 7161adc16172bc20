/*
 * Wraps the file provider with an active flag that read, write, exists and delete failures turn
 * off, and that verifyState turns back on when the binaries folder checks out. tryToActivate runs
 * verifyState at most once per checkPeriod and reports the flag, and isAccessible forwards to the
 * next provider only while it is set. A writeEnabled parameter can refuse writes while reads stay
 * available; a callback error notification is sent only when the flag goes from true to false.
 */
package org.jalrenor.storage.binstore.providers.stateaware;

import jakarta.annotation.Nonnull;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClientInputStreamException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.providers.FileBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.exception.ConcurrentBufferInputStreamException;
import org.jalrenor.storage.binstore.providers.tools.StreamLengthMissMatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "state-aware")
public class StateAwareFileBinaryProviderImpl extends FileBinaryProviderImpl implements StateAwareBinaryProvider {
    private final static Logger log = LoggerFactory.getLogger(StateAwareFileBinaryProviderImpl.class);
    /**
     * Starts at 0, so the first tryToActivate call verifies unless checkPeriod exceeds the current
     * time in milliseconds.
     */
    private final AtomicLong lastCheck = new AtomicLong(0);
    /**
     * Volatile because operations on any thread may clear it and readers check it without locking.
     */
    private volatile boolean active = true;
    private boolean writeEnabled = true;
    private long checkPeriod;


    @Override
    public void initialize() {
        // Parameters are read first so checkPeriod and writeEnabled are set before the inherited
        // initialization runs.
        initParams();
        super.initialize();
    }

    private void initParams() {
        checkPeriod = getLongParam("checkPeriod");
        // writeEnabled stays true unless the parameter is present and not blank.
        if (StringUtils.isNotBlank(getParam("writeEnabled"))) {
            writeEnabled = getBooleanParam("writeEnabled");
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        try {
            return super.exists(binaryElement);
        } catch (Exception e) {
            markInactive(getFile(binaryElement.getSha1()), e);
            throw e;
        }
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest binaryElement) throws BinaryNotFoundException {
        try {
            return super.getStream(binaryElement);
        } catch (BinaryNotFoundException | ConcurrentBufferInputStreamException e) {
            throw e;
        } catch (Exception e) {
            markInactive(getFile(binaryElement.getSha1()), e);
            throw e;
        }

    }

    @Nonnull
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        try {
            if (!writeEnabled) {
                log.error("Write operations for binary provider {} are inactive, therefore, can't add new binaries",
                        binariesDir);
                // Thrown inside the try so the BinaryStorageException catch below rethrows it
                // without deactivation.
                throw new BinaryStorageException("Write operations on " + binariesDir.getAbsolutePath() +
                        " are inactive since write is disabled.");
            }
            return super.addStream(binaryStream);
        } catch (SocketException | SocketTimeoutException | EOFException | StreamLengthMissMatchException | ClientInputStreamException
                | BinaryStorageException e) {
            // Network, end-of-stream, length mismatch and client input errors, plus storage
            // exceptions, propagate without marking the store inactive; any other failure
            // deactivates it.
            throw e;
        } catch (Exception e) {
            markInactive(getBinariesDir(), e);
            throw e;
        }
    }

    @Override
    public boolean delete(BinaryElementRequest binaryElement) {
        try {
            return super.delete(binaryElement);
        } catch (Exception e) {
            markInactive(getFile(binaryElement.getSha1()), e);
            throw e;
        }
    }

    public boolean isAccessible(Map<String, String> statsCalculationParams) {
        if (!tryToActivate()) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        } else {
            // Reached only while active, so an inactive store never consults the next provider.
            return next().isAccessible(statsCalculationParams);
        }
    }

    @Override
    public boolean verifyState() {
        boolean binariesDirExist = true;
        try {
            // With writes disabled, only the folder's existence is checked and a missing folder
            // makes the result false without an exception; otherwise a failed inherited check
            // becomes an exception handled below.
            if (!writeEnabled) {
                if (!getBinariesDir().exists()) {
                    binariesDirExist = false;
                }
            } else if (!super.verifyState()) {
                throw new BinaryStorageException("Could not find file store folder '" + getBinariesDir().getAbsolutePath() + "'");
            }
            if (!active) {
                active = true;
                log.info("Binary store {} activated!", binariesDir.getAbsolutePath());
            }
            return binariesDirExist;
        } catch (Exception e) {
            // Any failure deactivates the store and is reported as false rather than thrown.
            markInactive(binariesDir, e);
            return false;
        }
    }

    void markInactive(File file, Exception e) {
        String msg = "Binary store " + file.getAbsolutePath() + " deactivated due to: " + e.getMessage();
        // The stack trace is logged only when debug is on.
        if (log.isDebugEnabled()) {
            log.error(msg, e);
        } else {
            log.error(msg);
        }
        deactivate(e);
    }

    private void deactivate(Exception e) {
        boolean before = this.active;
        this.active = false;
        // Only the true-to-false transition notifies, so repeated failures while inactive report
        // once.
        if (before) {
            ProviderMetaData metadata = getProviderMetaData();
            getCallbackService().notifyError(metadata.getId(), metadata.getType(), e);
        }
    }

    @Override
    public boolean tryToActivate() {
        long last = lastCheck.longValue();
        long now = System.currentTimeMillis();
        // compareAndSet lets one thread verify per period; others return the current flag.
        // Example: checkPeriod 10000, last 5000, now 12000 gives 7000, so no check runs and the
        // cached flag is returned.
        if (now - last > checkPeriod && lastCheck.compareAndSet(last, now)) {
            verifyState();
        }
        return active;
    }

    @Override
    public boolean isReadActive() {
        return active;
    }

    @Override
    public boolean isWriteActive() {
        if (!writeEnabled) {
            return false;
        }
        return isReadActive();
    }

    public void destroy() {
    }

    public List<Metric> collectMetrics() {
        // Reports only the four download and upload metrics from the registry.
        return storageMetricRegistry.collectAndMap(List.of(BinaryStoreMetric.downloadedBinaries
                , BinaryStoreMetric.downloadBinarySpeed
                , BinaryStoreMetric.uploadBinary
                , BinaryStoreMetric.uploadBinarySpeed));
    }
}
