@file:JvmName("GsonSetupKt")

package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

/** Readies a GsonBuilder for the News3000 layout types; they read with Gson's own adapters, so none is added. */
fun registerTypeAdapters(builder: GsonBuilder): GsonBuilder = builder
