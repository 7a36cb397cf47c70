/*
 * Model for one courier group in the grouped courier list. It holds the server's id and name, the
 * couriers the group expands into, and an expand flag that is kept only on the client and never
 * comes from the answer.
 */
package cn.calnovo.ty.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A courier group of MUserService.groupList: {"id", "name", "child": [couriers]}. A group
 * answered without "child" has no couriers; expand is local state (collapsed at first).
 */
public class ExpressGroup extends ExpressBase {

    private String id;
    private String name;
    private boolean expand;
    /**
     * Starts as an empty list, so a fresh group has no couriers rather than null; setChild stores
     * whatever it is given, including null.
     */
    private List<ExpressInfo> child = new ArrayList<>();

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

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public List<ExpressInfo> getChild() {
        return child;
    }

    public void setChild(List<ExpressInfo> child) {
        this.child = child;
    }
}
