/*
 * Checks how BinReader turns a named asset file into an AppIapConfig. The bundled config yields a
 * license key and two products, which can be looked up by product ID or by SKU. Two other file
 * names yield an empty key and no items, and a product's type string decides whether it counts as
 * consumable.
 */
package com.brineria.channel_googleplay.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Only constructed, with no lifecycle calls; the tests need it just as the context that
     * readBinary reads from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * A fresh reader per call, so nothing read from one file can carry into the config built from
     * another.
     */
    private AppIapConfig read(String fileName) {
        BinReader reader = new BinReader();
        reader.readBinary(activity, fileName);
        return reader.getConfig();
    }

    @Test
    public void goodConfigGivesKeyAndProducts() {
        AppIapConfig config = read(BinReader.fileName);
        // Only the key's leading characters are compared, which is enough to tell that the key was
        // read at all.
        assertTrue(config.LCKey.startsWith("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ"));
        assertEquals("com.brineria.test.gems", config.findProductByProductID("gems_100").SKU);
        assertEquals(2, config.getAllSku().size());
        assertTrue(config.getAllProductID().contains("no_ads"));
        // An unknown product ID gives null rather than throwing.
        assertNull(config.findProductByProductID("gold_bar"));
    }

    @Test
    public void configThatIsNotBase64JsonIsEmpty() {
        // Both names must give the same empty result: an empty-string key, not null, and an empty
        // item list.
        for (String fileName : new String[]{"plain.bin", "missing.bin"}) {
            AppIapConfig config = read(fileName);
            assertEquals("", config.LCKey);
            assertTrue(config.Items.isEmpty());
        }
    }

    @Test
    public void productIsFoundBySkuInAnyCase() {
        AppIapConfig config = read(BinReader.fileName);
        assertEquals("no_ads", config.findProductIDBySKU("com.brineria.test.noads"));
        // SKU lookup ignores case, so the upper-case form of the gems SKU still finds gems_100.
        assertEquals("gems_100", config.findProductIDBySKU("COM.BRINERIA.TEST.GEMS"));
        assertNull(config.findProductIDBySKU("com.brineria.test.gold"));
    }

    @Test
    public void onlyNonConsumableIsNotConsumable() {
        AppIapConfig config = new AppIapConfig();
        // Only the exact lower-case "non-consumable" makes a product non-consumable;
        // "Non-Consumable" counts as consumable, so the type match is case-sensitive.
        assertFalse(config.new ProductType("a", "non-consumable", "a").IsConsumable());
        assertTrue(config.new ProductType("b", "consumable", "b").IsConsumable());
        assertTrue(config.new ProductType("c", "Non-Consumable", "c").IsConsumable());
    }
}
