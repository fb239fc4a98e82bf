package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Hands a Download the manifest it is to fetch.
 */
public interface ManifestProvider {

    interface Completion {
        /**
         * manifest is null when success is false.
         */
        void onComplete(Manifest manifest, boolean success);
    }

    void cancel();

    void start(Completion completion);
}
