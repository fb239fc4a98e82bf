/*
 * Holds the in-app update settings, readable by both kotlinx.serialization and Gson from the same
 * snake_case JSON keys, with both update thresholds given in days.
 */
package fi.selbenix.common.appconfig

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class InAppUpdateConfig(
    @SerialName("enabled")
    @SerializedName("enabled")
    val isEnabled: Boolean,
    @SerialName("flexible_update_threshold_days")
    @SerializedName("flexible_update_threshold_days")
    val flexibleUpdateThreshold: Int,
    @SerialName("immediate_update_threshold_days")
    @SerializedName("immediate_update_threshold_days")
    val immediateUpdateThreshold: Int,
)
