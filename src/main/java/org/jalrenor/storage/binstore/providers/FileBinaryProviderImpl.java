/*
 * Stores each binary as a file under a folder taken from config and falls through to next() for
 * any binary it does not hold. initialize has to run before the other methods, since it resolves
 * binariesDir and tempDir, which every other method reads. An upload is first written to a temp
 * file, which is how its sha1 becomes known, and then moved atomically to its place, so a reader
 * finds either no file or a whole one. exists, delete and isAccessible combine this provider's
 * answer with the next provider's.
 */
package org.jalrenor.storage.binstore.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one file per binary in its folder ({@code binariesDir}), in sub folders named by the first characters of
 * the sha1. A binary is saved in the temp folder ({@code tempDir}, inside the binaries folder) and then moved to its
 * place. A binary it does not hold is looked up in the next provider.
 */
public class FileBinaryProviderImpl extends BinaryProviderBase implements FileBinaryProvider {
    private static final Logger log = LoggerFactory.getLogger(FileBinaryProviderImpl.class);
    /**
     * Null until initialize runs.
     */
    protected File binariesDir;
    protected File tempDir;

    @Override
    public void initialize() {
        super.initialize();
        // For example baseDataDir /data with binariesDir filestore gives /data/filestore; an
        // absolute binariesDir is used as it is and baseDataDir is ignored. tempDir is resolved
        // the same way against binariesDir.
        binariesDir = resolve(new File(getParam("baseDataDir")), getParam("binariesDir"));
        tempDir = resolve(binariesDir, getParam("tempDir"));
        // mkdirs also returns false when the folder already exists, so isDirectory tells that case
        // from a real failure; a failure is only logged here and verifyState reports it later.
        if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
            log.error("Could not create the folders of binary provider '{}': {}", getId(), tempDir.getAbsolutePath());
        }
    }

    private static File resolve(File parent, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(parent, path);
    }

    @Override
    public File getBinariesDir() {
        return binariesDir;
    }

    public File getFile(String sha1) {
        // Only builds the path; the file may not exist, so each caller checks it.
        return new File(binariesDir, FilePersistenceHelper.getRelativePath(sha1));
    }

    /**
     * @return whether the binaries and temp folders are there and writable
     */
    public boolean verifyState() {
        // Only the temp folder is created again if missing; a missing binaries folder makes the
        // check false. The && short-circuits, so later checks don't run once one fails.
        return binariesDir.isDirectory() && Files.isWritable(binariesDir.toPath()) &&
                (tempDir.isDirectory() || tempDir.mkdirs()) && Files.isWritable(tempDir.toPath());
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // A hit returns at once, so the lower providers are not asked.
        if (getFile(request.getSha1()).isFile()) {
            return addResponse(BinaryElementState.PRESENT, request);
        }
        // Records the miss before the next provider adds its own entry, so the map ends with one
        // entry per provider asked.
        addResponse(BinaryElementState.NOT_PRESENT, request);
        return next().exists(request);
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        File file = getFile(request.getSha1());
        if (!file.isFile()) {
            // Any binary this folder lacks is looked up further down the chain.
            return next().getStream(request);
        }
        try {
            InputStream in = new FileInputStream(file);
            // Counted only when the bytes come from this folder, not from a lower provider.
            storageMetricRegistry.inc(BinaryStoreMetric.downloadedBinaries);
            return in;
        } catch (FileNotFoundException e) {
            // The file can go away between isFile and opening it; that is then treated like a
            // miss.
            return next().getStream(request);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        long start = System.currentTimeMillis();
        File tempFile = TmpFileHelper.createTempFile(tempDir, TmpFileHelper.buildSuffix(getContextTracingId(),
                binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
        try {
            // The sha1 is known only once the whole stream has been read, so the target path can
            // be built only after this.
            BinaryElement binary = FilePersistenceHelper.saveStreamToTempFile(binaryStream, tempFile);
            File target = getFile(binary.getSha1());
            // The sha1 sub folder is created on first use; createDirectories does nothing when it
            // already exists.
            Files.createDirectories(target.getParentFile().toPath());
            try {
                // An atomic move needs the source and the target on one file system, which holds
                // when tempDir is resolved inside binariesDir.
                Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException e) {
                // If the move reports the target as existing, another upload of the same sha1
                // stored it first; same sha1 means same content, so that copy is kept and the
                // upload still succeeds.
                log.debug("Binary {} is already stored in {}", binary.getSha1(), binariesDir);
            }
            // The upload metrics are counted whether this call moved the file or found it already
            // stored.
            storageMetricRegistry.inc(BinaryStoreMetric.uploadBinary);
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.uploadBinarySpeed, binary.getLength(), start);
            return binary;
        } finally {
            // Removes the temp file if saving or moving failed; after a successful move there is
            // nothing left to delete.
            Files.deleteIfExists(tempFile.toPath());
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        File file = getFile(request.getSha1());
        // A file that is already missing counts as deleted.
        boolean deleted = !file.exists() || file.delete();
        // next().delete runs before the &&, so the lower providers are always asked, even when
        // this provider's own delete failed.
        return next().delete(request) && deleted;
    }

    @Override
    public StorageInfo getStorageInfo() {
        return StorageInfoImpl.createFrom(binariesDir);
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // verifyState is checked first; when it fails, the next provider is not asked.
        return verifyState() && next().isAccessible(headers);
    }
}
