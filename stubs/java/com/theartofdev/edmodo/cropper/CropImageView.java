// Stand-in for android-image-cropper (com.theartofdev.edmodo, not served here): the crop options the app sets.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /** When the crop guidelines are shown. */
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
