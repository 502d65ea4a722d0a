/*
 * Plain holder of five optional string values; any may be null.
 */
package com.ixdetix.incubator.skeleton.qrcode

data class QRCodeModel (
    val userId: String?,
    val expired: String?,
    val refreshedToken: String?,
    val jwt: String?,
    val error: String?
)
