/*
 * Splits a string on a literal delimiter and keeps empty pieces; null or empty input gives an
 * empty list, e.g. "a,,b," gives a, "", b, "".
 */
package com.hp.oo.utils;

import java.util.ArrayList;

public class ListProc {

    public static ArrayList<String> toList(String list, String delimiter) {

        if ((list == null) || (list.length() == 0)) {
            return new ArrayList<>();
        } else {
            ArrayList<String> aList = new ArrayList<>();
            int end;
            while ((end = list.indexOf(delimiter)) > -1) {
                aList.add(list.substring(0, end));
                list = list.substring(end + delimiter.length(), list.length());
            }
            aList.add(list);
            return aList;
        }
    }
}
