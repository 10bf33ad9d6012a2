// Stand-in for the host platform's entry-row value table: fields as columns, rows by position.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** Adds a column, with the values of its first rows if any are given. */
    public TableValueSetter addField(String field, Object... values) {
        columns.put(field, new ArrayList<>(Arrays.asList(values)));
        return this;
    }

    /** Adds a row: one value per column, in the order the columns were added. */
    public TableValueSetter addRow(Object... values) {
        int i = 0;
        for (List<Object> column : columns.values()) {
            column.add(i < values.length ? values[i] : null);
            i++;
        }
        return this;
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    public int getCount() {
        return columns.values().stream().mapToInt(List::size).max().orElse(0);
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(field);
        return row < column.size() ? column.get(row) : null;
    }
}
