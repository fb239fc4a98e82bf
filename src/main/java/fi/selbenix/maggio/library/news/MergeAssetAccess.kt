package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * The asset pack files that news merging reads.
 */
class MergeAssetAccess private constructor(assetPack: AssetPack) {
    companion object {
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess = MergeAssetAccess(assetPack)
    }
}
