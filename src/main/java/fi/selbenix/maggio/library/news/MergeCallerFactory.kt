package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Scheduler
import io.reactivex.Single

/**
 * Keeps what news merging runs with: the asset access (once the asset pack is there), the
 * scheduler and the URL fetching.
 */
class MergeCallerFactory(
    val assetAccess: Single<MergeAssetAccess>,
    val scheduler: Scheduler,
    val urlSingleFactory: URLSingleFactory,
)
