/*
 * Checks how BinaryProviderConfig turns key=value lines into a tree of ProviderMetaData. Each node
 * gets its type's defaults, explicit values are kept, and "property." keys are moved into
 * properties. It also checks that an unknown type name fails, and how the typed param getters
 * treat absent or non-numeric values.
 */
package org.jalrenor.storage.binstore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryProviderConfigTest {
    @TempDir
    File dir;

    @Test
    void fillsTheDefaultsOfEachTypeDownTheTreeAndKeepsWhatIsSet() {
        // The tree is top, then below as its provider, then s1 and s2 as below's sub-providers.
        // The list "s1, s2" has a space after the comma, yet the second name still resolves.
        BinaryProviderConfig config = new BinaryProviderConfig(TestChains.config("chain=top", "top.type=state-aware",
                "top.provider=below", "top.checkPeriod=5", "top.property.zones=a,b", "top.custom=x",
                "below.type=state-aware", "below.sub-providers=s1, s2", "s1.type=state-aware", "s2.type=unknown"), dir);

        ProviderMetaData top = config.getProviderMetaData();
        // The explicit "5" survives, although the state-aware default for checkPeriod is 15000, as
        // below shows.
        assertEquals("5", top.getParamValue("checkPeriod"));
        assertEquals("x", top.getParamValue("custom"));
        // A "property." key is stored only as a property, under its name without the prefix.
        assertEquals("a,b", top.getPropertyValue("zones"));
        assertNull(top.getParamValue("property.zones"));
        // baseDataDir is filled from the directory handed to the config, as an absolute path.
        assertEquals(dir.getAbsolutePath(), top.getParamValue("baseDataDir"));
        ProviderMetaData below = top.getProviderMetaData();
        assertEquals("15000", below.getParamValue("checkPeriod"));
        // s1 got the state-aware default binariesDir, "filestore".
        assertEquals("filestore", below.getSubProviderMetaData().get(0).getParamValue("binariesDir"));
        // The unknown type adds no defaults, so s2 keeps just one param.
        assertEquals(1, below.getSubProviderMetaData().get(1).getParams().size());
    }

    @Test
    void aTypeThatNamesNoProviderFailsWithItsName() {
        // The exception message must carry the bad type name, so a misspelled type is easy to
        // find.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> TestChains.build(dir, "chain=x", "x.type=no-such-type"));
        assertTrue(e.getMessage().contains("no-such-type"), e.getMessage());
    }

    @Test
    void numericParamsAreZeroWhenAbsentAndRefusedWhenNotANumber() {
        BinaryProviderBase store = TestChains.build(dir, "chain=store", "store.type=state-aware", "store.odd=12x");
        // An absent numeric param reads as 0, whereas "12x" is refused with a message that quotes
        // both the param and the provider name.
        assertEquals(0, store.getLongParam("absent"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> store.getIntParam("odd"));
        assertTrue(e.getMessage().contains("'odd'") && e.getMessage().contains("'store'"), e.getMessage());
    }
}
