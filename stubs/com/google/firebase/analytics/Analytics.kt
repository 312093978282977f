// Stand-in for the Kotlin extensions of com.google.firebase.analytics (Firebase Analytics):
// Firebase.analytics.
package com.google.firebase.analytics

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
