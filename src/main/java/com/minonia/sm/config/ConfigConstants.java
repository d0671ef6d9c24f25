/*
 * Holds the shared string keys, XML element and attribute names, file names, the request endpoint,
 * a repeat interval and numeric error codes used by the configuration code. Every member is
 * static, so callers read the values directly without creating an instance. Only the first four
 * fields are final. The rest are public mutable statics that any code can reassign at runtime, and
 * such a change is seen everywhere at once.
 */
package com.minonia.sm.config;

public class ConfigConstants {
    public static final String LOCAL_CONFIG_CACHE_PERIOD = "LocalCachePeriod";
    public static final String LOCAL_IGNORE_TETHERING_TIMEOUT = "LocalIgnoreTetheringTimeout";
    public static final String POST_INFO_FILE_NAME = "PostInfo.xml";
    public static final String SCOPE_HASH = "scopeHash";
    public static String ConfigFile = "config.xml";
    public static String StructureFile = "structure.xml";
    public static String ResponseFile = "response.xml";
    public static String PostURL = "http://scope.service.example/gateway/rest/retrievescope";
    public static String CONFIG_ALARM_EXPIRED = "CONFIGUTATION_ALARM_EXPIRED";
    /**
     * A long literal, so it can be passed where a long interval is expected without a cast.
     */
    public static long ALARM_REPEAT_TIME = 1440000L;
    public static String PICASO_TAG = "PICASO_Config";
    public static String CONFIGURATIONITEM_TAG = "item";
    public static String NAME_TAG = "name";
    public static String VALUE_TAG = "value";
    public static String VALUES_TAG = "values";
    public static String DEFAULT_TAG = "default";
    public static String DESCRIPTION_TAG = "description";
    public static String ALLOWS_TAG = "allows";
    public static String MULTIVALUE_TAG = "multivalue";
    /**
     * Takes DEFAULT_TAG's value once, when the class is initialized, so reassigning DEFAULT_TAG
     * later leaves this field holding the old element name.
     */
    public static String DEFAULTVALUE_TAG = DEFAULT_TAG;
    public static String REVISION_TAG = "revision";
    public static String RESPONSEHEADER_TAG = "responseheader";
    public static String RETRIEVESCOPERESULT_TAG = "retrievescoperesult";
    public static String SUID_TAG = "suid";
    public static String SCOPE_URI = "scopeUri";
    public static String SUID_URI = "suidUri";
    public static String TTV_TAG = "ttv";
    public static String RETRIEVESCOPE_TAG = "retrievescope";
    public static String XMLNS_ATTR = "xmlns";
    public static String ID_TAG = "id";
    public static String ID_TAG_VAL = "BWMGR-TCM-123";
    public static String COMPONENT_TAG = "component";
    public static String SUBCOMPONENT_TAG = "subcomponent";
    public static String UNIQUEIDS_TAG = "uniqueids";
    public static String UI_TAG = "ui";
    public static String TYPE_ATTR_NAME = "type";
    public static String TYPE_ATTR_VALUE_PHONE = "PhoneNumber";
    public static String TYPE_ATTR_VALUE_MEID = "MEID";
    public static String TYPE_ATTR_VALUE_IMEI = "IMEI";
    public static String TYPE_ATTR_VALUE_ICCID = "ICCID";
    public static String TYPE_ATTR_VALUE_CTN = "CTN";
    public static String TYPE_ATTR_VALUE_DEVICEID = "deviceid";
    public static String PLATFORM_TAG = "platform";
    public static String OS_TAG = "os";
    public static String VERSION_TAG = "version";
    public static String HW_TAG = "hw";
    public static String MODEL_TAG = "model";
    /**
     * These are integer error codes, not exception types, even though they reuse exception class
     * names. Codes in the 100s cover URL, I/O and protocol failures, and codes in the 200s cover
     * XML parser setup and transformer failures.
     */
    public static int MalformedURLException = 101;
    public static int IOException = 102;
    public static int ProtocolException = 103;
    public static int ParserConfigurationException = 201;
    public static int XMLTransformerException = 202;
}
