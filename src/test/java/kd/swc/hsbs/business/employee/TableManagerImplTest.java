/*
 * Checks TableManagerImpl against real tables. Each test starts from a source table t_src on the
 * swc route. It then builds, compares or drops tables on the archive route, or on swc for
 * structure copies, and reads the result back through getColumns, getPkInfo and the route's index
 * metadata. The describe and indexes helpers turn that metadata into one string, so each assertion
 * pins names, definitions, defaults, comments, keys and index columns at once. Several tests
 * repeat a create or check call to show that the second call changes nothing.
 */
package kd.swc.hsbs.business.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.Column;
import standin.data.Loader;
import standin.data.Store;

class TableManagerImplTest {
    private static final DBRoute SWC = DBRoute.of("swc");
    private static final DBRoute ARC = DBRoute.of("archive");
    private final TableManagerImpl manager = TableManagerImpl.instance;

    @BeforeEach
    void sourceTable() {
        // Starts each test from an empty data set; the CREATE statements below have no IF NOT
        // EXISTS and rely on that.
        Loader.fresh("{}");
        // The source mixes a NOT NULL key, a defaulted string and a defaulted number, so each copy
        // can be checked for definitions and defaults.
        DB.execute(SWC, "CREATE TABLE t_src (fid BIGINT NOT NULL PRIMARY KEY, fname VARCHAR(50) DEFAULT ' ', fqty INT DEFAULT 0)");
        // A two-column unique index lets the copies be checked for uniqueness and column order.
        DB.execute(SWC, "CREATE UNIQUE INDEX ix_src_name ON t_src (fname, fqty)");
        // Only fname carries a comment; the expected strings show that createCrossTable copies it
        // while checkColumnSame and copyStructureTable do not.
        DB.execute(SWC, "COMMENT ON COLUMN t_src.fname IS 'the name'");
    }

    @Test
    void crossTableCopiesColumnsKeyIndexesAndCommentsOnce() throws Exception {
        // The second createCrossTable runs on an existing table that holds one row; the final row
        // count of 1 shows it neither recreated nor emptied the table.
        for (int run = 0; run < 2; run++) {
            manager.createCrossTable(SWC, ARC, "t_src", "t_src_a1", "_a1");
            if (run == 0) {
                DB.execute(ARC, "INSERT INTO t_src_a1 (fid) VALUES (?)", new Object[]{7L});
            }
        }
        // Definitions are written as the database reports them, in upper case and with CHARACTER
        // VARYING for VARCHAR; the fname comment appears in parentheses.
        assertEquals("FID BIGINT NOT NULL, FNAME CHARACTER VARYING(50) DEFAULT ' ' (the name), FQTY INTEGER DEFAULT 0",
                describe(manager.getColumns(ARC, "t_src_a1")));
        assertEquals(List.of("FID"), manager.getPkInfo(ARC, "t_src_a1").getColumns());
        assertEquals("IX_SRC_NAME true [FNAME, FQTY]", indexes(ARC, "t_src_a1"));
        assertEquals(1, Store.get().rows("archive", "SELECT fid FROM t_src_a1").size());
    }

    @Test
    void pkMapAndTranMvTablesAreCreatedOnce() throws Exception {
        // ArchiveName derives the pk, map and pkm table names checked below from the source name.
        ArchiveName name = ArchiveName.of("t_src");
        for (int run = 0; run < 2; run++) {
            // The STRING and DATE index defines become the FCODE and FDATE columns, each typed by
            // its define, after the fixed FPK and FARCHIVEROUTE columns.
            manager.createPkTable(ARC, "t_src", PkTypeEnum.LONG, new ArchiveIndexDefine[]{
                new ArchiveIndexDefine("fcode", ArchiveIndexDefine.Type.STRING), new ArchiveIndexDefine("fdate", ArchiveIndexDefine.Type.DATE)});
            manager.createMapTable(ARC, "t_src");
            // createTranMvTable returns the source name on both runs, here with number 3 and pk
            // type STRING.
            assertEquals("t_src", manager.createTranMvTable(ARC, "t_src", false, 3, PkTypeEnum.STRING));
        }
        assertEquals("FPK BIGINT, FARCHIVEROUTE CHARACTER VARYING(50) DEFAULT ' ', FCODE CHARACTER VARYING(255) DEFAULT ' ', FDATE TIMESTAMP",
                describe(manager.getColumns(ARC, name.getArchivePkTable())));
        // The pk table still has three indexes after the second run, so the repeat call added
        // none.
        assertEquals(3, MetaFactory.getMeta(ARC).queryIndexInfos(ARC, name.getArchivePkTable()).size());
        assertEquals("FID BIGINT NOT NULL, FTASKID BIGINT, FTABLE_NAME CHARACTER VARYING(50), FMAP_NAME CHARACTER VARYING(50), FCLEANSTATUS CHARACTER VARYING(1)",
                describe(manager.getColumns(ARC, name.getArchiveMapTable())));
        // With PkTypeEnum.STRING the pkm table for number 3 uses 36-character string ids rather
        // than BIGINT.
        assertEquals("FID CHARACTER VARYING(36) NOT NULL, FBILLID CHARACTER VARYING(36), FINDEX BIGINT",
                describe(manager.getColumns(ARC, name.getArchivePkmTable(3))));
        assertEquals(List.of("FBILLID"), MetaFactory.getMeta(ARC).queryIndexInfos(ARC, name.getArchivePkmTable(3)).get(0).getColumns());
    }

