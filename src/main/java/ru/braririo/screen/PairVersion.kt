package ru.braririo.screen

import android.content.Context
import org.json.JSONObject

/** How the paired TV's app version stands to this app's. */
enum class PairTvVersion { SAME, TV_OLDER, TV_NEWER, UNKNOWN }

internal object PairVersionPolicy {
    /** Reads versionCode from the TV's status reply; a reply without one is UNKNOWN. */
    fun parseStatus(status: String): PairTvVersion {
        val version = JSONObject(status).optInt("versionCode", 0)
        return when {
            version <= 0 -> PairTvVersion.UNKNOWN
            version < BuildConfig.VERSION_CODE -> PairTvVersion.TV_OLDER
            version > BuildConfig.VERSION_CODE -> PairTvVersion.TV_NEWER
            else -> PairTvVersion.SAME
        }
    }
}

/** The last version answer of each TV, by its id. */
internal object PairVersionCache {
    fun save(context: Context, deviceId: String, statusName: String) {
        context.getSharedPreferences("pair_versions", Context.MODE_PRIVATE).edit().putString(deviceId, statusName).apply()
    }
}
