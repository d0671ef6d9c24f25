/*
 * Answers tethering policy questions from named items of a shared Configuration: whether tethering
 * is allowed, prompt texts and button count, black and white lists, ports and numeric timeouts.
 * The instance, its configuration and its context are static, so a later getInstance with a new
 * Configuration changes the answers for every holder. Whenever a context is supplied, the current
 * allow-tethering answer is written to shared preferences, so getTetherAllowedFromPrefs can read
 * it back without a configuration.
 */
package com.minonia.sm.tether;

import android.content.Context;
import android.content.SharedPreferences;

import com.minonia.sm.config.Configuration;
import com.minonia.sm.config.ConfigurationItem;
import com.minonia.sm.utility.ItemValue;

import java.util.ArrayList;

public class ConfigurationHandler {

    /**
     * Null until a non-null configuration reaches getInstance; every lookup except getPromptValue
     * treats null as a missing item.
     */
    private static Configuration cfg = null;
    private static ConfigurationHandler instance = null;
    /**
     * Used only to write preferences; replaced on every getInstance(config, ctx) call, even by
     * null.
     */
    private static Context context = null;

    /**
     * Preferences are written only when a context is given, so the no-argument getInstance path
     * never touches them.
     */
    private ConfigurationHandler(Configuration config, Context ctx) {
        instance = this;
        cfg = config;
        context = ctx;
        if (context != null)
            storeTetherAllowedIntoPrefs();

        System.out.println("Configuration Handler Constructor");
    }

    /**
     * After the first call, a null config keeps the old configuration, but the context is always
     * replaced, and the stored allow-tethering flag is refreshed whenever the new context is
     * non-null.
     */
    public synchronized static ConfigurationHandler getInstance(Configuration config, Context ctx) {

        if (instance == null) {
            instance = new ConfigurationHandler(config, ctx);
        } else {
            if (config != null)
                cfg = config;
            context = ctx;
            if (context != null)
                instance.storeTetherAllowedIntoPrefs();
        }
        return instance;
    }

    /**
     * A first call here creates an instance with no configuration, so every query returns its
     * default until getInstance(config, ctx) supplies one.
     */
    public synchronized static ConfigurationHandler getInstance() {
        if (instance == null) {
            instance = new ConfigurationHandler(null, null);
        }

        return instance;
    }

    /**
     * Compares the first value of a single-valued AllowTethering item with "true" ignoring case,
     * so "TRUE" gives true and "yes" false; a missing or multivalue item, or no configuration,
     * yields defValue.
     */
    public boolean isTetheringAllowed(boolean defValue) {
        // We should have AllowTethering element in the config
        boolean isAllowed = defValue;
        if (cfg != null) {
            ConfigurationItem ci = cfg.getConfigurationItem(ITEM_NAME_ALLOW_TETHERING);
            if (ci != null && !ci.isMultivalue())
                isAllowed = ITEM_VALUE_TRUE.equalsIgnoreCase(ci.getValue().get(0).getValue());
        }
        System.out.println("Configuration Handler + 44 " + isAllowed);
        return isAllowed;
    }

    public static final String ITEM_VALUE_DIVID_TITLE = "title";
    public static final String ITEM_VALUE_DIVID_BODY = "body";
    public static final String ITEM_VALUE_DIVID_BUTTON_ONE_TEXT = "button1text";
    public static final String ITEM_VALUE_DIVID_BUTTON_TWO_TEXT = "button2text";
    public static final String ITEM_VALUE_DIVID_BUTTON_THREE_TEXT = "button3text";
    public static final String ITEM_VALUE_DIVID_BUTTON_ONE_ACTION = "button1action";
    public static final String ITEM_VALUE_DIVID_BUTTON_TWO_ACTION = "button2action";
    public static final String ITEM_VALUE_DIVID_BUTTON_THREE_ACTION = "button3action";

    /**
     * Searches TetheringPrompt for a case-insensitive divid match, first in the values and then in
     * the default values, returning defValue if neither matches. A match with a null value counts
     * as not found. Assumes a configuration holding that item, as isPromptAvailable reports.
     */
    public String getPromptValue(String divId, String defValue) {
        String value = null;
        ConfigurationItem ci = cfg.getConfigurationItem(ITEM_NAME_TETHER_PROMPT);
        System.out.println("divId" + ci.toString());
        for (int i = 0; i < ci.getValue().size(); i++) {
            if (ci.getValue().get(i).getDivid() != null
                    && ci.getValue().get(i).getDivid().equalsIgnoreCase(divId)) {
                value = ci.getValue().get(i).getValue();
                break;
            }
        }
        // if we cannot find this value in "Value" element, we search for "DefaultValue" element
        if (value == null) {
            for (int i = 0; i < ci.getDefaultValue().size(); i++) {
                if (ci.getDefaultValue().get(i).getDivid() != null
                        && ci.getDefaultValue().get(i).getDivid().equalsIgnoreCase(divId)) {
                    value = ci.getDefaultValue().get(i).getValue();
                    break;
                }
            }
        }
        System.out.println("divId" + divId);
        if (value == null) {
            value = defValue;
        }

        System.out.println("value" + value);
        return value;

    }

