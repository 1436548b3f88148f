/*
 * Classifies a shared file by asking the content resolver for the MIME type of its URI, mapping
 * that type to an extension through Android's MimeTypeMap, and mapping the extension to a
 * FileType. isDocument then tests a FileType's category.
 */
package app.sharing;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.messaging.background.filesharing.FileType;

public class FileSharingUtils
{

    public static FileType resolveFileType(String fileSharingPath, Context context)
    {
        // Stays UNKNOWN when no extension maps from the MIME type or any step throws; the failure
        // is logged and never propagates.
        FileType fileType = FileType.UNKNOWN;
        try
        {
            Uri fileSharingUri = Uri.parse(fileSharingPath);
            ContentResolver contentResolver = context.getContentResolver();
            String mimeType = contentResolver.getType(fileSharingUri);

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = mime.getExtensionFromMimeType(mimeType);

            if (extension != null)
            {
                fileType = FileType.fromExtension(extension);
            }

        } catch (Exception e)
        {
            Logger.INSTANCE.error("FileSharingUtils", ErrorCode.ERR_000000B8, "Failed to get file sharing type.", e);
        }
        return fileType;
    }

    public static boolean isDocument(FileType fileType)
    {
        return (fileType != null && fileType.getCategory() == FileType.Category.DOCUMENT);
    }
}
