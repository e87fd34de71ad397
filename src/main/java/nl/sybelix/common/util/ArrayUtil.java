/*
 * Boxes each int of an array into a new list of the same length and order.
 */
package nl.sybelix.common.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    public static List<Integer> toIntegerList(int[] values) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
