/*
 * Static helpers that read trimmed strings and delimited string lists from a ResourceBundle, with
 * variants that give null or a default instead of failing.
 */
package com.solvoria.android.sdk.common.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleUtils {

    public static ResourceBundle loadBundle(String key) {
        return ResourceBundle.getBundle(key);
    }

    /**
     * A null bundle gives null, but a missing key lets ResourceBundle's MissingResourceException
     * through.
     */
    public static String getString(ResourceBundle bundle, String key) {
        if (bundle == null) {
            return null;
        }
        return bundle.getString(key).trim();
    }

    /**
     * A null bundle and a missing key both give null.
     */
    public static String getStringOrNull(ResourceBundle bundle, String key) {
        String value = null;
        try {
            value = bundle != null ? bundle.getString(key).trim() : null;
        } catch (MissingResourceException e) {
        }
        return value;
    }

    public static String getStringOrDefault(ResourceBundle bundle, String key, String val) {
        String value = getStringOrNull(bundle, key);
        return value != null ? value : val;
    }

    public static List<String> getStringList(ResourceBundle bundle, String key) {
        return getStringList(bundle, key, ",");
    }

    /**
     * delim is a regular expression, as String.split uses it. Entries are trimmed and empty ones
     * dropped, so "a, ,b" gives [a, b]. A missing key or empty value gives an empty list.
     */
    public static List<String> getStringList(ResourceBundle bundle, String key, String delim) {
        List<String> strings = new ArrayList<String>();
        String values = getStringOrNull(bundle, key);
        if (!TextUtils.isEmpty(values)) {
            String[] valueStrings = values.split(delim);
            for (String valueString : valueStrings) {
                String value = valueString.trim();
                if (!TextUtils.isEmpty(value)) {
                    strings.add(value);
                }
            }
        }
        return strings;
    }
}
