package fi.selbenix.common.files;

import java.io.File;

/**
 * Turns paths under a base folder into paths relative to it and back, so stored paths still hold
 * when the base folder moves.
 */
public class RelativePathFactory {
    private final String mBasePath;

    public RelativePathFactory(String basePath) {
        mBasePath = new File(basePath).getAbsolutePath();
    }

    /**
     * A path outside the base folder is kept whole.
     */
    public String relativePath(String absolutePath) {
        String path = new File(absolutePath).getAbsolutePath();
        if (path.startsWith(mBasePath + File.separator)) {
            return path.substring(mBasePath.length() + 1);
        }
        return path;
    }

    public String absolutePath(String relativePath) {
        if (new File(relativePath).isAbsolute()) {
            return relativePath;
        }
        return new File(mBasePath, relativePath).getAbsolutePath();
    }
}
