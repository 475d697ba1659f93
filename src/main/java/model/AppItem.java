/*
 * Immutable row data for the other-apps list: all four fields are final and set once by the
 * constructor, and AppAdapter reads the title, description and icon resource id when it binds a
 * row.
 */
package model;

/**
 * A row of the other-apps list.
 */
public class AppItem {
    private final String title;
    private final String description;
    private final String packageName;
    private final int iconRes;

    public AppItem(String title, String description, String packageName, int iconRes) {
        this.title = title;
        this.description = description;
        this.packageName = packageName;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getIconRes() {
        return iconRes;
    }
}
