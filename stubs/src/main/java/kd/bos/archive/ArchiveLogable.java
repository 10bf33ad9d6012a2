// Stand-in for the host platform's archive logging mix-in: implementers get the constant log.
package kd.bos.archive;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface ArchiveLogable {
    Log log = LogFactory.getLog(ArchiveLogable.class);
}
