/*
 * Binds the mixed list built by MainActivity to a RecyclerView. Every position divisible by six is
 * treated as an ad cell and every other position as a MovieItem cell. onCreateViewHolder inflates
 * the layout for the view type, and onBindViewHolder fills only the movie cells. A tap on a movie
 * cell opens Main2Activity with that row's Nameddawla text.
 */
package com.dorraren.friendforwhatsapp

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** RecyclerView.Adapter that sets movie data.  */
class RecyclerViewAdapter(private val context: Context, private val movieItems: List<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val AD_UNIT_POSITION = 6
    private val VIEW_TYPE_NORMAL = 0
    private val VIEW_TYPE_ADMOB = 1

    /**
     * Wraps the inflated ad layout; nothing is bound to it.
     */
    inner class AdmobViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    inner class MovieItemViewHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {

        val movieImage: ImageView = view.findViewById(R.id.movie_image)
        val movieTitle: TextView = view.findViewById(R.id.movie_title)
        val movieGenre: TextView = view.findViewById(R.id.movie_genre)
        val movieDawla: TextView = view.findViewById(R.id.txtddawla)

        /**
         * The listener reads the text view at click time, so it sends the text of whichever item
         * was last bound to this recycled holder.
         */
        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val i = Intent(view.context, Main2Activity::class.java)
                    i.putExtra("name", movieDawla.text.toString())
                    view.context.startActivity(i)
                }
            })
        }
    }

    override public fun getItemCount() : Int {
        return movieItems.size
    }

    override fun getItemViewType(position: Int): Int {
        // Decides by position alone, not by the element's class. Positions 0, 6 and 12 are ads,
        // while 1 to 5 and 7 to 11 are movies.
        return if (position % AD_UNIT_POSITION == 0) {
            VIEW_TYPE_ADMOB
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    public override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder


        if (viewType == VIEW_TYPE_NORMAL) {
            val cellList = LayoutInflater.from(viewGroup.context).inflate(R.layout.movie_item, viewGroup, false)
            holder = MovieItemViewHolder(cellList)
        } else if (viewType == VIEW_TYPE_ADMOB) {
            val cellView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.admob_item, viewGroup, false)
            holder = AdmobViewHolder(cellView)
        } else
        {
            // Unknown view types fall back to the ad layout, though getItemViewType returns only
            // the two known values.
            val cellView = LayoutInflater.from(viewGroup.context).inflate(
                R.layout.admob_item, viewGroup, false)
            holder = AdmobViewHolder(cellView)
        }

        return holder
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Ad positions keep the layout as inflated.
            VIEW_TYPE_ADMOB ->
            {

            }
            VIEW_TYPE_NORMAL -> placeNormalContent(holder, position)
        }
    }
    private fun placeNormalContent(holder: RecyclerView.ViewHolder, position: Int)
    {
        val movieItemHolder = holder as MovieItemViewHolder
        // Both casts throw ClassCastException if the list holds a MovieItem at a multiple of six
        // or an AdView anywhere else.
        val movieItem = movieItems[position] as MovieItem
        // Set the image icon for the current item.
        val poster = movieItem.Poster
        // Glide loads the poster URL asynchronously and shows the no_image drawable until the
        // image arrives.
        Glide.with(context)
            .load(poster)
            .apply(RequestOptions().placeholder(R.drawable.no_image))
            .into(movieItemHolder.movieImage)

        // Set the text for the current item.
        movieItemHolder.movieTitle.text = (movieItem.Title)
        movieItemHolder.movieDawla.text = (movieItem.Nameddawla)
        // A genre of "Drama" shows as " (Drama)", and a null genre shows as " (null)".
        movieItemHolder.movieGenre.text = " (" + movieItem.Genre + ")"
    }
}
