/*
 * Describes one named configuration item: its description, allowed-values text, revision,
 * multivalue flag, current and default lists of ItemValue, and a list of plain strings. Getters
 * and setters read and replace the fields directly, with no validation.
 */
package com.minonia.sm.config;

import com.minonia.sm.utility.ItemValue;

import java.util.ArrayList;

public class ConfigurationItem {
    ConfigurationItem configurationItem = null;
    private String fName = "";
    private String fDefintion_Description = "";
    private boolean fMultivalue = false;
    private int fRevision = 0;
    /**
     * The three lists stay null until they are set, so callers must check for null before
     * iterating.
     */
    private ArrayList<ItemValue> fValue = null;
    private ArrayList<ItemValue> fDefaultValue = null;
    private ArrayList<String> fValues = null;
    private String fAllows = "";

    public ConfigurationItem() {
    }

    public ConfigurationItem(ConfigurationItem configurationItem) {
    }

    public String getName() {
        return this.fName;
    }

    public void setName(String name) {
        this.fName = name;
    }

    public boolean isMultivalue() {
        return this.fMultivalue;
    }

    public void setMultivalue(boolean multivalue) {
        this.fMultivalue = multivalue;
    }

    public int getRevision() {
        return this.fRevision;
    }

    public void setRevision(int revision) {
        this.fRevision = revision;
    }

    public String getDefintion_Description() {
        return this.fDefintion_Description;
    }

    public void setDefintion_Description(String definition) {
        this.fDefintion_Description = definition;
    }

    /**
     * Returns the stored list itself rather than a copy, so edits made through it change this
     * item. The other list getters behave the same way.
     */
    public ArrayList<ItemValue> getValue() {
        return this.fValue;
    }

    public void setValue(ArrayList<ItemValue> value) {
        this.fValue = value;
    }

    public ArrayList<ItemValue> getDefaultValue() {
        return this.fDefaultValue;
    }

    public void setDefaultValue(ArrayList<ItemValue> defaultList) {
        this.fDefaultValue = defaultList;
    }

    public ArrayList<String> getValues() {
        return this.fValues;
    }

    public void setValues(ArrayList<String> values) {
        this.fValues = values;
    }

    public String getAllows() {
        return this.fAllows;
    }

    public void setAllows(String allows) {
        this.fAllows = allows;
    }

    @Override
    public String toString() {
        // Joins the fields with no separators, and a null default list appears as "null". For
        // example, name "a", allows "b", an empty description, no default list and single-valued
        // gives "abnullfalse".
        return this.fName + this.fAllows + this.fDefintion_Description + this.fDefaultValue + this.fMultivalue;
    }
}
