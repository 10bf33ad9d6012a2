// Stand-in for the host platform's attachment service: an attachment is a row of the stand-in
// entity bos_attachment, its file sits in a local file store (system property standin.files, else
// <java.io.tmpdir>/standin-files). A temp file (an upload not yet kept) is <store>/tempfile/<key>,
// the key being the "id" parameter of its URL, else its "configKey" parameter.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {
    private static final HRBaseServiceHelper ATTACHMENTS = new HRBaseServiceHelper("bos_attachment");

    public static Path fileStore() {
        return Paths.get(System.getProperty("standin.files", System.getProperty("java.io.tmpdir") + "/standin-files"));
    }

    /** The download URL of a file-store path such as /app/entity/pk/name. */
    public static String downloadUrl(String path) {
        return fileStore().toUri() + path.substring(1);
    }

    /** Copies a temp file into the file store and returns its lasting path /app/entity/pk/name. */
    public static String saveTempToFileService(String url, String appId, String entity, Object pk, String name) {
        Map<String, String> params = new HashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String path = "/" + appId + "/" + entity + "/" + pk + "/" + name;
        Path target = fileStore().resolve(path.substring(1));
        try {
            Files.createDirectories(target.getParent());
            Files.copy(fileStore().resolve("tempfile").resolve(params.getOrDefault("id", params.get("configKey"))), target,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot keep the temp file " + url, e);
        }
        return path;
    }

    /** Adds the attachments to the panel of an object. */
    public static void upload(String entity, Object pk, String panel, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = ATTACHMENTS.generateEmptyDynamicObject();
            row.set("entitynum", entity);
            row.set("billpkid", String.valueOf(pk));
            row.set("panel", panel);
            row.set("uid", attachment.get("uid"));
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("lastmodified", attachment.get("lastModified"));
            rows.add(row);
        }
        ATTACHMENTS.save(rows.toArray(new DynamicObject[0]));
    }

    /** The attachments of the panel of an object, their URLs as download URLs (the flag is not used). */
    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panel, boolean flag) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("entitynum", "=", entity);
        filter.and(new QFilter("billpkid", "=", String.valueOf(pk)));
        filter.and(new QFilter("panel", "=", panel));
        for (DynamicObject row : ATTACHMENTS.query("", new QFilter[]{filter}, "id asc")) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", row.getString("uid"));
            attachment.put("name", row.getString("name"));
            String url = row.getString("url");
            attachment.put("url", url.startsWith("/") ? downloadUrl(url) : url);
            attachment.put("entityNum", entity);
            attachment.put("billPkId", String.valueOf(pk));
            attachment.put("fattachmentpanel", panel);
            attachment.put("lastModified", row.getLong("lastmodified"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
