package com.brimelio.android.internal.errortracking

@Suppress("LongParameterList")
internal data class NativeCrashTombstone(
    val arch: String?,
    val tid: Long?,
    val signalName: String?,
    val signalCodeName: String?,
    val faultAddress: Long?,
    val abortMessage: String?,
    val frames: List<NativeCrashFrame>,
)
