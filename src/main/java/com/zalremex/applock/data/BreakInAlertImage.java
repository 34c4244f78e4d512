package com.zalremex.applock.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A photo taken on a wrong PIN: where it is, which app was being unlocked and when. */
@DatabaseTable(tableName = "breakinalertimage")
public class BreakInAlertImage {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String path;
    @DatabaseField
    public String packageName;
    @DatabaseField(columnName = "time")
    public long time;

    public BreakInAlertImage() {
    }

    public BreakInAlertImage(String path, String packageName, long time) {
        this.path = path;
        this.packageName = packageName;
        this.time = time;
    }
}
