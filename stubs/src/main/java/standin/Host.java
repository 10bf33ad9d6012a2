// The start: what the host platform does around the plug-ins, no more. It loads a data file into
// the stand-in store, then runs one job the way the host would:
//   task  <TaskClass> [paramsJson]      a scheduled task, under new job, schedule and task records
//   event <PluginClass> <source>        a business event
//   call  <Class> <method> [argsJson]   a service call from another application
// It waits for work started on worker threads, prints the return value as JSON, then the rows of
// every entity and plain table that has rows.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hrswc.thread.SWCThreadExecutorService;
import kd.bos.schedule.executor.AbstractTask;
import standin.data.Json;
import standin.data.Loader;
import standin.data.Meta;
import standin.data.Store;
import standin.data.Values;

public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <data.json> task <TaskClass> [paramsJson] | event <PluginClass> <source>"
                    + " | call <Class> <method> [argsJson]");
            System.exit(2);
        }
        Loader.load(Files.readString(Paths.get(args[0])));
        Object result;
        switch (args[1]) {
            case "task":
                result = runTask(args[2], args.length > 3 ? args[3] : "{}");
                break;
            case "event":
                result = ((IEventServicePlugin) newInstance(Class.forName(args[2]))).handleEvent(new KDBizEvent(args[3]));
                break;
            case "call":
                result = call(args[2], args[3], args.length > 4 ? args[4] : "[]");
                break;
            default:
                throw new IllegalArgumentException("Unknown mode " + args[1]);
        }
        SWCThreadExecutorService.awaitAll();
        System.out.println(Json.text(result));
        System.out.println(Json.text(rows()));
    }

    /** Runs a scheduled task under new job, schedule and task records. */
    public static Object runTask(String className, String paramsJson) throws Exception {
        DynamicObject job = save("sch_job", "number", className, "taskclassname", className, "enable", Boolean.TRUE);
        DynamicObject schedule = save("sch_schedule", "number", className, "job", job, "enable", Boolean.TRUE);
        DynamicObject task = save("sch_task", "job", job, "schedule", schedule, "status", "1");
        AbstractTask instance = (AbstractTask) newInstance(Class.forName(className));
        instance.setTaskId(task.getString("id"));
        Map<String, Object> params = new LinkedHashMap<>(JSON.parseObject(paramsJson, Feature.OrderedField));
        instance.execute(RequestContext.get(), params);
        return null;
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = new DynamicObject(Store.type(entity));
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        Store.get().save(object);
        return object;
    }

    /** Calls a static method, or one of getInstance() or of a new instance, with JSON arguments. */
    public static Object call(String className, String methodName, String argsJson) throws Exception {
        Class<?> type = Class.forName(className);
        JSONArray args = JSON.parseArray(argsJson, Feature.OrderedField);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Object[] converted = new Object[args.size()];
                Type[] types = method.getGenericParameterTypes();
                for (int i = 0; i < converted.length; i++) {
                    converted[i] = convert(args.get(i), types[i]);
                }
                Object target = Modifier.isStatic(method.getModifiers()) ? null : instanceOf(type);
                return method.invoke(target, converted);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
    }

    private static Object instanceOf(Class<?> type) throws Exception {
        try {
            Method getInstance = type.getMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers())) {
                return getInstance.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // no factory: a new instance
        }
        return newInstance(type);
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Converts a JSON value to a declared parameter type. */
    public static Object convert(Object json, Type type) {
        if (json == null) {
            return null;
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (raw == Object.class) {
            return natural(json);
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> collection = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            for (Object item : (JSONArray) json) {
                collection.add(convert(item, arguments.length > 0 ? arguments[0] : Object.class));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((key, value) -> map.put(convert(key, arguments.length > 0 ? arguments[0] : String.class),
                    convert(value, arguments.length > 1 ? arguments[1] : Object.class)));
            return map;
        }
        if (raw == String.class) {
            return json.toString();
        }
        if (raw == Long.class || raw == long.class) {
            return Values.toLong(json);
        }
        if (raw == Integer.class || raw == int.class) {
            return (int) Values.toLong(json);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return Values.toBoolean(json);
        }
        if (raw == BigDecimal.class) {
            return Values.toDecimal(json);
        }
        if (raw == java.util.Date.class) {
            return Values.toDate(json);
        }
        return JSON.parseObject(JSON.toJSONString(json), raw);
    }

    /** A JSON value as plain Java values: maps, lists, Long for whole numbers. */
    private static Object natural(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((key, value) -> map.put(key, natural(value)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(item -> list.add(natural(item)));
            return list;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        return json;
    }

    /** The rows of every entity and plain table that has rows. */
    public static Map<String, Object> rows() {
        Map<String, Object> rows = new TreeMap<>();
        for (MainEntityType type : Meta.all().values()) {
            if (Store.get().routes().contains(type.getDBRouteKey())) {
                List<DynamicObject> objects = Store.get().loadAll(type.getName());
                if (!objects.isEmpty()) {
                    rows.put(type.getName(), objects);
                }
            }
        }
        for (String route : Store.get().routes()) {
            for (String table : Meta.rawTables(route).keySet()) {
                List<Map<String, Object>> tableRows = Store.get().rows(route, "SELECT * FROM " + table);
                if (!tableRows.isEmpty()) {
                    rows.put(table, tableRows);
                }
            }
        }
        return rows;
    }
}
