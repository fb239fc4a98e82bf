package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Knows which manifest each destination folder holds, so a file whose content is already on disk
 * somewhere can be found by its hash. Manifests registered from a path are kept in the data store
 * (as paths relative to the base folder); ephemeral ones only while the app runs.
 */
public class ManifestRegistry {
    private final AtomicFileDataStore mDataStore;
    private final RelativePathFactory mRelativePathFactory;
    // destination folder path -> manifest
    private final Map<String, Manifest> mManifests = new HashMap<>();
    // relative destination folder path -> relative manifest file path
    private final JSONObject mStoredManifestPaths;

    public ManifestRegistry(AtomicFileDataStore dataStore, RelativePathFactory relativePathFactory) {
        mDataStore = dataStore;
        mRelativePathFactory = relativePathFactory;
        mStoredManifestPaths = load();
    }

    private JSONObject load() {
        try {
            byte[] data = mDataStore.read();
            if (data != null) {
                return new JSONObject(new String(data, StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Log.error("Could not read the manifest registry", e);
        }
        return new JSONObject();
    }

    public synchronized void registerEphemeralManifest(Manifest manifest, String folderPath) {
        mManifests.put(new File(folderPath).getAbsolutePath(), manifest);
    }

    public synchronized void registerManifestFromPath(String manifestFilePath, String folderPath) {
        String folder = new File(folderPath).getAbsolutePath();
        mManifests.remove(folder);
        try {
            mStoredManifestPaths.put(mRelativePathFactory.relativePath(folder), mRelativePathFactory.relativePath(manifestFilePath));
            mDataStore.write(mStoredManifestPaths.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.error("Could not store the manifest registry", e);
        }
    }

    private Manifest manifestForFolder(String folder) {
        Manifest manifest = mManifests.get(folder);
        if (manifest == null) {
            String manifestPath = mStoredManifestPaths.optString(mRelativePathFactory.relativePath(folder), null);
            if (manifestPath == null) {
                return null;
            }
            try {
                manifest = Manifest.fromFile(new File(mRelativePathFactory.absolutePath(manifestPath)), null);
                mManifests.put(folder, manifest);
            } catch (Exception e) {
                Log.warn("Registered manifest could not be read: " + manifestPath, e);
                return null;
            }
        }
        return manifest;
    }

    /**
     * @return the path of a file on disk that a registered manifest lists with this hash and size,
     * or null when there is none
     */
    public synchronized String findFile(String hash, long size) {
        Set<String> folders = new HashSet<>(mManifests.keySet());
        for (Iterator<String> it = mStoredManifestPaths.keys(); it.hasNext(); ) {
            folders.add(mRelativePathFactory.absolutePath(it.next()));
        }
        for (String folder : folders) {
            Manifest manifest = manifestForFolder(folder);
            if (manifest == null) {
                continue;
            }
            for (Manifest.ManifestFile file : manifest.getFiles()) {
                if (file.hash.equals(hash) && file.size == size) {
                    File candidate = new File(folder, file.path);
                    if (candidate.isFile() && candidate.length() == size) {
                        return candidate.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }
}
