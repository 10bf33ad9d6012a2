// Stand-in for the host platform's serializer: JSON text in the iteration order of the value,
// so a sorted map always gives the same text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.MapSortField);
    }
}
