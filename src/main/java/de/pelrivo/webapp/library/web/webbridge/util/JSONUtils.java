/*
 * Static helpers that convert between string-keyed maps and text, three of them through Gson JSON
 * and one through a brace-wrapped key=value form.
 */
package de.pelrivo.webapp.library.web.webbridge.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JSONUtils
{
    public static String mapToJSON(Map<String, Object> map)
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(map);
    }


    public static String docBodyMapToJSON(Map<String, Object> map)
    {
        Gson gson=new Gson();
        return gson.toJson(map);
    }

    /**
     * Values come back as Gson's default types, so a number such as 5 arrives as the Double 5.0
     * and nested objects arrive as maps.
     */
    public static Map<String, Object> JSONToMap(String s)
    {
        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(
                s, new TypeToken<HashMap<String, Object>>() {}.getType());
        return map;
    }

    /**
     * Reads only the text between the first "{" and the next "}", splits it on commas, then each
     * piece on "=", trimming both sides, so "{a=1, b = x}" gives a="1" and b="x" with every value
     * kept as a String.
     */
    public static Map<String, Object> StringToHashMap(String requestData) {
        String substring = StringUtils.substringBetween(requestData, "{", "}");
        String results[] = substring.split(",");
        Map<String, Object> hm = new HashMap<>();
        for (String str : results
        ) {
            String split[] = str.split("=");
            // Pieces without "=" are dropped, and in "k=a=b" only "a" is kept.
            if (split.length < 2) {
                continue;
            }
            hm.put(split[0].trim(), split[1].trim());
        }
        return hm;
    }
}
