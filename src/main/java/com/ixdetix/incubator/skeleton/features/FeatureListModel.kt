/*
 * Immutable value wrapping feature items; equality compares the lists element by element.
 */
package com.ixdetix.incubator.skeleton.features

data class FeatureListModel(
    public val features: List<FeatureItemModel>
)
