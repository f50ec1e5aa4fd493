package com.netflix.mediaclient.service.user

/** Avatar image sizes the sign-in asks for, in pixels. */
enum class AvatarSize(val size: Int) {
    SIZE_160(160),
    SIZE_320(320),
    SIZE_640(640),
}
