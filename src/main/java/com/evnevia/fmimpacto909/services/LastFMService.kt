/*
 * Looks up album artwork for the track now playing through Last.fm's track.getInfo endpoint and
 * reports the result through OnLastFMInterface. The constructor builds one Retrofit instance over
 * an OkHttp client with 15-second timeouts. Each getImageByArtist call cleans up the artist and
 * title, builds the query path and enqueues an asynchronous request. Two fields keep state between
 * calls: the last artist-title pair, which suppresses repeat lookups, and a block flag set by a
 * 403 reply.
 */
package com.evnevia.fmimpacto909.services

import com.evnevia.fmimpacto909.model.lastfm.LastFMTrack

import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

class LastFMService(apiKey: String, private val onLastFMInterface: OnLastFMInterface) {

    private companion object{
       const val BASE_URL="http://ws.audioscrobbler.com"
    }

    private var retrofit: Retrofit
    private var key: String = apiKey
    /**
     * Only a 403 reply sets this; once true, every later lookup on this instance returns at once.
     */
    private var blockLastFm:Boolean = false
    /**
     * Cleared on every failure path so the same track can be tried again; it stays set after a
     * success.
     */
    private var lastArtistTitleSearched: String = ""

    init {
        val client =  OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15,TimeUnit.SECONDS)
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    interface GetLastFMArtist {
        @GET
        fun getLastFMArtist(
            @Url url: String
        ): Call<LastFMTrack>

    }

    fun getImageByArtist(artistName: String, onlyTitle: String) {
        if(blockLastFm){
            return
        }
        val searchArtistTitle = artistName+onlyTitle
        // If the artist and title match a request that is pending or succeeded, this returns, so
        // repeated metadata updates do not query the API twice.
        if(searchArtistTitle==lastArtistTitleSearched){
            return
        }else{
            lastArtistTitleSearched = searchArtistTitle
        }
        // Spaces are removed and the text lowercased. NFD then splits accented letters into a base
        // letter plus a mark, and the regex drops every non-ASCII character, so "Beyoncé" becomes
        // "beyonce".
        var artist = artistName.replace(" ","")
        artist = artist.toLowerCase()
        artist = Normalizer.normalize(artist.trim(), Normalizer.Form.NFD)
        artist = artist.replace(Regex("[^\\p{ASCII}]"), "")
        var title = onlyTitle.replace(" ","")
        title = title.toLowerCase()
        title = Normalizer.normalize(title.trim(), Normalizer.Form.NFD)
        title = title.replace(Regex("[^\\p{ASCII}]"), "")
        try{
            // Cuts the title before its first "(", so "song(remix)" becomes "song". With no "(",
            // indexOf gives -1, substring throws, and the catch keeps the title whole.
            title = title.substring(0,title.indexOf("("))
        }catch (e: Exception){

        }
        artist = URLEncoder.encode(artist, "UTF-8")
        title = URLEncoder.encode(title, "UTF-8")
        val path = "/2.0/?method=track.getInfo&api_key=$key&artist=$artist&track=$title&format=json"

        val service = retrofit.create(GetLastFMArtist::class.java)
        service.getLastFMArtist(path).enqueue(
            object : Callback<LastFMTrack> {
                override fun onFailure(call: Call<LastFMTrack>, t: Throwable) {
                    lastArtistTitleSearched = ""
                    onLastFMInterface.onLastFMImageError()
                }

                override fun onResponse(
                    call: Call<LastFMTrack>,
                    response: Response<LastFMTrack>

                ) {
                    if(response.isSuccessful  ){
                        try{
                            val image = response.body()?.track?.album?.image
                            if(image!=null){
                                // Takes the fourth image entry and falls back to the third,
                                // second, then first; an empty list gives null and the error path.
                                val src = image.getOrNull(3) ?: image.getOrNull(2)
                                ?: image.getOrNull(1) ?: image.getOrNull(0)

                                val urlImage = src?.text
                                if (urlImage!= null){
                                    onLastFMInterface.onLastFMImageReturned(urlImage)
                                }else{
                                    lastArtistTitleSearched = ""
                                    onLastFMInterface.onLastFMImageError()
                                }
                            }else{
                                lastArtistTitleSearched = ""
                                onLastFMInterface.onLastFMImageError()
                            }
                        }catch (e:Exception){
                            lastArtistTitleSearched = ""
                            onLastFMInterface.onLastFMImageError()
                        }
                    }else {
                        // A 403 disables lookups for the rest of this instance's life; other error
                        // codes only report the failure.
                        if(response.code()==403){
                            blockLastFm=true
                        }
                        lastArtistTitleSearched = ""
                        onLastFMInterface.onLastFMImageError()
                    }
                }

            }
        )
    }
    /**
     * Exactly one of these is called for each request that gets past the block and duplicate
     * checks.
     */
    interface OnLastFMInterface {
        fun onLastFMImageReturned(urlImage: String)
        fun onLastFMImageError()
    }

}
