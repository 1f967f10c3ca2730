/*
 * Shows a scrolling list of entries read from a bundled JSON asset, with a banner ad at every
 * sixth position and a separate banner below the list. onCreate first fills recyclerViewItems with
 * MovieItem objects and then inserts AdView objects. Next it starts loading those ads one after
 * another, and only then hands the mixed list to RecyclerViewAdapter, whose view types expect ads
 * at multiples of six. The lifecycle methods forward resume, pause and destroy to every AdView in
 * that list.
 */
package com.dorraren.friendforwhatsapp

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException
import org.json.JSONException

class MainActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    /**
     * Ad spacing, which must equal the value in RecyclerViewAdapter because that class picks view
     * types by position modulo this number.
     */
    private val AD_UNIT_POSITION = 6
    /**
     * Holds MovieItem and AdView entries side by side, hence the element type Any.
     */
    var recyclerViewItems = ArrayList<Any>()
    private val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Get a reference to the RecyclerView.
        recyclerView = findViewById(R.id.recycler_view)

        // Content changes may change the size of the RecyclerView.
        recyclerView!!.setHasFixedSize(false)

        //Use a LinearLayoutManager.
        val layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager

        // Load JSONArray.
        getMoviesJson()

        //Admob Banner ads
        createAdmobAdsList()
        // Starts at 0 because createAdmobAdsList always places the first ad there. Each loaded or
        // failed ad then triggers the next one.
        prepareAd(0)

        //Recycler view adapter
        val adapter = RecyclerViewAdapter(this, recyclerViewItems)
        recyclerView!!.adapter = adapter

        val adView = findViewById<AdView>(R.id.adView2)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun onResume() {
        // Only AdView objects in the list get these calls; the adView2 banner is not part of the
        // list.
        for (item in this.recyclerViewItems) {
            if (item is AdView) {
                item.resume()
            }
        }
        super.onResume()
    }
    override fun onPause() {
        for (item in this.recyclerViewItems) {
            if (item is AdView) {
                item.pause()
            }
        }
        super.onPause()
    }
    override fun onDestroy() {
        for (item in this.recyclerViewItems) {
            if (item is AdView) {
                item.destroy()
            }
        }
        super.onDestroy()
    }

    private fun getMoviesJson() {
        try {
            val jsonString = getJSONData()
            val listType = object : TypeToken<List<MovieItem>>(){}.type

            val gson = Gson()
            val movieItems = gson.fromJson<List<MovieItem>>(jsonString, listType)

            for (movieItem in movieItems)
            {
                // Gson fills parsed objects without running this constructor, so rebuilding each
                // entry through it is what adds the storage prefix to Poster.
                val InsertMovieItem = MovieItem(movieItem.Title,movieItem.Genre,movieItem.Poster,movieItem.Nameddawla)
                recyclerViewItems.add(InsertMovieItem)
            }
        }
        catch (ioException:IOException)
        {
            Log.e(MainActivity::class.java.getName(), "Unable to parse JSON file.", ioException)
        }
        catch (jsonException:JSONException)
        {
            Log.e(MainActivity::class.java.getName(), "Unable to parse JSON file.", jsonException)
        }
    }

    private fun getJSONData(): String? {
        var json: String? = null
        try {
            val jsonFileStream = applicationContext.assets.open("service_data.json")
            // The whole asset is read in a single call sized by available(), and on an IOException
            // the method returns null.
            val sizeOfJSONFile = jsonFileStream.available()
            val bytes = ByteArray(sizeOfJSONFile)
            jsonFileStream.read(bytes)
            jsonFileStream.close()
            json = String(bytes)
        } catch (ioException: IOException)
        {
            ioException.printStackTrace()
        }

        return json
    }

    private fun createAdmobAdsList() {
        var i = 0
        // The bound is rechecked against the growing list. With 10 movies, ads go in at 0 (size
        // 11), 6 (size 12) and 12 (appended, size 13), and then 18 exceeds 13 and the loop stops.
        // An empty list still gets one ad at 0.
        while (i <= recyclerViewItems.size) {
            val adView = AdView(this)
            adView.setAdSize(AdSize.BANNER)
            adView.setAdUnitId(AD_UNIT_ID)
            recyclerViewItems.add(i, adView)

            i += AD_UNIT_POSITION
        }
    }

    private fun prepareAd(index: Int) {
        if (index >= recyclerViewItems.size) {
            return
        }

        val item = recyclerViewItems[index]
        if (item !is AdView) {
            // Ads must sit exactly at the indices createAdmobAdsList used, so anything else at
            // this step means the list layout is broken.
            throw ClassCastException("Expected item at index " + index + " to be a banner ad.")
        }

        item.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Chaining from the callbacks loads the banners one at a time rather than all at
                // once.
                prepareAd(index + AD_UNIT_POSITION)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.e("MainActivity", "The previous banner ad failed to load. Attempting to load the next banner ad in the items list.")
                prepareAd(index + AD_UNIT_POSITION)
            }
        }
        )

        // Load the banner ad.
        item.loadAd(AdRequest.Builder().build())
    }
}
