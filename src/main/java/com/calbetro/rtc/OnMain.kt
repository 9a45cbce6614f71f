package com.calbetro.rtc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs [block] in this scope on the main dispatcher. */
internal fun CoroutineScope.onMain(block: () -> Unit) {
    // Returns at once; block runs later on the main thread, not inline.
    launch(Dispatchers.Main) { block() }
}