    @Test
    void checkColumnSameAddsAndReportsTheLackedColumns() throws Exception {
        List<String> added = new ArrayList<>();
        // With no target table yet, nothing is added or reported.
        manager.checkColumnSame(SWC, ARC, "t_src", "t_src_a1", added);
        assertTrue(added.isEmpty());
        // The target gets only a nullable FID, so the check must add the two missing columns and
        // leave FID as it is.
        DB.execute(ARC, "CREATE TABLE t_src_a1 (FID BIGINT)");
        manager.checkColumnSame(SWC, ARC, "t_src", "t_src_a1", added);
        // Added names are appended to the caller's list in source column order.
        assertEquals(List.of("FNAME", "FQTY"), added);
        // The added columns keep their type and default but not the fname comment, and FID stays
        // nullable.
        assertEquals("FID BIGINT, FNAME CHARACTER VARYING(50) DEFAULT ' ', FQTY INTEGER DEFAULT 0", describe(manager.getColumns(ARC, "t_src_a1")));
    }

    @Test
    void checkIndexSameAddsANewSourceIndexOnceAndCopyStructureKeepsTheIndexes() throws Exception {
        manager.createCrossTable(SWC, ARC, "t_src", "t_src_a1", "_a1");
        List<String> added = new ArrayList<>();
        manager.checkIndexSame(SWC, ARC, "t_src", "t_src_a1", added);
        // Right after createCrossTable the indexes already match, so nothing is reported.
        assertEquals(List.of(), added);
        DB.execute(SWC, "CREATE INDEX ix_qty ON t_src (fqty)");
        // The second check finds IX_QTY already present and reports nothing more, leaving one
        // entry.
        for (int run = 0; run < 2; run++) {
            manager.checkIndexSame(SWC, ARC, "t_src", "t_src_a1", added);
        }
        assertEquals(List.of("IX_QTY"), added);
        assertEquals("IX_QTY false [FQTY]; IX_SRC_NAME true [FNAME, FQTY]", indexes(ARC, "t_src_a1"));
        // Copying twice into t_new yields one table; the suffix "3" is appended to each index name
        // as _3, and the fname comment is not copied.
        manager.copyStructureTable(SWC, "t_new", "t_src", "3", "");
        manager.copyStructureTable(SWC, "t_new", "t_src", "3", "");
        assertEquals("FID BIGINT NOT NULL, FNAME CHARACTER VARYING(50) DEFAULT ' ', FQTY INTEGER DEFAULT 0", describe(manager.getColumns(SWC, "t_new")));
        assertEquals(List.of("FID"), manager.getPkInfo(SWC, "t_new").getColumns());
        assertEquals("IX_QTY_3 false [FQTY]; IX_SRC_NAME_3 true [FNAME, FQTY]", indexes(SWC, "t_new"));
    }

    @Test
    void dropsRemoveIndexColumnKeyAndTable() throws Exception {
        manager.createCrossTable(SWC, ARC, "t_src", "t_src_a1", "_a1");
        // The index, column and key are dropped by the upper-case names that the metadata reports.
        manager.dropIndex(ARC, "t_src_a1", "IX_SRC_NAME");
        manager.dropColumn(ARC, "t_src_a1", "FQTY");
        // The key's index name is read back from getPkInfo rather than spelled out.
        manager.dropPkIndex(ARC, "t_src_a1", manager.getPkInfo(ARC, "t_src_a1").getIndexName());
        // With the unique index and the key gone, the metadata lists no index at all.
        assertTrue(MetaFactory.getMeta(ARC).queryIndexInfos(ARC, "t_src_a1").isEmpty());
        assertEquals(List.of(), manager.getPkInfo(ARC, "t_src_a1").getColumns());
        // FID keeps NOT NULL after its key is dropped.
        assertEquals("FID BIGINT NOT NULL, FNAME CHARACTER VARYING(50) DEFAULT ' ' (the name)", describe(manager.getColumns(ARC, "t_src_a1")));
        manager.dropTable(ARC, "t_src_a1");
        // Dropping a second time shows that dropTable accepts a table that no longer exists.
        manager.dropTable(ARC, "t_src_a1");
        assertFalse(manager.existTable(ARC, "t_src_a1"));
    }

    /**
     * Joins each index as name, unique flag and column list, separated by "; ", in the order the
     * metadata returns them.
     */
    private static String indexes(DBRoute route, String table) {
        return MetaFactory.getMeta(route).queryIndexInfos(route, table).stream()
                .map(index -> index.getIndexName() + " " + index.isUnique() + " " + index.getColumns()).collect(Collectors.joining("; "));
    }

    /**
     * Joins columns as name and definition, separated by ", ", adding the comment in parentheses
     * only when it is not null.
     */
    private static String describe(List<Column> columns) {
        return columns.stream().map(column -> column.getColumnName() + " " + column.getDefinition()
                + (column.getColumnComment() == null ? "" : " (" + column.getColumnComment() + ")")).collect(Collectors.joining(", "));
    }
}
