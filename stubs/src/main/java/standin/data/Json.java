// Part of the stand-in data platform: turns results into plain JSON values for printing.
// A data object becomes a map of its properties (references as ids, entries as lists).
package standin.data;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Json {
    private Json() {
    }

    public static String text(Object value) {
        return JSON.toJSONString(plain(value, 0), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object plain(Object value, int depth) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value instanceof BigDecimal ? new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString()) : value;
        }
        if (depth > 12) {
            return String.valueOf(value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (DynamicProperty property : object.getDynamicObjectType().propertyMap().values()) {
                String name = property.getName();
                if ("refid".equals(property.getKind())) {
                    continue;
                }
                if (property instanceof BasedataProp) {
                    map.put(name, Values.refId(object.getRaw(name), (BasedataProp) property));
                } else if (property instanceof EntryProp) {
                    map.put(name, plain(object.getDynamicObjectCollection(name), depth + 1));
                } else {
                    map.put(name, plain(object.get(name), depth + 1));
                }
            }
            return map;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item, depth + 1)));
            return map;
        }
        if (value instanceof Table) {
            return plain(((Table<?, ?, ?>) value).rowMap(), depth + 1);
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : Values.asCollection(value)) {
                list.add(plain(item, depth + 1));
            }
            return list;
        }
        if (value.getClass().isArray()) {
            return JSON.toJSON(value);
        }
        if (value instanceof Enum || value instanceof LocaleString || value instanceof Character) {
            return value.toString();
        }
        if (!value.getClass().getName().startsWith("kd.") && !value.getClass().getName().startsWith("standin.")) {
            return String.valueOf(value);
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            boolean getter = (name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2);
            if (getter && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
                    && method.getDeclaringClass() != Object.class) {
                try {
                    String key = name.startsWith("is") ? name.substring(2) : name.substring(3);
                    bean.put(Character.toLowerCase(key.charAt(0)) + key.substring(1), plain(method.invoke(value), depth + 1));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a getter that cannot be read is left out
                }
            }
        }
        return new java.util.TreeMap<>(bean);
    }
}
