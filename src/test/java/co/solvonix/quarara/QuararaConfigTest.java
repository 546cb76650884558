package co.solvonix.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuararaConfigTest {

    @Test
    public void builderDefaults() {
        final QuararaConfig config = new QuararaConfig.Builder().build();
        assertEquals("", config.getLicense());
        assertEquals("us", config.getRegion());
        assertTrue(config.isAutoInitiate());
        assertEquals("", config.getReference());
        assertTrue(config.isEnableLogs());
        assertFalse(config.isMaskAllInputFields());
    }

    @Test
    public void referencesAreTrimmedStrippedOfTagsAndCut() {
        assertEquals(" x", QuararaConfig.sanitizeReference("  <b> x</b> "));
        assertEquals("a < b", QuararaConfig.sanitizeReference("a < b"));
        assertEquals(200, QuararaConfig.sanitizeReference("<i>" + "r".repeat(250)).length());
        assertNull(QuararaConfig.sanitizeReference(null));
        assertEquals("Desk 4", new QuararaConfig.Builder().setReference(" <p>Desk 4</p>").build().getReference());
    }
}
