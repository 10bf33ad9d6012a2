// Stand-in for the salary platform's URL helper: turns an attachment's download URL back into the
// file-store path that an upload keeps (a path stays as it is, so applying it twice changes nothing).
package kd.swc.hsbp.business.url;

import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class SWCURLHelper {
    public static void setAttachmentData(Map<String, Object> attachment) {
        Object url = attachment.get("url");
        String prefix = AttachmentServiceHelper.downloadUrl("/");
        if (url != null && url.toString().startsWith(prefix)) {
            attachment.put("url", "/" + url.toString().substring(prefix.length()));
        }
    }
}
