package util

/** The type of ImageViewerActivity's companion object. */
interface Companion
