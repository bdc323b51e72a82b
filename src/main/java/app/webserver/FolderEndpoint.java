/*
 * Serves a browsable view of one directory tree. The request path, minus the endpoint's own
 * prefix, is resolved under a root directory. A file is streamed back as a download, and a
 * directory is rendered as an HTML listing. Listings show a parent link, then subfolders, then
 * files, each group sorted by name, with links built from paths relative to the root. Paths whose
 * canonical form falls outside the root get only the page header and navigation.
 */
package app.webserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.FileUtils;
import app.log.Log2;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * HtmlPage endpoint that allows navigation of a folder on local storage.
 */
public class FolderEndpoint extends HtmlPage {

    @NonNull private static final String TAG = "StdWebServerHtmlPage_FolderList";

    /**
     * Directory all request paths are resolved against.
     */
    @NonNull
    private final File root;

    /**
     * name is the page title and navigation link text; path is the URL segment this endpoint
     * answers on.
     */
    public FolderEndpoint(@NonNull String name, @NonNull String path, @NonNull File root) {
        super(name, path);
        this.root = root;
    }

    @Nullable
    @Override
    public NanoHTTPD.Response serve(@NonNull NanoHTTPD.Method method, @NonNull String path,
                       @NonNull NanoHTTPD.IHTTPSession session) {
        Log2.verbose(TAG, "onWebRequest", method, path);

        startPage();

        String rootPath = root.getPath();

        // Removes the endpoint prefix, e.g. "/intFiles/logs/a.txt" becomes "/logs/a.txt", which
        // new File then resolves under root.
        String displayPath = stripPath(path);
        File file = new File(root, displayPath);

        // Rejects any path whose canonical form leaves root, e.g. "/intFiles/../x"; the response
        // is just the header page.
        if (!isInsideRoot(file)) {
            Log2.error(TAG, "onWebRequest not inside root", file);
            return buildResponse();
        }

        if (file.isFile()) { // return file

            Log2.verbose(TAG, "onWebRequest file download", file);
            try {
                // The stream becomes the response body, and its available() count is used as the
                // fixed content length.
                FileInputStream fileInputStream = new FileInputStream(file);
                // Files are sent as generic binary, so browsers download them rather than render
                // them.
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", fileInputStream,
                        fileInputStream.available());
            } catch (IOException e) {
                e.printStackTrace();
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                        NanoHTTPD.MIME_PLAINTEXT, "Cannot read file");
            }

        } else if (file.isDirectory()) { // Return folder content

            Log2.verbose(TAG, "onWebRequest folder list", file);

            addHeading1(path);

            // Add a link to the parent folder path
            if (!file.equals(root)) {
                File parentFile = file.getParentFile();
                if (parentFile != null) {

                    String parentPath = parentFile.getPath();

                    // Strips the root path text from the parent's absolute path to make it
                    // root-relative; childPath then prefixes the endpoint path.
                    String displayParentPath = parentPath.replaceAll(rootPath, "");

                    addPageLink("<< Back to [" + parentFile.getName() + "]",
                            childPath(displayParentPath), true);
                }
            }

            // add all children folders
            List<File> dirs = FileUtils.listFiles(file, new FileFilter() {
                @Override
                public boolean accept(@NonNull File child) {
                    return child.isDirectory();
                }
            });
            // Name order uses String.compareTo, so it is case-sensitive and, for ASCII names,
            // uppercase sorts before lowercase.
            Collections.sort(dirs, new Comparator<File>() {
                @Override
                public int compare(@NonNull File f1, @NonNull File f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            });
            for (File dir : dirs) {
                String dirPath = dir.getPath();
                String displayDirPath = dirPath.replaceAll(rootPath, "");
                addPageLink("[" + dir.getName() + "]", childPath(displayDirPath), false);
                addBreak();
            }

            // add all children files
            List<File> files = FileUtils.listFiles(file, new FileFilter() {
                @Override
                public boolean accept(@NonNull File child) {
                    return child.isFile();
                }
            });
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(@NonNull File f1, @NonNull File f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            });
            // Uses the same relative link scheme as the folders; following a file link returns
            // here and takes the download branch.
            for (File dir : files) {
                String dirPath = dir.getPath();
                String displayDirPath = dirPath.replaceAll(rootPath, "");
                addPageLink(dir.getName(), childPath(displayDirPath), false);
                addBreak();
            }

        } else {

            // The path is neither a file nor a directory, for example because it does not exist;
            // only the header page is returned.
            Log2.error(TAG, "onWebRequest not a file/folder", file);

        }

        return buildResponse();
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. The trailing separator
     * keeps a sibling such as "/data/files2" from matching root "/data/files". Any IOException
     * counts as outside.
     */
    private boolean isInsideRoot(@NonNull File file) {
        try {
            String rootCanonical = root.getCanonicalPath();
            String fileCanonical = file.getCanonicalPath();
            String rootPrefix = rootCanonical.endsWith(File.separator) ?
                    rootCanonical : rootCanonical + File.separator;
            return fileCanonical.equals(rootCanonical) || fileCanonical.startsWith(rootPrefix);
        } catch (IOException e) {
            return false;
        }
    }

}
