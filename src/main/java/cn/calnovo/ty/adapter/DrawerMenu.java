/*
 * Holds one drawer entry: an icon resource id, a title and whether the row may show the badge; the
 * two-argument constructor leaves that flag false.
 */
package cn.calnovo.ty.adapter;

/**
 * 侧拉栏菜单项
 */
public class DrawerMenu {

    private int icon;
    private String title;
    private boolean isShowTip;

    public DrawerMenu(int icon, String title){
        this.icon = icon;
        this.title = title;
    }

    public DrawerMenu(int icon, String title, boolean isShowTip){
        this.icon = icon;
        this.title = title;
        this.isShowTip = isShowTip;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowTip() {
        return isShowTip;
    }
}
