/*
 * Pairs a required URL with an optional title.
 */
package com.ixdetix.incubator.skeleton.web

data class ShareModel(
    val url: String,
    val title: String?
)
