/*
 * Checks how ConfigurationHandler reads policy from configurations that ConfigurationParser builds
 * out of small XML snippets. setUp clears both statics so that no earlier configuration leaks in.
 * The tests cover the tethering flag and its stored copy, prompt texts and button counts, period
 * values with their fallbacks, and the app and port lists.
 */
package com.minonia.sm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.sm.TestApp;
import com.minonia.sm.tether.ConfigurationHandler;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** ConfigurationHandler's policy rules, on configurations parsed as the app parses them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationHandlerTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ConfigurationHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(ConfigurationHandler.class, "cfg", null);
    }

    /**
     * Wraps the items in a PICASO_Config root, parses them as the app does and registers the
     * result through getInstance. An empty string yields a configuration with no items.
     */
    private static ConfigurationHandler handler(String items) throws Exception {
        Configuration config = new ConfigurationParser().decodeConfigurationXML(
                new ByteArrayInputStream(("<PICASO_Config>" + items + "</PICASO_Config>").getBytes()));
        return ConfigurationHandler.getInstance(config, TestApp.app());
    }

    @Test
    public void tetheringAllowed() throws Exception {
        // Both FALSE and True are accepted, whatever their case. Each result is also stored, so
        // getTetherAllowedFromPrefs returns it whatever default it is given.
        assertFalse(handler("<item><name>AllowTethering</name><value>FALSE</value></item>").isTetheringAllowed(true));
        assertFalse(ConfigurationHandler.getInstance().getTetherAllowedFromPrefs(true, TestApp.app()));
        assertTrue(handler("<item><name>AllowTethering</name><value>True</value></item>").isTetheringAllowed(false));
        assertTrue("a later configuration is stored too",
                ConfigurationHandler.getInstance().getTetherAllowedFromPrefs(false, TestApp.app()));
        // When a multivalue element is present, the result here is the default argument true, not
        // the value false.
        assertTrue(handler("<item><name>AllowTethering</name><multivalue>true</multivalue><value>false</value></item>")
                .isTetheringAllowed(true));
        assertFalse(handler("<item><name>Other</name><value>true</value></item>").isTetheringAllowed(false));
    }

    @Test
    public void promptValuesAndButtons() throws Exception {
        ConfigurationHandler h = handler("<item><name>TetheringPrompt</name><value divid=\"title\">T</value>"
                + "<value divid=\"button1text\">A</value><value divid=\"button2action\">sm:null</value>"
                + "<default divid=\"body\">B</default><default divid=\"button1text\">X</default>"
                + "<default divid=\"button2text\">Y</default></item>");
        // TITLE finds the title value, so the divid lookup ignores case. A divid that appears only
        // among the defaults (body) still resolves, and an unknown one returns the fallback.
        assertEquals("T", h.getPromptValue("TITLE", "d"));
        assertEquals("B", h.getPromptValue("body", "d"));
        assertEquals("d", h.getPromptValue("button3text", "d"));
        // Only one button is counted although the defaults name two texts. The next item has no
        // text among its values, and both default texts count there.
        assertEquals(1, h.tetherPromptButtonCount());
        h = handler("<item><name>TetheringPrompt</name><value divid=\"title\">T</value>"
                + "<default divid=\"button1text\">X</default><default divid=\"button2text\">Y</default></item>");
        assertEquals(2, h.tetherPromptButtonCount());
        assertEquals(0, handler("").tetherPromptButtonCount());
    }

    @Test
    public void periods() throws Exception {
        ConfigurationHandler h = handler("<item><name>LocalIgnoreTetheringTimeout</name><value>60</value></item>"
                + "<item><name>LocalCachePeriod</name><value/><default>120</default></item>"
                + "<item><name>ScopeCachePeriod</name><value>bad</value></item>");
        // An empty value falls back to the item's default (120), a non-numeric value to the
        // argument (5), and a missing item to the argument (7).
        assertEquals(60, h.getIgnorePromptValue(5));
        assertEquals(120, h.getLocalCachePeriod(5));
        assertEquals(5, h.getScopeCachePeriod(5));
        assertEquals(7, handler("").getIgnorePromptValue(7));
    }

    @Test
    public void lists() throws Exception {
        ConfigurationHandler h = handler("<item><name>Blacklist</name><value>com.pdanet</value><value>com.proxoid</value></item>"
                + "<item><name>WhiteList</name><value>com.a</value></item>"
                + "<item><name>whiteports</name><value>80</value><value>443</value></item>");
        // Values keep document order, so index 1 is the second listed. With no items the app lists
        // are null, but the port list is empty.
        assertEquals("com.proxoid", h.getBlackListApps().get(1).getValue());
        assertEquals(1, h.getWhiteListApps().size());
        assertEquals("443", h.getWhitePorts().get(1).getValue());
        h = handler("");
        assertNull(h.getBlackListApps());
        assertNull(h.getWhiteListApps());
        assertEquals(0, h.getWhitePorts().size());
    }
}
