// Part of the stand-in data platform: queries. All rows of an entity are read and the QFilter
// tree is evaluated in Java; a filter on an entry or multi-basedata field matches a header when
// any of its rows matches. Original queries give flat rows keyed by the select items, one row per
// entry row when entry fields are selected.
package standin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+?)\\s*(=|!=|<>|>=|<=|>|<|\\s+in\\s+|\\s+like\\s+)\\s*(.+?)\\s*");

    private Query() {
    }

    /** The whole objects of an entity that match the filters, sorted and cut to top (<= 0: all). */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.get().loadAll(entity)) {
            if (matches(row, filters, Collections.emptyMap())) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy, row -> row, row -> Collections.emptyMap()));
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** Flat rows whose properties are exactly the select items. */
    public static DynamicObjectCollection flat(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType entityType = Store.type(entity);
        List<String> items = selectItems(select, entityType);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String item : items) {
            rowType.addProperty(new DynamicProperty(item, "any"));
        }
        String expanded = null;
        for (String item : items) {
            String head = item.split("\\.")[0];
            if (item.contains(".") && entityType.getProperty(head) instanceof EntryProp) {
                expanded = head;
                break;
            }
        }
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        List<DynamicObject> owners = new ArrayList<>();
        for (DynamicObject object : Store.get().loadAll(entity)) {
            List<DynamicObject> rows = expanded == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(expanded);
            if (rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> binding = new HashMap<>();
                if (expanded != null) {
                    binding.put(expanded, row == null ? new DynamicObject(((EntryProp) entityType.getProperty(expanded)).getItemType()) : row);
                }
                if (matches(object, filters, binding)) {
                    owners.add(object);
                    bindings.add(binding);
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < owners.size(); i++) {
            order.add(i);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            order.sort(comparator(orderBy, i -> owners.get(i), i -> bindings.get(i)));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (int i : order) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String item : items) {
                List<Object> values = values(owners.get(i), item, bindings.get(i));
                row.set(item, values.isEmpty() ? null : values.get(0));
            }
            result.add(row);
        }
        return result;
    }

    private static List<String> selectItems(String select, MainEntityType entityType) {
        List<String> items = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            for (DynamicProperty property : entityType.propertyMap().values()) {
                if (!(property instanceof EntryProp) && !"refid".equals(property.getKind())) {
                    items.add(property.getName());
                }
            }
            return items;
        }
        for (String item : select.split(",")) {
            if (!item.trim().isEmpty() && !items.contains(item.trim())) {
                items.add(item.trim());
            }
        }
        return items;
    }

    public static boolean matches(DynamicObject object, QFilter[] filters, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(object, filter, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject object, QFilter filter, Map<String, DynamicObject> binding) {
        boolean result = condition(object, filter, binding);
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(object, (QFilter) nest[1], binding);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean condition(DynamicObject object, QFilter filter, Map<String, DynamicObject> binding) {
        String property = filter.getProperty();
        String cp = filter.getCP();
        Object value = filter.getValue();
        if ("expr".equals(cp)) {
            Matcher matcher = EXPRESSION.matcher(property);
            if (!matcher.matches()) {
                throw new UnsupportedOperationException("Filter expression " + property);
            }
            Object[] params = (Object[]) value;
            String right = matcher.group(3);
            Object literal = "?".equals(right) ? params[0] : right.replaceAll("^'(.*)'$", "$1");
            return compare(operand(object, matcher.group(1), binding), matcher.group(2).trim().toLowerCase(), literal);
        }
        return compare(operand(object, property, binding), cp, value);
    }

    private static List<Object> operand(DynamicObject object, String property, Map<String, DynamicObject> binding) {
        if (property.matches("-?\\d+(\\.\\d+)?|'.*'")) {
            return Collections.singletonList(property.replaceAll("^'(.*)'$", "$1"));
        }
        return values(object, property, binding);
    }

    private static boolean compare(List<Object> values, String cp, Object value) {
        switch (cp) {
            case "is null":
                return values.isEmpty() || values.stream().anyMatch(Values::isEmpty);
            case "is not null":
                return values.stream().anyMatch(v -> !Values.isEmpty(v));
            case "in":
                Collection<?> in = Values.asCollection(value);
                return values.stream().anyMatch(v -> in.stream().anyMatch(item -> Values.equal(v, item)));
            case "not in":
                Collection<?> notIn = Values.asCollection(value);
                return values.stream().anyMatch(v -> notIn.stream().noneMatch(item -> Values.equal(v, item)));
            case "=":
                return values.stream().anyMatch(v -> Values.equal(v, value));
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> !Values.equal(v, value));
            case ">":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, value) >= 0);
            case "<":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, value) <= 0);
            case "like":
            case "not like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                boolean like = values.stream().anyMatch(v -> v != null && String.valueOf(v).matches(regex));
                return "like".equals(cp) == like;
            default:
                throw new UnsupportedOperationException("Filter operator " + cp);
        }
    }

    /** The values a property path reaches from an object: several through entry rows. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> binding) {
        List<Object> result = new ArrayList<>();
        collect(object, path.trim().split("\\."), 0, binding, result);
        return result;
    }

    private static void collect(DynamicObject object, String[] segments, int index, Map<String, DynamicObject> binding, List<Object> result) {
        if (object == null) {
            result.add(null);
            return;
        }
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicProperty whole = type.getProperty(String.join(".", java.util.Arrays.copyOfRange(segments, index, segments.length)));
        if (whole != null && "any".equals(whole.getKind())) {
            result.add(object.get(whole.getName()));
            return;
        }
        String segment = segments[index];
        boolean last = index == segments.length - 1;
        DynamicProperty property = type.getProperty(segment);
        if (property == null) {
            throw new IllegalArgumentException("No property " + segment + " in " + type.getName());
        }
        if (property instanceof EntryProp) {
            List<DynamicObject> rows = index == 0 && binding.containsKey(segment)
                    ? Collections.singletonList(binding.get(segment)) : object.getDynamicObjectCollection(segment);
            for (DynamicObject row : rows) {
                if (last) {
                    result.add(property instanceof MulBasedataProp ? row.get("fbasedataid_id") : row.getPkValue());
                } else {
                    collect(row, segments, index + 1, Collections.emptyMap(), result);
                }
            }
            return;
        }
        if (property instanceof BasedataProp) {
            Object id = Values.refId(object.getRaw(segment), (BasedataProp) property);
            if (last || (index == segments.length - 2 && "id".equals(segments[index + 1]))) {
                result.add(id);
            } else {
                collect(Values.isEmpty(id) ? null : object.getDynamicObject(segment), segments, index + 1, Collections.emptyMap(), result);
            }
            return;
        }
        // "x.id" of a plain field is its value, as DynamicObject.get reads it.
        result.add(last || (index == segments.length - 2 && "id".equals(segments[index + 1])) ? object.get(segment) : null);
    }


    private static <T> Comparator<T> comparator(String orderBy, java.util.function.Function<T, DynamicObject> object,
                                                java.util.function.Function<T, Map<String, DynamicObject>> binding) {
        Comparator<T> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> next = (a, b) -> Values.compare(first(values(object.apply(a), words[0], binding.apply(a))),
                    first(values(object.apply(b), words[0], binding.apply(b))));
            comparator = comparator.thenComparing(desc ? next.reversed() : next);
        }
        return comparator;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    public static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
