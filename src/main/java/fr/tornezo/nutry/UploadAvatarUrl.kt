/*
 * Uploads avatar bytes, then stores the returned URL on the user profile.
 */
package fr.tornezo.nutry

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun SessionViewModel.uploadAvatarUrl(bytes: ByteArray, mime: String): String {
    val url = api.uploadAvatar(bytes, mime)
    // Sends a JSON body of the form {"avatarUrl": url}, and only after the upload has returned.
    api.updateProfile(buildJsonObject { put("avatarUrl", url) }.toString())
    return url
}
