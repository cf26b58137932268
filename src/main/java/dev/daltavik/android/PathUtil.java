package dev.daltavik.android;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/** Filesystem paths behind SAF tree and document URIs, where the document
 *  id allows one to be derived. */
final class PathUtil
{
    private PathUtil() {}

    /** The directory behind an ACTION_OPEN_DOCUMENT_TREE grant, or null. */
    static String treeToPath(Uri tree)
    {
        String docId;
        // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree; that
        // counts as no path.
        try { docId = DocumentsContract.getTreeDocumentId(tree); }
        catch (IllegalArgumentException e) { return null; }
        return idToPath(docId);
    }

    /** The path behind a document URI, or null when its id carries none. */
    static String documentToPath(Uri doc)
    {
        String docId;
        try { docId = DocumentsContract.getDocumentId(doc); }
        catch (IllegalArgumentException e) { return null; }
        return idToPath(docId);
    }

    private static String idToPath(String docId)
    {
        if (docId == null) return null;
        // "raw:" ids carry the path itself
        if (docId.startsWith("raw:")) return docId.substring(4);
        if (docId.startsWith("msf:"))
        {
            // kept only when the rest is an absolute path
            String p = docId.substring(4);
            return p.startsWith("/") ? p : null;
        }
        // "<volume>:<relative path>": primary is the external storage, other
        // volumes are looked up under /storage or /mnt/media_rw
        int colon = docId.indexOf(':');
        // An id with no colon names no volume and gives no path.
        if (colon < 0) return null;
        String volume = docId.substring(0, colon);
        String rel = docId.substring(colon + 1);
        String root;
        if (volume.equals("primary"))
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        else
        {
            root = null;
            String[] cands = { "/storage/" + volume, "/mnt/media_rw/" + volume };
            // The first candidate that is a folder wins, so /storage is tried before
            // /mnt/media_rw.
            for (String c : cands)
                if (new File(c).isDirectory()) { root = c; break; }
            if (root == null) return null;
        }
        return Frontend.volumePath(root, rel);
    }

}
