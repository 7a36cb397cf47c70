/*
 * Plain data holder for one courier. Each private String matches a key of the server's courier
 * object, and each getter and setter pair only reads or replaces that field. Every field starts
 * null until it is set or parsed, and all values are kept as strings, including id, gid and tel.
 */
package cn.calnovo.ty.adapter;

/**
 * A courier in a group's "child" list of MUserService.groupList, with the field names the
 * answer uses (the same names addSuser and editSuser send).
 */
public class ExpressInfo extends ExpressBase {

    /**
     * No setter checks or trims its input, so whatever the answer held, an empty string included,
     * is kept as it is.
     */
    private String id;
    private String name;
    private String tel;
    private String icon;
    private String gname;
    private String gid;
    private String idcard;
    private String jobno;
    private String img;
    private String des;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getJobno() {
        return jobno;
    }

    public void setJobno(String jobno) {
        this.jobno = jobno;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
