/*
 * Collects name/value pairs in a HashMap, either one at a time or parsed from two
 * delimiter-separated lists paired by position. addParam drops pairs whose value is null or empty.
 * addParamWithEmptyValue keeps such pairs but drops a null name. equals and hashCode delegate to
 * the map.
 */
package com.hp.oo.entities.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class OOParams {

    private final Map<String, String> paramsMap = new HashMap<>();

    public OOParams() {
    }

    public OOParams(String listNames, String listValues, String delimiter) {
        // A null or empty delimiter falls back to a comma.
        if (delimiter == null || delimiter.equals("")) {
            delimiter = ",";
        }
        if (listNames == null || listValues == null) {
            //do nothing
        } else {
            // Quoting treats the delimiter literally, and limit -1 keeps trailing empties, so
            // "a,b," with "1,2," gives three names and three values; addParam then drops the empty
            // third pair.
            String[] names = listNames.split(Pattern.quote(delimiter), -1);
            String[] values = listValues.split(Pattern.quote(delimiter), -1);
            if (names.length != values.length) {
                throw new IllegalArgumentException("Invalid inputs: Name list and value list must have the same length");
            }
            for (int i = 0; i < names.length; i++) {
                addParam(names[i], values[i]);
            }
        }
    }

    public Map<String, String> getParamsMap() {
        // Returns the live map, so changes made by the caller alter this object and its equality.
        return paramsMap;
    }

    public void addParam(String inputName, String inputValue) {
        if (StringUtils.isNotEmpty(inputValue)) {
            paramsMap.put(inputName, inputValue);
        }
    }

    public void addParamWithEmptyValue(String inputName, String inputValue) {
        if (inputName != null) {
            paramsMap.put(inputName, inputValue);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OOParams ooParams = (OOParams) o;
        if (!paramsMap.equals(ooParams.paramsMap)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return paramsMap.hashCode();
    }
}
