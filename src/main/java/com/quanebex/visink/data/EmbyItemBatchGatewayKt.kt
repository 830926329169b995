/*
 * A top-level limit on batch size, exposed to Java under the class name EmbyItemBatchGatewayKt.
 */
@file:JvmName("EmbyItemBatchGatewayKt")

package com.quanebex.visink.data

const val MAX_EMBY_ITEM_BATCH_SIZE: Int = 32
