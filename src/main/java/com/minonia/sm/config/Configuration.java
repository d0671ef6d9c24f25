/*
 * Groups configuration items under a component and a sub-component name. The mutators are
 * package-private, so only code in this package can build or edit a configuration. Items are kept
 * in a Vector and found by name through a linear scan.
 */
package com.minonia.sm.config;

import java.util.Iterator;
import java.util.Vector;

public class Configuration {
    private Vector<ConfigurationItem> fConfigurationItems = new Vector<>();
    private String fComponentName;
    private String fSubComponentName;

    Configuration() {
    }

    /**
     * Returns the internal Vector itself, so any change the caller makes changes this
     * configuration.
     */
    Vector<ConfigurationItem> getAllConfigurationItems() {
        return this.fConfigurationItems;
    }

    /**
     * Scans in insertion order and returns the first item whose name matches ignoring case, or
     * null if none does. For example, if "Timeout" and then "timeout" were added, looking up
     * "TIMEOUT" returns "Timeout".
     */
    public ConfigurationItem getConfigurationItem(String itemName) {
        if (this.fConfigurationItems == null) {
            return null;
        }
        Iterator<ConfigurationItem> it = this.fConfigurationItems.iterator();
        while (it.hasNext()) {
            ConfigurationItem configItem = it.next();
            if (configItem.getName().equalsIgnoreCase(itemName)) {
                return configItem;
            }
        }
        return null;
    }

    void addConfigurationItem(ConfigurationItem item) {
        if (this.fConfigurationItems == null) {
            this.fConfigurationItems = new Vector<>();
        }
        this.fConfigurationItems.add(item);
    }

    void removeConfigurationItem(ConfigurationItem item) {
        if (this.fConfigurationItems != null) {
            this.fConfigurationItems.remove(item);
        }
    }

    String getComponentName() {
        return this.fComponentName;
    }

    void setComponentName(String componentName) {
        this.fComponentName = componentName;
    }

    String getSubComponentName() {
        return this.fSubComponentName;
    }

    void setSubComponentName(String subComponentName) {
        this.fSubComponentName = subComponentName;
    }
}
