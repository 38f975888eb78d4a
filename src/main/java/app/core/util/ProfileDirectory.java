package app.core.util;

import java.io.File;
import java.io.IOException;

/** A folder that receives a downloaded profile: it can be emptied (removed) and created again. */
public class ProfileDirectory {
    private final File dir;

    public ProfileDirectory(String path) {
        dir = new File(path);
    }

    /** Removes the folder with everything in it. */
    public void delete() throws IOException {
        deleteTree(dir);
    }

    public void mkdirs() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteTree(child);
        }
        if (file.exists() && !file.delete())
            throw new IOException("cannot delete " + file);
    }
}
