package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/**
 * Makes the requests of the distribution service that the app is configured with.
 */
interface IDistributionServiceProvider {
    fun newContentService(): DistributionServiceHelper
}
