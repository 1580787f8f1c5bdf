/*
 * A plain holder for one progress row, filled by setters and read by getters, with no checks on
 * any value.
 */
package com.quaritix.appcharge;

import java.io.Serializable;

/**
 * One row of the progress table. It is Serializable so the whole list can be passed to
 * ProgressDetail through a Bundle. finish is nonzero once a credit push for adid has arrived.
 */
public class ProgressModal implements Serializable {
    /**
     * The offer id that credit pushes are matched against.
     */
    private int adid;
    private String name;
    private String description;
    /**
     * The installed app's package name; ProgressDetail's message depends on whether this package
     * is installed.
     */
    private String pname;
    /**
     * Whole rupees, shown after the ₹ sign in the progress list.
     */
    private int amount;
    private int finish;

    public void setAdid(int adid) {
        this.adid = adid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getAdid() {
        return adid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPname() {
        return pname;
    }

    public int getAmount() {
        return amount;
    }

    public int getFinish() {
        return finish;
    }
}
