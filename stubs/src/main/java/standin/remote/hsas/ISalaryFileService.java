// Stand-in for the payroll application's salary-file service over hsas_salaryfile: refreshes the
// file name and admin org of employees' salary files from the synced hsbs_employee and
// hsbs_empposorgrel rows.
package standin.remote.hsas;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ISalaryFileService {
    private final HRBaseServiceHelper files = new HRBaseServiceHelper("hsas_salaryfile");

    /** The salary files of these employees take the employee's name. */
    public void refreshFileName(Set<Long> employeeIds) {
        DynamicObject[] rows = files.query("", new QFilter[]{new QFilter("employee", "in", employeeIds)});
        for (DynamicObject row : rows) {
            row.set("name", row.getString("employee.name"));
        }
        files.save(rows);
    }

    /** The salary files of these employees take the admin org of the employee's primary position. */
    public void refreshAdminorgVid(Set<Long> employeeIds) {
        Map<Long, Object> orgs = new HashMap<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hsbs_empposorgrel").query("", new QFilter[]{
                new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", Boolean.TRUE)}, "startdate")) {
            orgs.put(rel.getLong("employee.id"), rel.get("adminorg_id"));
        }
        DynamicObject[] rows = files.query("", new QFilter[]{new QFilter("employee", "in", orgs.keySet())});
        for (DynamicObject row : rows) {
            row.set("adminorg", orgs.get(row.getLong("employee.id")));
        }
        files.save(rows);
    }
}
