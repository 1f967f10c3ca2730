/*
 * Checks the country list screen, MainActivity, under Robolectric. It covers the recycler's rows
 * in order, with banner ad rows at positions 0 and 6, the order in which banners get their
 * listeners, and the screen a tapped country opens.
 */
package com.dorraren.friendforwhatsapp

import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CountryListTest {
    private val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun showsEveryCountryWithAdRowsEverySixth() {
        val shown = (0 until recycler.adapter!!.itemCount).map { position ->
            val holder = recycler.findViewHolderForAdapterPosition(position)!!
            if (holder !is RecyclerViewAdapter.MovieItemViewHolder) "ad"
            else {
                assertNotNull(holder.movieImage.drawable)
                // Title and genre text are joined directly, then a space and the movieDawla text,
                // as in "Egypt (Africa) egypt".
                holder.movieTitle.text.toString() + holder.movieGenre.text + " " + holder.movieDawla.text
            }
        }
        assertEquals(listOf("ad", "Egypt (Africa) egypt", "Morocco (Africa) morocco", "Algeria (Africa) algeria",
            "Saudi Arabia (Asia) saudi", "Iraq (Asia) iraq", "ad", "France (Europe) france",
            "Brazil (South America) brazil"), shown)
    }

    @Test
    fun asksForTheNextBannerOnceTheOneBeforeAnswers() {
        val first = list.recyclerViewItems[0] as AdView
        val next = list.recyclerViewItems[6] as AdView
        assertNull(next.adListener)
        // A failure counts as the first banner's answer; only after it is the banner at index 6
        // expected to have a listener.
        first.adListener.onAdFailedToLoad(0)
        assertNotNull(next.adListener)
    }

    @Test
    fun tappingACountryOpensItsScreen() {
        // Position 2 is Morocco, because position 0 is an ad row; the expected extra is the last
        // word of its row string.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(Main2Activity::class.java.name, opened.component!!.className)
        assertEquals("morocco", opened.getStringExtra("name"))
    }
}
