/*
 * Stand-in for com.google.firebase:firebase-messaging-ktx, which no registry here serves: hands on
 * to the real FirebaseMessaging.
 */
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
