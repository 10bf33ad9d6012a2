// Part of the stand-in data platform: how property values are held, converted and compared.
package standin.data;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public final class Values {
    private Values() {
    }

    /** The value a new object holds for a property. */
    public static Object initial(DynamicProperty property) {
        switch (property.getKind()) {
            case "text":
            case "mtext":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value set on a property to the type the property holds. */
    public static Object convert(DynamicProperty property, Object value) {
        if (value instanceof LocaleString) {
            value = value.toString();
        }
        switch (property.getKind()) {
            case "text":
            case "mtext":
                if (value == null) {
                    return "";
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                if (value instanceof Date) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                }
                return value.toString();
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return value == null ? BigDecimal.ZERO : toDecimal(value);
            case "bool":
                return toBoolean(value);
            case "date":
            case "datetime":
                return toDate(value);
            case "ref":
            case "hisref":
                return toReference((BasedataProp) property, value);
            default:
                return value;
        }
    }

    private static Object toReference(BasedataProp property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        boolean textKey = Meta.isTextKey(property.getBaseEntityId());
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0 ? null : textKey ? String.valueOf(id) : (Object) id;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || (!textKey && "0".equals(text))) {
            return null;
        }
        return textKey ? text : (Object) Long.parseLong(text);
    }

    /** The id of a reference held as an object or an id; 0 (or "" for text keys) when empty. */
    public static Object refId(Object value, BasedataProp property) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value != null) {
            return value;
        }
        return Meta.isTextKey(property.getBaseEntityId()) ? "" : (Object) 0L;
    }

    public static DynamicObject loadReference(BasedataProp property, Object id) {
        return Store.get().loadById(property.getBaseEntityId(), id);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String pattern = text.length() > 10 ? (text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString || value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.matches("-?\\d+(\\.\\d+)?");
        }
        return false;
    }

    /** Compares two values the way the store's filters do; null only equals null. */
    public static int compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (isNumber(left) && isNumber(right)) {
            return toDecimal(left).compareTo(toDecimal(right));
        }
        if (left instanceof Date || right instanceof Date) {
            return toDate(left).compareTo(toDate(right));
        }
        return left.toString().compareTo(right.toString());
    }

    public static boolean equal(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Date || right instanceof Date) {
            try {
                return compare(left, right) == 0;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        if (isNumber(left) != isNumber(right) && !(left instanceof Boolean || right instanceof Boolean)) {
            return left.toString().equals(right.toString());
        }
        return compare(left, right) == 0;
    }

    public static boolean isEmpty(Object value) {
        value = plain(value);
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0
                && !(value instanceof BigDecimal));
    }

    public static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return java.util.Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        if (value instanceof int[]) {
            return java.util.Arrays.stream((int[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return java.util.Collections.singletonList(value);
    }
}
