// Stand-in for the image picker library's picked item (net.yazeed44.imagepicker.model.ImageEntry):
// the MediaStore id, the file path and whether it is a video, as the picker hands them over.
package net.yazeed44.imagepicker.model;

public class ImageEntry {
    public int imageId;
    public String path;
    public boolean isVideo;

    public ImageEntry(int imageId, String path, boolean isVideo) {
        this.imageId = imageId;
        this.path = path;
        this.isVideo = isVideo;
    }

    @Override
    public String toString() {
        return "ImageEntry{" + imageId + ", " + path + (isVideo ? ", video}" : "}");
    }
}
