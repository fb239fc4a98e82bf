package fi.selbenix.common.urldownload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderUtils {
    /** One value per header name: the values of a repeated header joined with ", " as RFC 9110 allows. */
    public static Map<String, String> getFlattenedHeaderFields(Map<String, List<String>> headers) {
        Map<String, String> flattened = new HashMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                flattened.put(header.getKey(), String.join(", ", header.getValue()));
            }
        }
        return flattened;
    }
}
