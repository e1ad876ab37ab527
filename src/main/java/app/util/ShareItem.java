/*
 * Immutable value behind one share dialog row; the int fields are resource and type codes passed
 * through unchanged, and none of them is checked here.
 */
package app.util;

/** One row of the share dialog: icon, label and the share type AppHelper.shareByType takes. */
public class ShareItem {
    private final int iconRes;
    private final String label;
    private final int shareType;

    public ShareItem(int iconRes, String label, int shareType) {
        this.iconRes = iconRes;
        this.label = label;
        this.shareType = shareType;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }

    public int getShareType() {
        return shareType;
    }
}
