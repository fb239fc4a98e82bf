package fi.selbenix.richiefetch.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File steps shared by the downloads, run on their file-system executor.
 */
final class FileMoves {
    private FileMoves() {
    }

    static boolean hasSize(File file, long size) {
        return file.isFile() && file.length() == size;
    }

    /**
     * Replaces to with from.
     */
    static boolean move(File from, File to) {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        to.delete();
        return from.renameTo(to);
    }

    /**
     * Copies through a file beside the destination, so the destination only ever holds the whole
     * copy.
     */
    static boolean copy(File from, File to) {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File partial = new File(to.getPath() + ".copy");
        try (InputStream input = new FileInputStream(from); OutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            partial.delete();
            return false;
        }
        return move(partial, to);
    }
}
