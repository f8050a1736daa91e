package com.ralrazo.models

/** An app to open, by package name, with the label shown for it. */
data class LaunchApp(
    val packageName: String,
    val label: String,
)
