/*
 * Loads a named config asset, parses it as JSON into a layout specification, and then picks the
 * specification to use. Each step's result carries the original config object forward, so a later
 * step can still fall back on it. loadConfigAsset yields an AssetLoadResult, processAsset turns
 * that into an AssetProcessingResult, and findSpecification reads that result to make the final
 * choice. Missing assets, empty parses and parse errors never throw. They only log a warning and
 * leave the specification null, so the choice falls to the config's own layout spec or to
 * NoSpecFound.
 */
package fi.selbenix.maggio.library.n3k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public final class ConfigSelectorKt {
    /**
     * Builds the tail of each warning message: it says whether the config's own layout spec is
     * there to fall back on.
     */
    private static final String appConfigFallback(ConfigSelector.N3KConfig config) {
        return config.getLayoutSpec() != null ? "falling back on config from app config" : "not found in app config either, not using News3000";
    }

    /**
     * The order of preference is the spec parsed from the asset, then the config's own layoutSpec,
     * then the NoSpecFound singleton. For example, if the asset spec is null and the config has a
     * layoutSpec, the result is Spec(layoutSpec).
     */
    static final ConfigSelector.Selection findSpecification(final AssetProcessingResult assetProcessingResult) {
        final LayoutSpecification spec = assetProcessingResult.getSpec();
        ConfigSelector.Selection appConfigSelection = null;
        ConfigSelector.Selection selection = null;
        if (spec != null) {
            selection = new ConfigSelector.Selection.Spec(spec);
        }
        if (selection == null) {
            final LayoutSpecification layoutSpec = assetProcessingResult.getConfig().getLayoutSpec();
            if (layoutSpec != null) {
                appConfigSelection = new ConfigSelector.Selection.Spec(layoutSpec);
            }
            return (appConfigSelection == null) ? ConfigSelector.Selection.NoSpecFound.INSTANCE : appConfigSelection;
        }
        return selection;
    }

    /**
     * With no asset name, this returns a null payload and logs nothing. If a name is given but
     * assetAccess has no data for it, this warns and also returns a null payload. The config stays
     * in the result so the later steps can fall back on it.
     */
    static final AssetLoadResult loadConfigAsset(final ConfigSelector.N3KConfig n3KConfig, final AssetAccess assetAccess) {
        final String assetName = n3KConfig.getAssetName();
        if (assetName != null) {
            final byte[] data = assetAccess.data(assetName);
            if (data != null) {
                return new AssetLoadResult(n3KConfig, data);
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("News3000 config asset '");
            sb.append(assetName);
            sb.append("' not found in asset pack, ");
            sb.append(appConfigFallback(n3KConfig));
            Log.warn(sb.toString());
            return new AssetLoadResult(n3KConfig, null);
        }
        return new AssetLoadResult(n3KConfig, null);
    }

    static final AssetProcessingResult processAsset(final AssetLoadResult assetLoadResult) {
        final ConfigSelector.N3KConfig n3KConfig = assetLoadResult.getConfig();
        // Returns before any Gson setup, so a missing asset costs no parser construction.
        if (assetLoadResult.getAsset() == null) {
            Log.debug("No asset found to process, returning null spec");
            return new AssetProcessingResult(n3KConfig, null);
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(assetLoadResult.getAsset());
        // No charset is passed, so the bytes are decoded with the platform default charset.
        final InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // The type adapters must be registered before create(), because the Gson instance it
        // builds cannot gain adapters afterwards.
        GsonSetupKt.registerTypeAdapters(gsonBuilder);
        final Gson gson = gsonBuilder.create();
        try {
            final LayoutSpecification layoutSpecification = gson.fromJson(inputStreamReader, LayoutSpecification.class);
            // Parsing can succeed and still give null, for example when the asset holds the JSON
            // literal null. This is treated like a missing asset.
            if (layoutSpecification == null) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Got null object from parsing News3000 config asset, ");
                sb.append(appConfigFallback(n3KConfig));
                Log.warn(sb.toString());
                return new AssetProcessingResult(n3KConfig, null);
            }
            Log.debug("Using N3K config found in asset");
            return new AssetProcessingResult(n3KConfig, layoutSpecification);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Exception parsing News3000 asset, ");
            sb.append(appConfigFallback(n3KConfig));
            sb.append(": ");
            sb.append(ex);
            Log.warn(sb.toString());
            return new AssetProcessingResult(n3KConfig, null);
        }
    }
}
