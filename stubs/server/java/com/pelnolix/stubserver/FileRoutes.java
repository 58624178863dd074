/*
 * Stand-in backend server: uploads (check by MD5, temporary storage credentials, recording what the
 * OSS SDK put), the user's cloud files with labels, trash and storage quota, and where a stored
 * file lies for DownloadService. A PDF's pages are counted; an image gets a one-page PDF preview.
 */
package com.pelnolix.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pelnolix.stubserver.StubServer.ApiError;
import static com.pelnolix.stubserver.StubServer.bad;
import static com.pelnolix.stubserver.StubServer.notFound;
import static com.pelnolix.stubserver.StubServer.obj;
import static com.pelnolix.stubserver.Store.num;
import static com.pelnolix.stubserver.Store.str;

final class FileRoutes {
    static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    /** Labels group the files by kind: labelId → description and the extensions it takes. */
    static final String[][] LABELS = {{"pdf", "PDF文档", "pdf"}, {"word", "Word文档", "doc docx wps"},
            {"slides", "演示文稿", "ppt pptx"}, {"sheet", "表格", "xls xlsx"}, {"image", "图片", "jpg jpeg png gif bmp"},
            {"other", "其他", ""}};

    private final Store store;
    private final ObjectStorage storage;

    FileRoutes(StubServer server) {
        store = server.store;
        storage = server.storage;
        server.on("GET", "oss-files/{md5}", this::checkFile);
        server.on("GET", "files/{fileId}/oss-file", this::ossFile);
        server.on("GET", "users/{userId}/oss-credential", c -> {
            c.user();
            return storage.issueCredential();
        });
        server.on("POST", "users/{userId}/uploads", this::recordUpload);
        server.on("GET", "users/{userId}/storage", c -> {
            Store.User u = c.user();
            return obj("userId", u.id, "usedInByte", used(u), "maxStorageInByte", store.seed.get("storageInByte").getAsInt());
        });
        server.on("GET", "users/{userId}/files", this::files);
        server.on("DELETE", "users/{userId}/files", this::deleteFiles);
        server.on("GET", "users/{userId}/files/{fileId}", c -> file(c.user(), c.num("fileId")));
        server.on("PUT", "users/{userId}/files/{fileId}", this::rename);
        server.on("POST", "users/{userId}/files/{fileId}", c -> {
            Store.User u = c.user();
            if (!u.trash.remove(num(file(u, c.num("fileId")), "inspaceUserFileId"))) throw bad("the file is not in the trash");
            return "{\"restored\":true}";
        });
        server.on("DELETE", "users/{userId}/trash/{fileId}", c -> {
            Store.User u = c.user();
            JsonObject f = file(u, c.num("fileId"));
            if (!u.trash.remove(num(f, "inspaceUserFileId"))) throw bad("the file is not in the trash");
            u.files.remove(f);
            return "{\"deleted\":true}";
        });
        server.on("GET", "users/{userId}/labels", this::labels);
        server.on("GET", "users/{userId}/labels/{labelId}/files", this::labelFiles);
    }

    private JsonObject ossFile(JsonObject blob) {
        JsonObject o = obj("isExisted", blob != null, "ossEndPoint", storage.endpoint());
        if (blob != null) {
            o.addProperty("ossBucketName", str(blob, "bucket"));
            o.addProperty("ossFileName", str(blob, "key"));
        }
        return o;
    }

    /** Whether this content is stored for this kind of file; if not, where to put it. */
    private Object checkFile(StubServer.Call c) {
        String bucket = ObjectStorage.bucketFor(c.num("fileTypeId"));
        JsonObject o = ossFile(store.blobs.get(bucket + "/" + c.str("md5").toLowerCase()));
        o.addProperty("ossBucketName", bucket);
        return o;
    }

    private Object ossFile(StubServer.Call c) {
        for (JsonObject blob : store.blobs.values()) if (str(blob, "fileId").equals(c.str("fileId"))) return ossFile(blob);
        throw notFound("file");
    }

    /**
     * Takes what the SDK put at tmp/md5.extension (its MD5 must match) into the store, or finds the
     * content stored before, and records it for the user: a cloud file (0), the portrait (1), a
     * picture (6) or a verification photo (7). Answers the File as JSON text.
     */
    private Object recordUpload(StubServer.Call c) throws Exception {
        Store.User u = c.user();
        String md5 = c.str("md5").toLowerCase();
        int type = c.num("fileTypeId");
        String ext = c.opt("extension") == null ? "" : c.opt("extension").toLowerCase();
        String bucket = ObjectStorage.bucketFor(type);
        JsonObject blob = store.blobs.get(bucket + "/" + md5);
        if (blob == null) {
            String tmp = "tmp/" + md5 + (ext.isEmpty() ? "" : "." + ext);
            ObjectStorage.StoredObject o = storage.remove(bucket, tmp);
            if (o == null) throw new ApiError(400, 210, "nothing was uploaded for " + md5);
            if (!StubServer.hex(StubServer.digest("MD5", o.data)).equals(md5)) throw new ApiError(400, 210, "the upload does not match its MD5");
            blob = store(bucket, md5, ext, o, type == 0);
        }
        long size = blob.get("size").getAsLong();
        if (type == 0 && used(u) + size > store.seed.get("storageInByte").getAsLong()) {
            throw new ApiError(400, 240, "not enough storage left");
        }
        String url = storage.url(bucket, str(blob, "key"));
        JsonObject file = obj("inspaceUserFileId", store.newId(), "fileId", str(blob, "fileId"), "fileName", c.opt("name"),
                "fileType", ext, "pageNumber", num(blob, "pages"), "sizeInByte", size, "ownedTime", StubServer.now());
        if (type == 1 || type == 6) file.addProperty("userPortraitURL", url);
        if (type == 0) u.files.add(0, file);
        if (type == 1) u.info.addProperty("portraitPicture", url);
        u.uploads.put(type + "/" + md5, file);
        StubServer.LOG.info("user " + u.id + " recorded upload " + bucket + "/" + str(blob, "key"));
        return StubServer.GSON.toJson(file);
    }

