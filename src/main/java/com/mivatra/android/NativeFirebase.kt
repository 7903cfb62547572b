/*
 * Thin wrapper over Firebase: initialize must run before token is asked for, and a failed token
 * task reaches done as null instead of throwing.
 */
package com.mivatra.android

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The Firebase side of NativePush: the project comes from res/values/firebase.xml, and the token
 * is null whenever Firebase cannot give one.
 */
object NativeFirebase {
    fun initialize(context: Context) {
        FirebaseApp.initializeApp(context)
    }

    fun token(done: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { done(if (it.isSuccessful) it.result else null) }
    }
}
