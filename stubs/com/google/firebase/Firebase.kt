// Stand-in for com.google.firebase.Firebase (Firebase core, Kotlin entry point): the object the
// Kotlin extensions hang on.
package com.google.firebase

object Firebase