    /** Stores the content under md5.extension; a cloud file gets its pages counted and a PDF preview. */
    private JsonObject store(String bucket, String md5, String ext, ObjectStorage.StoredObject o, boolean printable) throws Exception {
        String key = md5 + (ext.isEmpty() ? "" : "." + ext);
        storage.put(bucket, key, o.data, o.contentType);
        int pages = -1;
        if (printable && ext.equals("pdf")) {
            pages = new PdfReader(o.data).getNumberOfPages();
        } else if (printable && IMAGES.contains(ext)) {
            // One page: the preview that DownloadService opens is this PDF.
            Document document = new Document();
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            PdfWriter.getInstance(document, pdf);
            document.open();
            Image image = Image.getInstance(o.data);
            image.scaleToFit(document.getPageSize().getWidth() - 72, document.getPageSize().getHeight() - 72);
            document.add(image);
            document.close();
            storage.put(bucket, md5 + ".pdf", pdf.toByteArray(), "application/pdf");
            pages = 1;
        }
        JsonObject blob = obj("fileId", String.valueOf(store.newId()), "md5", md5, "bucket", bucket, "key", key,
                "size", o.data.length, "pages", pages);
        store.blobs.put(bucket + "/" + md5, blob);
        return blob;
    }

    /** The bytes of all the user's cloud files, those in the trash included. */
    private static long used(Store.User u) {
        long used = 0;
        for (JsonObject f : u.files) used += f.get("sizeInByte").getAsLong();
        return used;
    }

    private static JsonObject file(Store.User u, int inspaceUserFileId) {
        JsonObject f = Store.find(u.files, "inspaceUserFileId", String.valueOf(inspaceUserFileId));
        if (f == null) throw notFound("file");
        return f;
    }

    /** The user's cloud file that holds this stored content (for print orders). */
    static JsonObject fileByFileId(Store.User u, String fileId) {
        for (JsonObject f : u.files) {
            if (fileId.equals(str(f, "fileId")) && !u.trash.contains(num(f, "inspaceUserFileId"))) return f;
        }
        throw notFound("file " + fileId);
    }

    /**
     * Newest first (or by sort: fileName or ownedTime, descending after a '-'), from offset +
     * pageNumber * perPage, perPage of them; fields, when given, keeps only those fields.
     */
    private Object files(StubServer.Call c) {
        Store.User u = c.user();
        boolean deleted = c.flag("isDeleted");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : u.files) if (u.trash.contains(num(f, "inspaceUserFileId")) == deleted) list.add(f);
        String sort = c.opt("sort") == null ? "" : c.opt("sort");
        String field = sort.replace("-", "");
        if (field.equals("fileName") || field.equals("ownedTime")) {
            Comparator<JsonObject> order = Comparator.comparing(f -> str(f, field));
            list.sort(sort.startsWith("-") ? order.reversed() : order);
        }
        long perPage = c.num("perPage", 10);
        long from = Math.min(list.size(), c.num("offset", 0) + c.page() * perPage);
        List<JsonObject> page = list.subList((int) from, (int) Math.min(list.size(), from + perPage));
        String fields = c.opt("fields");
        if (fields == null || fields.isEmpty()) return page;
        List<JsonObject> projected = new ArrayList<>();
        for (JsonObject f : page) {
            JsonObject p = new JsonObject();
            for (String name : fields.split(",")) if (f.has(name.trim())) p.add(name.trim(), f.get(name.trim()));
            projected.add(p);
        }
        return projected;
    }

    /** Moves the listed files (a JSON array of inspaceUserFileId) to the trash. */
    private Object deleteFiles(StubServer.Call c) {
        Store.User u = c.user();
        JsonElement ids = c.json("inspaceUserFileIdList");
        if (!ids.isJsonArray()) throw bad("inspaceUserFileIdList must be an array");
        for (JsonElement id : ids.getAsJsonArray()) file(u, id.getAsInt());
        for (JsonElement id : ids.getAsJsonArray()) u.trash.add(id.getAsInt());
        return "{\"deleted\":" + ids.getAsJsonArray().size() + "}";
    }

    private Object rename(StubServer.Call c) {
        Store.User u = c.user();
        String name = c.str("newName").trim();
        if (name.isEmpty() || name.contains("/")) throw bad("not a file name");
        file(u, c.num("fileId")).addProperty("fileName", name);
        return "{\"renamed\":true}";
    }

    static String labelOf(String fileType) {
        for (String[] l : LABELS) if (Arrays.asList(l[2].split(" ")).contains(fileType)) return l[0];
        return "other";
    }

    private Object labels(StubServer.Call c) {
        Store.User u = c.user();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject f : u.files) {
            if (!u.trash.contains(num(f, "inspaceUserFileId"))) counts.merge(labelOf(str(f, "fileType")), 1, Integer::sum);
        }
        List<JsonObject> list = new ArrayList<>();
        for (String[] l : LABELS) {
            if (counts.containsKey(l[0])) list.add(obj("labelId", l[0], "labelDescription", l[1], "count", counts.get(l[0])));
        }
        return list;
    }

    private Object labelFiles(StubServer.Call c) {
        Store.User u = c.user();
        String label = c.str("labelId");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : u.files) {
            if (!u.trash.contains(num(f, "inspaceUserFileId")) && labelOf(str(f, "fileType")).equals(label)) list.add(f);
        }
        return list;
    }
}
