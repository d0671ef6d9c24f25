/*
 * Exercises ConfigurationParser on small inline XML. It checks how the config path is picked from
 * a structure listing, how a scope response is flattened into a map, and how a retrieve-scope
 * request is filled from the PostInfo.xml asset template.
 */
package com.minonia.sm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.sm.TestApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserTest {
    private final ConfigurationParser parser = new ConfigurationParser();

    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Builds a structure document with one path element per argument and returns the parser's
     * choice, or null.
     */
    private String path(String... paths) throws Exception {
        StringBuilder sb = new StringBuilder("<structure>");
        for (String p : paths) {
            sb.append("<path>").append(p).append("</path>");
        }
        return parser.getConfigPathFromStructure(xml(sb.append("</structure>").toString()));
    }

    @Test
    public void configPathFromStructure() throws Exception {
        // Paths outside bwmgr or not named config.xml are ignored. bwmgr.tcm beats bwmgr,
        // android/28 loses to bwmgr/config.xml while android/35 wins, and bwmgr/x listed first is
        // kept over a later bwmgr/config.xml.
        assertEquals("bwmgr/config.xml", path("other/config.xml", "bwmgr/config.xml", "bwmgr/readme.txt"));
        assertEquals("bwmgr.tcm/config.xml", path("bwmgr/config.xml", "bwmgr.tcm/config.xml"));
        assertEquals("bwmgr/config.xml", path("bwmgr/config.xml", "bwmgr/android/28/config.xml"));
        assertEquals("bwmgr/android/35/config.xml", path("bwmgr/config.xml", "bwmgr/android/35/config.xml"));
        assertEquals("bwmgr/x/config.xml", path("bwmgr/x/config.xml", "bwmgr/config.xml"));
        assertNull(path("bwmgr/other.xml"));
    }

    @Test
    public void responseMap() throws Exception {
        Hashtable<String, String> map = parser.decodeResponseXML(xml("<retrievescoperesult>"
                + "<responseheader scopeUri=\"http://h/scope\" suidUri=\"http://h/suid\" scopeHash=\"ab/c+==\"/>"
                + "<suid>S1</suid><ttv>2026-12-17T10:00:00</ttv><other>x</other></retrievescoperesult>"));
        // The five entries are the three responseheader attributes plus suid and ttv; the unknown
        // other element is dropped.
        assertEquals(5, map.size());
        assertEquals("ab/c+==", map.get("scopeHash"));
        assertEquals("S1", map.get("suid"));
        assertEquals("2026-12-17T10:00:00", map.get("ttv"));
    }

    @Test
    public void requestFromTheTemplate() throws Exception {
        Hashtable<String, String> param = new Hashtable<>();
        param.put("xmlns", "urn:test");
        param.put("component", "BWMGR");
        param.put("subcomponent", "TCM");
        param.put("PhoneNumber", "2015550123");
        param.put("IMEI", "490154203237518");
        param.put("model", "Nexus");
        String request = new String(parser.createRetrieveScopeRequestXML(
                TestApp.app().getAssets().open("PostInfo.xml"), param));
        // Each parameter lands at its own element or attribute in the template, and each ui
        // element carries the parameter's name as its type.
        assertTrue(request, request.contains("xmlns=\"urn:test\""));
        assertTrue(request.contains("<id>BWMGR-TCM-123</id>"));
        assertTrue(request.contains("<component>BWMGR</component>"));
        assertTrue(request.contains("<ui type=\"PhoneNumber\">2015550123</ui>"));
        assertTrue(request.contains("<ui type=\"IMEI\">490154203237518</ui>"));
        assertTrue(request.contains("<model>Nexus</model>"));
    }
}
