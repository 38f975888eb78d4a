package com.pridevo.unifi.utils;

public class ListUtils {
    /** Position of the first element equal to value (null matches null), or -1. */
    public static <T> int indexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null ? value == null : array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
