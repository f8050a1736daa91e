package com.ralrazo.models

/** How a series stands to other series. Constant names travel as text between devices. */
enum class EventRelation {
    Standalone,
}
