/*
 * Runs the completion callback if one is given and does nothing for null.
 */
package com.gartadex.ui

private fun notifyDone(onDone: (() -> Unit)?) {
    onDone?.invoke()
}
