// Stand-in for the image cropper library's CropImageView, reduced to the two option enums that
// ProfileActivity passes to CropImage.activity(). This build does not crop, so they change nothing.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {

    enum class Guidelines { OFF, ON_TOUCH, ON }

    enum class CropShape { RECTANGLE, OVAL }
}
