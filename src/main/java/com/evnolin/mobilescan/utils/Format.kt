package com.evnolin.mobilescan.utils

/** Right-aligned in a field of [digits] characters. */
fun Int.format(digits: Int): String = String.format("%${digits}d", this)

/** With [digits] decimals. */
fun Float.format(digits: Int): String = String.format("%.${digits}f", this)
