/*
 * Membership tests over assignee and id arrays, plus a reverse lookup from a map value to its key.
 */
package com.bravazo.mod.utils;

import com.bravazo.mod.rest.domain.Assignee;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class UtilsMiscellaneous {

    public static boolean containsAssignee(Assignee[] assignees, Assignee assigneeTarget){
        boolean flag = false;
        for (Assignee a : assignees) {
            // Matches by id, not equals. A null array throws NullPointerException.
            if (a.getId() == assigneeTarget.getId()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static boolean containsSubscriber(int[] subscribers, int subscriberTarget){
      // Commons Lang returns false for a null array instead of throwing.
      return ArrayUtils.contains(subscribers, subscriberTarget);
    }

    public static boolean containsModerator(int[] moderatorIds, int moderatorTarget){
        boolean hasModerator = false;

        // A null id array counts as not containing the target.
        if (moderatorIds != null) {
            for (int mod : moderatorIds) {
                if (mod == moderatorTarget) {
                    hasModerator=true;
                    break;
                }
            }
        }
        return hasModerator;
    }

    /**
     * Get a key for the given value in a map
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Returns the first key met in the map's iteration order, so with duplicate values the
        // result depends on the map type. A null value throws.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }



}
