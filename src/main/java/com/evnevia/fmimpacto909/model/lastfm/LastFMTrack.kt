/*
 * Gson shape of a Last.fm track.getInfo reply, down to the album image URLs kept under "#text"
 * keys.
 */
package com.evnevia.fmimpacto909.model.lastfm

import com.google.gson.annotations.SerializedName

data class LastFMTrack(val track: Track? = null) {
    data class Track(val album: Album? = null)
    data class Album(val image: List<Image>? = null)
    data class Image(@SerializedName("#text") val text: String? = null)
}
