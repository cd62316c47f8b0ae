package app.config

/** A `{"url": ...}` entry of the config: the update offer, and each page of the URL rotation. */
class UpdateInfo(@JvmField val url: String)
