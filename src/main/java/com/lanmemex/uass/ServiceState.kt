package com.lanmemex.uass

import kotlinx.coroutines.flow.*

sealed class ServiceState {
    object Ready : ServiceState()

    /** Waits for the user's password: [tryPassword] gives null when it is right; [cancel] gives up. */
    abstract class PasswordRequest : ServiceState() {
        abstract suspend fun tryPassword(password: String): PasswordErrorResult?
        abstract fun cancel()
    }
}

data class PasswordErrorResult(val message: String, val details: String?)

object GuestAPI {
    val states = MutableStateFlow<ServiceState>(ServiceState.Ready)
    val stateFlow: StateFlow<ServiceState> = states.asStateFlow()
}
