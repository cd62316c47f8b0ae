package app.config

/** The config's "ui" object; an absent field is "". */
data class AppUi(
    val splashBackground: String = "",
    val loadingText: String = "",
    val splashLogoPath: String = "",
    val logoPath: String = "",
    val loadingAnimation: String = "",
)
