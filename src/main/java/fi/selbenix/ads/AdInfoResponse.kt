package fi.selbenix.ads

import kotlinx.serialization.Serializable

/** The ad service's answer to a persistent-ad query: the ads found, by ad identifier. */
@Serializable
data class AdInfoResponse(val ads: Map<String, AdInfo>)
