package com.fenralor.Reynmen;

/**
 * Receives clicks on the photos of a gallery index.
 */
public interface PhotoClickListener {
    /**
     * Called when the user selects a photo.
     *
     * @param id Index position of the selected photo.
     */
    void onPhotoSelected(int id);
}
