// Part of the stand-in data platform: builds the entity types from the JSON metadata files under
// metadata/ on the class path (the module's own and the stand-in applications').
// A file is {"route": key, "entities": {number: {"name", "app", "table", "pk", "route",
// "endoperationtransaction": ["Class.method" called at the end of each operation's transaction],
// "fields": {field: kind | {"type": kind, "name", "must"} | {"fields": {...}} (an entry)}}},
// "tables": {plain table: {column: SQL type}}}.
package standin.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;

public final class Meta {
    private static Map<String, MainEntityType> types;
    private static Map<String, Boolean> textKeys;
    private static final Map<String, Map<String, Map<String, String>>> RAW_TABLES = new LinkedHashMap<>();

    private Meta() {
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, JSONObject> specs = new LinkedHashMap<>();
            Map<String, String> routes = new LinkedHashMap<>();
            for (String text : readFiles()) {
                JSONObject file = JSON.parseObject(text, Feature.OrderedField);
                JSONObject tables = file.getJSONObject("tables");
                for (String table : tables == null ? new java.util.HashSet<String>() : tables.keySet()) {
                    Map<String, String> columns = new LinkedHashMap<>();
                    tables.getJSONObject(table).forEach((column, sqlType) -> columns.put(column, sqlType.toString()));
                    RAW_TABLES.computeIfAbsent(file.getString("route"), key -> new LinkedHashMap<>()).put(table, columns);
                }
                JSONObject entities = file.getJSONObject("entities");
                for (String number : entities == null ? new java.util.HashSet<String>() : entities.keySet()) {
                    JSONObject spec = entities.getJSONObject(number);
                    JSONObject known = specs.get(number);
                    if (known != null) {
                        // An entity declared by several files has the fields of all of them.
                        JSONObject fields = new JSONObject(true);
                        fields.putAll(known.getJSONObject("fields"));
                        fields.putAll(spec.getJSONObject("fields"));
                        spec = new JSONObject(true);
                        spec.putAll(known);
                        spec.putAll(entities.getJSONObject(number));
                        spec.put("fields", fields);
                    }
                    specs.put(number, spec);
                    routes.putIfAbsent(number, spec.getString("route") != null ? spec.getString("route") : file.getString("route"));
                }
            }
            textKeys = new LinkedHashMap<>();
            specs.forEach((number, spec) -> textKeys.put(number, "text".equals(spec.getString("pk"))));
            Map<String, MainEntityType> built = new LinkedHashMap<>();
            specs.forEach((number, spec) -> built.put(number, build(number, spec, routes.get(number))));
            types = built;
        }
        return types;
    }

    /** Plain tables of a route that no entity owns: table name to column definitions. */
    public static Map<String, Map<String, String>> rawTables(String route) {
        all();
        return RAW_TABLES.getOrDefault(route, new LinkedHashMap<>());
    }

    /** The route of a plain table, or null when no metadata file declares it. */
    public static String rawTableRoute(String table) {
        all();
        for (Map.Entry<String, Map<String, Map<String, String>>> route : RAW_TABLES.entrySet()) {
            if (route.getValue().containsKey(table)) {
                return route.getKey();
            }
        }
        return null;
    }

    public static MainEntityType type(String number) {
        return number == null ? null : all().get(number);
    }

    public static boolean isTextKey(String number) {
        all();
        return Boolean.TRUE.equals(textKeys.get(number));
    }

    private static MainEntityType build(String number, JSONObject spec, String route) {
        MainEntityType type = new MainEntityType(number);
        type.setAlias(spec.getString("table") != null ? spec.getString("table") : "t_" + number);
        type.setAppId(spec.getString("app") != null ? spec.getString("app") : number.substring(0, Math.max(0, number.indexOf('_'))));
        type.setDisplayName(spec.getString("name"));
        type.setDBRouteKey(route == null ? "swc" : route);
        if (spec.containsKey("endoperationtransaction")) {
            type.getEndOperationTransaction().addAll(spec.getJSONArray("endoperationtransaction").toJavaList(String.class));
        }
        DynamicProperty id = "text".equals(spec.getString("pk")) ? new TextProp("id") : new LongProp("id");
        id.setDisplayName("id");
        type.addProperty(withColumn(id, "fid"));
        addFields(type, spec.getJSONObject("fields"));
        return type;
    }

    private static DynamicProperty withColumn(DynamicProperty property, String column) {
        property.setColumnName(column);
        return property;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("fields")) {
                DynamicObjectType rowType = rowType(type, name);
                rowType.addProperty(withColumn(new LongProp("seq"), "fseq"));
                addFields(rowType, ((JSONObject) spec).getJSONObject("fields"));
                add(type, new EntryProp(name, rowType), (JSONObject) spec);
                continue;
            }
            JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String[] kind = (spec instanceof JSONObject ? options.getString("type") : spec.toString()).trim().split("\\s+");
            add(type, property(type, name, kind), options);
        }
    }

    private static DynamicObjectType rowType(DynamicObjectType owner, String name) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.setAlias(owner.getAlias() + "_" + name);
        rowType.setParentColumn(owner.getProperty(owner.getPrimaryKeyName()).getColumn());
        rowType.addProperty(withColumn(new LongProp("id"), owner instanceof MainEntityType ? "fentryid" : "fdetailid"));
        return rowType;
    }

    private static DynamicProperty property(DynamicObjectType owner, String name, String[] kind) {
        switch (kind[0]) {
            case "text":
                return new TextProp(name);
            case "mtext":
                return new MuliLangTextProp(name);
            case "long":
                return new LongProp(name);
            case "int":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "bool":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "ref":
                return new BasedataProp(name, kind[1]);
            case "hisref":
                return new HisModelBasedataProp(name, kind[1]);
            case "mref":
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.setAlias(owner.getAlias() + "_" + name);
                rowType.setParentColumn(owner.getProperty(owner.getPrimaryKeyName()).getColumn());
                rowType.setPrimaryKeyName("pkid");
                rowType.addProperty(withColumn(new LongProp("pkid"), "fpkid"));
                addReference(rowType, new BasedataProp("fbasedataid", kind[1]));
                return new MulBasedataProp(name, rowType, kind[1]);
            default:
                throw new IllegalArgumentException("Unknown field kind " + kind[0] + " of " + owner.getName() + "." + name);
        }
    }

    private static void add(DynamicObjectType type, DynamicProperty property, JSONObject options) {
        property.setDisplayName(options.getString("name"));
        property.setMustInput(Boolean.TRUE.equals(options.getBoolean("must")));
        if (property instanceof BasedataProp) {
            addReference(type, (BasedataProp) property);
        } else {
            type.addProperty(property);
        }
    }

    private static void addReference(DynamicObjectType type, BasedataProp property) {
        type.addProperty(property);
        type.addProperty(new DynamicProperty(property.getName() + "_id", "refid"));
    }

    private static List<String> readFiles() {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().matches("metadata/[^/]+\\.json")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        List<Path> sorted = new ArrayList<>();
                        files.forEach(sorted::add);
                        java.util.Collections.sort(sorted);
                        for (Path file : sorted) {
                            texts.add(Files.readString(file));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the metadata files", e);
        }
        return texts;
    }
}
