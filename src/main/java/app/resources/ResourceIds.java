/*
 * Holds three mutable static integer identifiers for an icon, a label and a layout.
 */
package app.resources;

public abstract class ResourceIds {
    public static int iconResId = 2131296481; // R.id.icon
    public static int labelResId = 2131296697; // R.id.label
    public static int layoutResId = 2131296785; // R.id.layout
}
