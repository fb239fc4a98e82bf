package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Scheduler
import io.reactivex.Single

/**
 * Made with what news merging runs with: the asset access (once the asset pack is there), the
 * scheduler and the URL fetching. Nothing in the app merges news with it yet.
 */
class MergeCallerFactory(
    assetAccess: Single<MergeAssetAccess>,
    scheduler: Scheduler,
    urlSingleFactory: URLSingleFactory,
)
