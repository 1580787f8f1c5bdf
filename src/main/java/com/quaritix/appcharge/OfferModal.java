/*
 * Serializable value holder for one offer row, so that Offer can put a list of these into a Bundle
 * for OfferDetail. Offer.setListData fills it one setter at a time, and the adapter and
 * OfferDetail read it through the getters.
 */
package com.quaritix.appcharge;

import java.io.Serializable;

public class OfferModal implements Serializable {
    private int oid;
    private String description;
    private String name;
    /**
     * Unlike the other fields, earn and link are package-private, but the shown code reads them
     * only through their getters.
     */
    int earn;
    String link;
    private String descriptionApp;
    private String pname;
    private boolean winner;

    public void setOid(int oid) {
        this.oid = oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEarn(int earn) {
        this.earn = earn;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescriptionApp(String descriptionApp) {
        this.descriptionApp = descriptionApp;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }

    public int getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getEarn() {
        return earn;
    }

    public String getLink() {
        return link;
    }

    public String getDescriptionApp() {
        return descriptionApp;
    }

    public String getPname() {
        return pname;
    }

    /**
     * OfferDetail uses this flag to decide whether clicking the offer link also records a progress
     * row.
     */
    public boolean getWinner() {
        return winner;
    }
}
