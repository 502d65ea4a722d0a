/*
 * Immutable value for one feature: name, entry title, and an enabled flag that defaults to false.
 */
package com.ixdetix.incubator.skeleton.features

data class FeatureItemModel(
    public val name: String,
    public val enabled: Boolean = false,
    public val entryTitle: String
)
