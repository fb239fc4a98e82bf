package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import nl.komponents.kovenant.Promise

/**
 * Makes the asset pack that an earlier run downloaded the current one, when none is held yet.
 * Resolves when that is done.
 */
fun migrateAssetPackDataIfNeeded(context: Context): Promise<Unit, Exception> {
    if (AssetPackHolder.assetPack == null) {
        AssetPackDownloader.storedAssetPack(context)?.let { AssetPackHolder.assetPack = it }
    }
    return Promise.ofSuccess(Unit)
}
