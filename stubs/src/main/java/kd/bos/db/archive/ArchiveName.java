// Stand-in for the host platform's archive naming: the pk, pkm and map tables of a table, and the index suffix of a sequence.
package kd.bos.db.archive;

public class ArchiveName {
    private final String tableName;

    private ArchiveName(String tableName) {
        this.tableName = tableName;
    }

    public static ArchiveName of(String tableName) {
        return new ArchiveName(tableName);
    }

    /** "_arc" for a negative sequence (a cross table), "_arc<seq>" otherwise. */
    public static String getArchiveIndexSuffix(long seq) {
        return seq < 0 ? "_arc" : "_arc" + seq;
    }

    public String getArchivePkTable() {
        return tableName + "_arcpk";
    }

    public String getArchivePkmTable(long suffix) {
        return tableName + "_arcpkm" + suffix;
    }

    public String getArchiveMapTable() {
        return tableName + "_arcmap";
    }
}
