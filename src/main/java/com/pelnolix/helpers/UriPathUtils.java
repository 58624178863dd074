/*
 * Works with images and files on the device. It lists images from the media store and maps a
 * content, document or file Uri to a filesystem path. It also splits paths into name and extension
 * and maps an extension to a MIME type or an icon. getImageItems builds on queryImages, and
 * getFilePath hands each content lookup to queryDataColumn.
 */
package com.pelnolix.helpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.pelnolix.R;

import java.util.ArrayList;

public class UriPathUtils {
    /**
     * Returns a cursor over the id, path and date-taken columns of external images, newest first
     * by date taken. The caller owns the cursor and must close it.
     */
    public static Cursor queryImages(Context context) {
        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };
        ContentResolver cr = context.getContentResolver();
        return cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }

    public static String getFilePath(Context context, Uri uri) {
        String filePath = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        // DocumentsContract calls are only made from API 19 on; older versions check just the
        // scheme.
        if (sdkVersion >= 19) { // api >= 19
            if (DocumentsContract.isDocumentUri(context, uri)) { // DocumentProvider
                // External storage document ids take the form volume:relative path.
                // "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg",
                // and any other volume, such as "ABCD-1234:x.pdf", becomes
                // "/storage/ABCD-1234/x.pdf".
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) { // ExternalStorageProvider
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }else {
                        filePath = "/storage/" + type + "/" + split[1];
                    }
                }else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) { // DownloadsProvider
                    // The download document id is parsed as a long and appended to the public
                    // downloads Uri; a non-numeric id throws NumberFormatException.
                    final String id = DocumentsContract.getDocumentId(uri);
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
                    filePath = queryDataColumn(context, contentUri, null, null);
                }else if ("com.android.providers.media.documents".equals(uri.getAuthority())) { // MediaProvider
                    // Media document ids have the form type:id. Only the id is used, matched
                    // against _id in the external files table, which spans all media types.
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    Uri contentUri = MediaStore.Files.getContentUri("external");
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[] { split[1] };

                    filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
                }
            }else if ("content".equalsIgnoreCase(uri.getScheme())) { // MediaStore
                filePath = queryDataColumn(context, uri, null, null);
            }else if ("file".equalsIgnoreCase(uri.getScheme())) { // Uri.fromFile
                filePath = uri.getPath();
            }
        }else { // api < 19
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                filePath = queryDataColumn(context, uri, null, null);
            }else if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
        }

        return filePath;
    }

    /**
     * Reads the DATA column of the first matching row. It returns null when the resolver gives no
     * cursor or no rows, and the finally block closes the cursor on every path, including a thrown
     * exception.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String columnName = MediaStore.Files.FileColumns.DATA;
        final String[] projection = new String[] { columnName };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null)
                return null;
            if (cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(projection[0]); // 只要第一列的值
                final String value = cursor.getString(index);
                return value;
            }
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The extension counts only when the last dot comes after the last slash. "/x/Photo.JPG" gives
     * "jpg", while "/a.b/c" and a trailing dot both give "".
     */
    public static String getExtension(String filePath){
        int index = filePath.lastIndexOf("/");
        String extension = "";
        int dotIndex = filePath.lastIndexOf(".");
        if(dotIndex >= index){
            extension = filePath.substring(dotIndex + 1).toLowerCase();
        }
        return extension;
    }

    /**
     * Strips the directories and the last extension: "/x/a.tar.gz" gives "a.tar", "/x/a.b/c" gives
     * "c" and a bare "a.txt" gives "a".
     */
    public static String getFileNameWithoutExtension(String filePath){
        String fileName = "";
        int index = filePath.lastIndexOf("/");
        int dotIndex = filePath.lastIndexOf(".");
        if(index >= 0){
            if(dotIndex >= index){
                fileName = filePath.substring(index + 1, dotIndex);
            }else {
                fileName = filePath.substring(index + 1);
            }

        }else if(dotIndex >= 0){
            fileName = filePath.substring(0, dotIndex);
        }else {
            fileName = filePath;
        }

        return fileName;
    }

    /**
     * Returns the part after the last slash, or the whole string when there is no slash.
     */
    public static String getFileName(String filePath){
        String fileName = filePath;
        int index = filePath.lastIndexOf("/");
        if(index >= 0){
            fileName = filePath.substring(index + 1);
        }

        return fileName;
    }

    /**
     * The extension comes from MimeTypeMap's Url parsing, and an extension the map does not know
     * leaves the type null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Compares case-insensitively, so "PDF" and "pdf" get the same icon. Null and unlisted
     * extensions get the default icon.
     */
    public static void setFileIcon(String extension, ImageView imageToSet) {
        if(extension == null){
            imageToSet.setImageResource(R.mipmap.default_icon);
            return;
        }

        extension = extension.toLowerCase();
        if (extension.equals("pdf")) {
            imageToSet.setImageResource(R.mipmap.pdf_icon);
            return;
        }else if (extension.equals("jpg")) {
            imageToSet.setImageResource(R.mipmap.jpg_icon);
            return;
        }else if (extension.equals("png")) {
            imageToSet.setImageResource(R.mipmap.png_icon);
            return;
        }
        else if (extension.equals("ppt") || extension.equals("pptx")) {
            imageToSet.setImageResource(R.mipmap.ppt_icon);
            return;
        }
        else if (extension.equals("txt")) {
            imageToSet.setImageResource(R.mipmap.txt_icon);
            return;
        }
        else if (extension.equals("doc") || extension.equals("docx")) {
            imageToSet.setImageResource(R.mipmap.word_doc_icon);
            return;
        }
        else {
            imageToSet.setImageResource(R.mipmap.default_icon);
        }
    }

    /**
     * Walks every row of queryImages from the first, copying the id and path into a new list, then
     * closes the cursor. The list keeps the cursor's newest-first order.
     */
    public static ArrayList<ImageItem> getImageItems(Context context){
        Cursor cursor = queryImages(context);
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        cursor.moveToFirst();
        int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

        for (int x = 0; x < cursor.getCount(); x++) {
            ImageItem imageItem = new ImageItem();
            imageItem.imageId = cursor.getInt(idIndex);
            imageItem.path = cursor.getString(dataIndex);
            imageItems.add(imageItem);
            cursor.moveToNext();
        }
        cursor.close();

        return imageItems;
    }

    /**
     * Holder for one image's media store id and file path.
     */
    public static class ImageItem {
        public int imageId;
        public String path;
    }
}
