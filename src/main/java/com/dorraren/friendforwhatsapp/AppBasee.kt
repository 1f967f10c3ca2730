/*
 * Initializes the Mobile Ads SDK once at process start, using the app ID from string resources.
 */
package com.dorraren.friendforwhatsapp

import android.app.Application
import com.google.android.gms.ads.MobileAds

class AppBasee : Application() {
    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this, getString(R.string.admob_app_id))
    }
}
