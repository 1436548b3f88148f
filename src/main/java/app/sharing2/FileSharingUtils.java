package app.sharing2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.errors.a;
import com.evdedex.infra.e0.c;
import com.evdedex.messaging.background.r.e_2;

public class FileSharingUtils
{

    /**
     * Returns UNKNOWN instead of throwing when the path cannot be resolved or maps to no known
     * extension. Any exception is logged and swallowed.
     */
    public static e_2 resolveFileType(String fileSharingPath, Context context)
    {
        e_2 fileType = e_2.UNKNOWN;
        try
        {
            Uri fileSharingUri = Uri.parse(fileSharingPath);
            ContentResolver contentResolver = context.getContentResolver();
            String mimeType = contentResolver.getType(fileSharingUri);

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // A null MIME type from getType gives a null extension, which leaves the result
            // UNKNOWN.
            String extension = mime.getExtensionFromMimeType(mimeType);

            if (extension != null)
            {
                fileType = e_2.f(extension);
            }

        } catch (Exception e)
        {
            c.e.e("FileSharingUtils", a.ERR_000000B8, "Failed to get file sharing type.", e);
        }
        return fileType;
    }

    /**
     * Null-safe: a null type is never a document.
     */
    public static boolean isDocument(e_2 fileType)
    {
        return (fileType != null && fileType.b() == e_2.a.DOCUMENT);
    }
}
