// Part of the stand-in data platform: loads a data file into the store through the normal save
// path. The file is {"<entity>": [{field: value, ...}], "<plain table>": [{column: value}],
// "$context": {"userId": ..}}; a reference is given by id, a multi-basedata by a list of ids and an
// entry as a list of objects.
package standin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Loader {
    private Loader() {
    }

    /** Empties the store and loads the data: what a test starts from. */
    public static void fresh(String json) {
        Store.get().reset();
        RequestContext.setGlobal(new RequestContext());
        load(json);
    }

    public static void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String key : data.keySet()) {
            if ("$context".equals(key)) {
                RequestContext.get().setUserId(data.getJSONObject(key).getLongValue("userId"));
                continue;
            }
            JSONArray rows = data.getJSONArray(key);
            String route = Meta.type(key) == null ? Meta.rawTableRoute(key) : null;
            for (int i = 0; i < rows.size(); i++) {
                if (route != null) {
                    insert(route, key, rows.getJSONObject(i));
                } else {
                    Store.get().save(object(Store.type(key), rows.getJSONObject(i)));
                }
            }
        }
    }

    private static void insert(String route, String table, JSONObject row) {
        List<String> marks = new ArrayList<>();
        row.keySet().forEach(column -> marks.add("?"));
        Store.get().execute(route, "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", marks) + ")", row.values().toArray());
    }

    private static DynamicObject object(DynamicObjectType type, JSONObject values) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
                DynamicObjectType rowType = ((EntryProp) property).getItemType();
                for (Object row : (JSONArray) value.getValue()) {
                    if (property instanceof MulBasedataProp) {
                        rows.addNew().set("fbasedataid", row);
                    } else {
                        rows.add(object(rowType, (JSONObject) row));
                    }
                }
            } else {
                object.set(value.getKey(), value.getValue());
            }
        }
        return object;
    }
}
