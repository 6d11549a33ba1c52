/*
 * A user record with contact, login, locale, payment, team and role fields. The server's XML fills
 * it through its setters.
 */
package de.pridaria.model;

/**
 * A user as the server's XML gives it.
 */
public class User implements RFIDResponse {

    /**
     * Only mobile and loginkey have getters. The other fields are written through their setters
     * but read by no code in this class.
     */
    private String mobile;

    private String loginkey;

    private boolean active;

    private String lang;

    private String domain;

    private String currency;

    private String payment;

    /**
     * The underscored fields and their setter names, such as setCity_operator, match each other
     * exactly, so renaming one without the other breaks that pairing.
     */
    private boolean city_operator;

    private boolean team_owner;

    private String rfid_uids;

    private String team_id;

    private String bikes;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLoginkey() {
        return loginkey;
    }

    public void setLoginkey(String loginkey) {
        this.loginkey = loginkey;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setCity_operator(boolean city_operator) {
        this.city_operator = city_operator;
    }

    public void setTeam_owner(boolean team_owner) {
        this.team_owner = team_owner;
    }

    public void setRfid_uids(String rfid_uids) {
        this.rfid_uids = rfid_uids;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    public void setBikes(String bikes) {
        this.bikes = bikes;
    }
}
