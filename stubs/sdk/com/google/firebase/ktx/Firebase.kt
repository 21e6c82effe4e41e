/*
 * Stand-in for com.google.firebase:firebase-common-ktx, which no registry here serves: the
 * receiver of the ktx extensions.
 */
package com.google.firebase.ktx

object Firebase
