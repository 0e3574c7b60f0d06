package br.si28.internetmouse.data.update

import com.google.gson.annotations.SerializedName

/** Manifesto de versão do app. */
data class AppVersionManifest(
    @SerializedName("versionCode") val versionCode: Int,
    @SerializedName("versionName") val versionName: String,
    @SerializedName("apkUrl") val apkUrl: String,
    @SerializedName("zipUrl") val zipUrl: String? = null,
    @SerializedName("sha256") val sha256: String,
    @SerializedName("minSdk") val minSdk: Int = 26,
    @SerializedName("releasedAt") val releasedAt: String? = null,
    @SerializedName("notes") val notes: String? = null
)