    /**
     * True only when a configuration is set and contains a TetheringPrompt item.
     */
    public boolean isPromptAvailable() {
        boolean isAvailable = false;
        if (cfg != null) {

            System.out.println(" isPromptAvailable " + cfg);
            System.out.println("cfg.getConfigurationItem(ITEM_NAME_TETHER_PROMPT)"
                    + cfg.getConfigurationItem(ITEM_NAME_TETHER_PROMPT));
            if (cfg.getConfigurationItem(ITEM_NAME_TETHER_PROMPT) != null)
                isAvailable = true;
            else
                isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * Null when there is no configuration or no Blacklist item, unlike getWhitePorts.
     */
    public ArrayList<ItemValue> getBlackListApps() {
        ArrayList<ItemValue> appList = null;
        if (cfg != null) {
            ConfigurationItem ci = cfg.getConfigurationItem(ITEM_NAME_BLACK_LIST);
            if (ci != null) {
                appList = ci.getValue();
                for (ItemValue currItemValue : appList) {
                    if (TetherManager.printLog)
                        System.out.println("Black Lister App = " + currItemValue.getValue());
                }
            }
        }
        return appList;
    }

    /**
     * Same contract as getBlackListApps for the WhiteList item, including a null result.
     */
    public ArrayList<ItemValue> getWhiteListApps() {
        ArrayList<ItemValue> appList = null;
        if (cfg != null) {
            ConfigurationItem ci = cfg.getConfigurationItem(ITEM_NAME_WHITE_LIST);
            if (ci != null) {
                appList = ci.getValue();
                for (ItemValue currItemValue : appList) {
                    System.out.println("white Lister App = " + currItemValue.getValue());
                }
            }

        }
        return appList;
    }

    /**
     * Counts prompt divids that start with "button" and end with "text"; e.g. button1text,
     * button2text and button1action give 2. The default-value count is used only when the value
     * count is zero; with no prompt item the result is 0.
     */
    public int tetherPromptButtonCount() {
        ConfigurationItem ci = null;
        if (cfg != null) {
            ci = cfg.getConfigurationItem(ITEM_NAME_TETHER_PROMPT);
        }
        System.out.println("tetherPromptButtonCount " + ci);
        int buttonCount = 0;
        if (ci != null) {
            System.out.println("tetherPromptButtonCount " + ci);
            for (int i = 0; i < ci.getValue().size(); i++) {
                if (ci.getValue().get(i).getDivid() != null
                        && ci.getValue().get(i).getDivid().startsWith("button")
                        && ci.getValue().get(i).getDivid().endsWith("text")) {
                    buttonCount++;
                }
            }
            System.out.println("tetherPromptButtonCount count" + buttonCount);
        }

        int buttonDefCount = 0;

        if (ci != null) {
            System.out.println("tetherPromptButtonCount " + ci);
            for (int i = 0; i < ci.getDefaultValue().size(); i++) {
                if (ci.getDefaultValue().get(i).getDivid() != null
                        && ci.getDefaultValue().get(i).getDivid().startsWith("button")
                        && ci.getDefaultValue().get(i).getDivid().endsWith("text")) {
                    buttonDefCount++;
                }
            }
            System.out.println("tetherPromptButtonCount count" + buttonDefCount);
        }

        if (buttonCount == 0)
            buttonCount = buttonDefCount;

        return buttonCount;
    }

    /**
     * Parses a single-valued item as a long, using the first default value when the first value is
     * null; a missing or multivalue item gives defValue. A non-numeric value throws
     * NumberFormatException to the caller here.
     */
    public long getIgnorePromptValue(long defValue) {
        long ignoreAppPrompt = defValue;
        ConfigurationItem ic = null;
        if (cfg != null) {
            ic = cfg.getConfigurationItem(ITEM_NAME_IGNORE_TETHER_PROMPT);
        }
        if (ic != null && !ic.isMultivalue()) {

            if (ic.getValue().get(0).getValue() != null) {
                ignoreAppPrompt = Long.parseLong(ic.getValue().get(0).getValue());
            } else if (ic.getDefaultValue() != null) {
                ignoreAppPrompt = Long.parseLong(ic.getDefaultValue().get(0).getValue());
            }
        }
        System.out.println(" getIgnorePromptValue : " + ignoreAppPrompt);
        return ignoreAppPrompt;
    }

    /**
     * Same lookup as getIgnorePromptValue, but any exception, such as a non-numeric value, leaves
     * defValue because the assignment never completed.
     */
    public long getLocalCachePeriod(long defValue) {
        long localCachePeriod = defValue;
        try {
            if (cfg != null) {
                ConfigurationItem ic = cfg.getConfigurationItem(ITEM_NAME_LOCAL_CACHE_PERIOD);
                if (ic != null && !ic.isMultivalue()) {

                    if (ic.getValue().get(0).getValue() != null) {
                        localCachePeriod = Long.parseLong(ic.getValue().get(0).getValue());
                    } else if (ic.getDefaultValue() != null) {
                        localCachePeriod = Long.parseLong(ic.getDefaultValue().get(0).getValue());
                    }
                }
            }
            System.out.println(" getLocalCachePeriod : " + localCachePeriod);
        } catch (Exception e) {
            System.out.println("Exception from locaal Catche period");
        }
        return localCachePeriod;
    }

    private static final String ITEM_NAME_WHITE_LIST = "WhiteList";
    private static final String ITEM_NAME_TETHER_PROMPT = "TetheringPrompt";
    private static final String ITEM_NAME_ALLOW_TETHERING = "AllowTethering";
    private static final String ITEM_NAME_BLACK_LIST = "Blacklist";
    private static final String ITEM_NAME_IGNORE_TETHER_PROMPT = "LocalIgnoreTetheringTimeout";
    private static final String ITEM_NAME_LOCAL_CACHE_PERIOD = "LocalCachePeriod";
    private static final String ITEM_NAME_SCOPE_CACHE_PERIOD = "ScopeCachePeriod";
    private static final String ITEM_NAME_WHITE_PORTS = "whiteports";
    private static final String ITEM_VALUE_TRUE = "true";
    private static final String ITEM_VALUE_FALSE = "false";

    /**
     * Reads the flag stored by storeTetherAllowedIntoPrefs, regardless of the current
     * configuration; defValue if none was stored.
     */
    public boolean getTetherAllowedFromPrefs(boolean defValue, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(TetherManager.SYSTEM_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_KEY_TETHER_ALLOWED, defValue);
    }

    /**
     * Same lookup and fallback as getLocalCachePeriod for the ScopeCachePeriod item.
     */
    public long getScopeCachePeriod(long defValue) {
        long scopeCachePeriod = defValue;
        try {
            if (cfg != null) {
                ConfigurationItem ic = cfg.getConfigurationItem(ITEM_NAME_SCOPE_CACHE_PERIOD);
                if (ic != null && !ic.isMultivalue()) {

                    if (ic.getValue().get(0).getValue() != null) {
                        scopeCachePeriod = Long.parseLong(ic.getValue().get(0).getValue());
                    } else if (ic.getDefaultValue() != null) {
                        scopeCachePeriod = Long.parseLong(ic.getDefaultValue().get(0).getValue());
                    }
                }
            }
            System.out.println(" getLocalCachePeriod : " + scopeCachePeriod);
        } catch (Exception e) {

        }
        return scopeCachePeriod;
    }

    public static final String PREFS_KEY_TETHER_ALLOWED = "isTetherAllowed";

    /**
     * Stores isTetheringAllowed(true), so a configuration without AllowTethering is recorded as
     * allowed. Both callers check that the context is non-null first; commit writes synchronously
     * before returning.
     */
    private void storeTetherAllowedIntoPrefs() {
        boolean isTetherAllowed = isTetheringAllowed(true);
        SharedPreferences prefs = context.getSharedPreferences(TetherManager.SYSTEM_SHARED_PREFERENCES,
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_KEY_TETHER_ALLOWED, isTetherAllowed);
        editor.commit();
    }

    /**
     * Starts from an empty list, so a missing configuration or item gives an empty list rather
     * than null.
     */
    public ArrayList<ItemValue> getWhitePorts() {
        ArrayList<ItemValue> portList = new ArrayList<ItemValue>();
        if (cfg != null) {
            ConfigurationItem ci = cfg.getConfigurationItem(ITEM_NAME_WHITE_PORTS);
            if (ci != null) {
                portList = ci.getValue();
                for (ItemValue currItemValue : portList) {
                    System.out.println("Black Lister App = " + currItemValue.getValue());
                }
            }
        }
        return portList;
    }
}
