/*
 * Holds one list entry's title, genre, poster and Nameddawla text. The constructor turns the
 * poster value into a download URL by appending it to a fixed storage prefix.
 */
package com.dorraren.friendforwhatsapp

class MovieItem  {
    var Title: String? = null
    var Nameddawla: String? = null
    var Genre: String? = null
    var Poster: String? = null
    constructor(title: String?, genre: String?, poster: String?, nameddawla:String?)
    {
        this.Title = title
        this.Nameddawla = nameddawla
        this.Genre = genre
        this.Poster = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/$poster"
    }
}
