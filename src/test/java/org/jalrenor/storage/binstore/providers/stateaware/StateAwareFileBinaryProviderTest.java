/*
 * Runs a chain made of a single state-aware file store in a temp folder. It checks that binaries
 * are stored by checksum, read and deleted, and that the store's read and write state follows its
 * folder and its writeEnabled setting. store builds a new chain on each call over the same
 * binaries and data folders, so two chains in one test share stored files.
 */
package org.jalrenor.storage.binstore.providers.stateaware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateAwareFileBinaryProviderTest {
    @TempDir
    File dir;

    private BinaryProviderBase store(String... extra) {
        // Four fixed lines come first and any extra store params are copied after them;
        // checkPeriod=0 lets state checks run again without waiting for a period.
        String[] lines = new String[extra.length + 4];
        lines[0] = "chain=store";
        lines[1] = "store.type=state-aware";
        lines[2] = "store.binariesDir=" + new File(dir, "files");
        lines[3] = "store.checkPeriod=0";
        System.arraycopy(extra, 0, lines, 4, extra.length);
        return TestChains.build(new File(dir, "data"), lines);
    }

    private static byte[] read(BinaryProviderBase chain, String sha1) throws Exception {
        // try-with-resources closes the stream after all bytes are read.
        try (InputStream in = chain.getStream(new BinaryElementRequestImpl(sha1))) {
            return in.readAllBytes();
        }
    }

    @Test
    void storesReadsAndDeletesBinaries() throws Exception {
        BinaryProviderBase chain = store();
        byte[] first = "first binary".getBytes(StandardCharsets.UTF_8);
        // 70_000 zero bytes give a second binary of a size well above the short first one, and its
        // checksums are compared with commons-codec's.
        byte[] second = new byte[70_000];
        BinaryElement a = chain.addStream(TestChains.stream(first));
        BinaryElement b = chain.addStream(TestChains.stream(second));

        assertEquals(DigestUtils.sha1Hex(first), a.getSha1());
        assertEquals(DigestUtils.sha256Hex(second), b.getSha2());
        assertEquals(DigestUtils.md5Hex(second), b.getMd5());
        assertEquals(second.length, b.getLength());
        // The file lies in a folder named after the first two hex characters of its sha1.
        assertTrue(new File(dir, "files/" + a.getSha1().substring(0, 2) + "/" + a.getSha1()).isFile());
        assertArrayEquals(first, read(chain, a.getSha1()));
        assertTrue(chain.exists(new BinaryElementRequestImpl(b.getSha1())).exists());

        assertTrue(chain.delete(new BinaryElementRequestImpl(a.getSha1())));
        assertFalse(chain.exists(new BinaryElementRequestImpl(a.getSha1())).exists());
        // After the delete, reading the binary throws BinaryNotFoundException, while the other
        // binary is still read back whole.
        assertThrows(BinaryNotFoundException.class, () -> read(chain, a.getSha1()));
        assertArrayEquals(second, read(chain, b.getSha1()));
        assertTrue(chain.getStorageInfo().getTotalSpace() > 0);
        assertTrue(chain.isAccessible(Map.of()));
    }

    @Test
    void goesInactiveWhenItsFolderBreaksAndActiveWhenItIsBack() throws Exception {
        BinaryProviderBase chain = store();
        StateAwareFileBinaryProviderImpl stateAware = (StateAwareFileBinaryProviderImpl) chain;
        File files = new File(dir, "files");
        // A regular file with the folder's name takes its place, so storing a binary there fails.
        FileUtils.deleteDirectory(files);
        Files.writeString(files.toPath(), "not a folder");

        assertThrows(Exception.class, () -> chain.addStream(TestChains.stream(new byte[]{1})));
        // The failed write also leaves the store inactive for reads.
        assertFalse(stateAware.isReadActive());
        // The short pause comes before the state is checked again, with checkPeriod 0.
        Thread.sleep(2);
        assertFalse(chain.isAccessible(Map.of()));

        // The folder comes back empty, and tryToActivate then makes the store active again for
        // writes.
        Files.delete(files.toPath());
        assertTrue(files.mkdirs());
        Thread.sleep(2);
        assertTrue(stateAware.tryToActivate());
        assertTrue(stateAware.isWriteActive());
        assertEquals(1, chain.addStream(TestChains.stream(new byte[]{1})).getLength());
    }

    @Test
    void writeDisabledStoreRefusesAddsAndStillReads() throws Exception {
        // The first chain writes byte 7 into the shared folder, and the second chain is opened
        // over that same folder with writes disabled.
        BinaryElement existing = store().addStream(TestChains.stream(new byte[]{7}));
        BinaryProviderBase readOnly = store("store.writeEnabled=false");

        BinaryStorageException refused = assertThrows(BinaryStorageException.class,
                () -> readOnly.addStream(TestChains.stream(new byte[]{8})));
        // The refusal names the cause, while reads still work, as the checks after it show.
        assertTrue(refused.getMessage().contains("write is disabled"));
        assertFalse(((StateAwareFileBinaryProviderImpl) readOnly).isWriteActive());
        assertTrue(((StateAwareFileBinaryProviderImpl) readOnly).isReadActive());
        assertArrayEquals(new byte[]{7}, read(readOnly, existing.getSha1()));
    }
}
