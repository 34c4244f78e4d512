/*
 * Maps one row of the appinfo table through ORMLite; DefaultApplistAdapter reads, creates and
 * updates these rows.
 */
package com.zalremex.applock.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** An installed app and whether it is locked. */
@DatabaseTable(tableName = "appinfo")
public class AppInfo {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(unique = true)
    public String packageName;
    @DatabaseField
    public String name;
    @DatabaseField(columnName = "islocked")
    public boolean islocked;

    /**
     * ORMLite builds objects through this no-argument constructor when it reads rows.
     */
    public AppInfo() {
    }

    public AppInfo(String packageName, String name, boolean islocked) {
        this.packageName = packageName;
        this.name = name;
        this.islocked = islocked;
    }
}
