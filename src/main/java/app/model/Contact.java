/*
 * Holds one recipient-tree row whose type is fixed and read only through isStudent, isClass and
 * isSchool. Each of these compares against a constant, so a null type answers false to all three.
 * Only selected, mobile, visible and expanded can change after construction.
 */
package app.model;

/**
 * One row of the SMS recipient tree: the school, a class or a student ("okul", "sinif", "ogrenci").
 */
public class Contact {
    /**
     * An int, not a boolean; setSelected stores whatever value it is given.
     */
    private int selected;
    private final int index;
    private final String key;
    private final String photoId;
    private final String name;
    /**
     * Not final, so setMobile can replace the number after the row is built.
     */
    private String mobile;
    private final String type;
    private boolean visible;
    private boolean expanded;
    private final String password;

    public Contact(int selected, int index, String key, String photoId, String name, String mobile,
                   String type, boolean visible, boolean expanded, String password) {
        this.selected = selected;
        this.index = index;
        this.key = key;
        this.photoId = photoId;
        this.name = name;
        this.mobile = mobile;
        this.type = type;
        this.visible = visible;
        this.expanded = expanded;
        this.password = password;
    }

    public int getSelected() { return selected; }
    public void setSelected(int selected) { this.selected = selected; }
    public int getIndex() { return index; }
    public String getKey() { return key; }
    public String getPhotoId() { return photoId; }
    public String getName() { return name; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getPassword() { return password; }
    /**
     * A type string other than these three matches none of the checks.
     */
    public boolean isStudent() { return "ogrenci".equals(type); }
    public boolean isClass() { return "sinif".equals(type); }
    public boolean isSchool() { return "okul".equals(type); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
