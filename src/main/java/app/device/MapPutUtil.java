/*
 * Puts value under key in the given map and always returns the caller's fallback, whatever put
 * did.
 */
package app.device;

import java.util.HashMap;

public final class MapPutUtil {

    public static Integer putAndReturn(int value, HashMap map, Integer key, int returnValForUnsuccessful){
        map.put(key,value);
        return returnValForUnsuccessful;
    }

}
