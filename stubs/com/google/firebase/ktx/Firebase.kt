// Stand-in for com.google.firebase.ktx.Firebase (Firebase core KTX): the object the older Kotlin
// extensions hang on.
package com.google.firebase.ktx

object Firebase
