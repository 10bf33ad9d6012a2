// Stand-in for the host platform's base of entity properties. "kind" is the metadata field kind
// (text, mtext, long, int, decimal, bool, date, datetime, ref, hisref, mref, entry, refid).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private String displayName;
    private boolean mustInput;
    private DynamicObjectType owner;
    private String columnName;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public DynamicObjectType getParent() {
        return owner;
    }

    void setParent(DynamicObjectType owner) {
        this.owner = owner;
    }

    /** The table column: f + name, f + name + id for a reference, unless the metadata names it. */
    public String getColumn() {
        return columnName != null ? columnName : "f" + name;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}
