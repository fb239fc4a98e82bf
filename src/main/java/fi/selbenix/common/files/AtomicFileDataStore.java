/*
 * Wraps android.util.AtomicFile so that a reader sees either the last complete write or nothing.
 * Both methods are synchronized on the store, so one instance never reads while it writes.
 */
package fi.selbenix.common.files;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bytes in one file, written whole or not at all.
 */
public class AtomicFileDataStore {
    private final AtomicFile mFile;

    public AtomicFileDataStore(File file) {
        mFile = new AtomicFile(file);
    }

    /**
     * Null when nothing is stored yet.
     */
    public synchronized byte[] read() throws IOException {
        try {
            return mFile.readFully();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public synchronized void write(byte[] data) throws IOException {
        File parent = mFile.getBaseFile().getParentFile();
        if (parent != null) {
            // The result of mkdirs is ignored; if the folder cannot be made, startWrite fails with
            // an IOException instead.
            parent.mkdirs();
        }
        FileOutputStream stream = mFile.startWrite();
        try {
            stream.write(data);
            mFile.finishWrite(stream);
        } catch (IOException e) {
            // failWrite discards the partial new file and keeps the previous contents, and the
            // error then goes on to the caller.
            mFile.failWrite(stream);
            throw e;
        }
    }
}
