/*
 * Maps one row of the hideimage table; the path columns record where the file was and where it
 * sits now. The getters expose the three values the gallery reads. HideImage does not override
 * equals, so lists such as ImagesThumbnailAdapter's marks compare these objects by identity.
 */
package com.zalremex.applock.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** An image moved into the hidden app folder, with the path to move it back to. */
@DatabaseTable(tableName = "hideimage")
public class HideImage {

    @DatabaseField(generatedId = true)
    public int imageId;
    /**
     * A boxed Long, so this column and the other Long columns may be null.
     */
    @DatabaseField
    public Long mediaId;
    @DatabaseField
    public int albumId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String displayName;
    @DatabaseField
    public String mimeType;
    /**
     * The file's location before it was hidden.
     */
    @DatabaseField
    public String oldPathUrl;
    /**
     * Where the hidden file is now; gallery thumbnails and pager pages load from this path.
     */
    @DatabaseField
    public String newPathUrl;
    @DatabaseField
    public Long size;
    @DatabaseField
    public Long moveDate;
    /**
     * Passed to ImagesPagerActivity by ImagesThumbnailAdapter.openImage.
     */
    @DatabaseField(columnName = "parentDir")
    public String parentDir;

    public HideImage() {
    }

    public HideImage(Long mediaId, int albumId, String title, String displayName, String mimeType, String oldPathUrl,
                     String newPathUrl, Long size, Long moveDate, String parentDir) {
        this.mediaId = mediaId;
        this.albumId = albumId;
        this.title = title;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.oldPathUrl = oldPathUrl;
        this.newPathUrl = newPathUrl;
        this.size = size;
        this.moveDate = moveDate;
        this.parentDir = parentDir;
    }

    public String getOldPathUrl() {
        return oldPathUrl;
    }

    public String getNewPathUrl() {
        return newPathUrl;
    }

    public String getParentDir() {
        return parentDir;
    }
}
