// Stand-in for net.sergeych's mptools globalLaunch, which no registry here serves.
package net.sergeych.mptools

import kotlinx.coroutines.*

@OptIn(DelicateCoroutinesApi::class)
fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(block = block)
