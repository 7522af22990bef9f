/*
 * Holds the push registration state: the current and previous device token, the current and
 * previous usc value, a flag for a token not yet sent, and a first-login-send flag. The getters
 * and setters are plain and do no checks.
 */
package com.alteza.en_app.notify;

public class PapyNotifyData {

    private String old_dev_token;
    private String dev_token;
    private String usc;
    private String old_usc;
    /**
     * True while the token still has to be sent; PapyFirebaseMessagingService reads it through
     * getFlgNotSend to decide whether to start the send service.
     */
    private boolean flg_not_send;
    private boolean flg_first_login_send;

    public PapyNotifyData() {

        this.old_dev_token = "";
        this.dev_token = "";
        this.usc = "";
        this.old_usc = "";
        // A fresh record starts with empty strings and both flags true, so it counts as not sent.
        this.flg_not_send = true;
        this.flg_first_login_send = true;
    }

    /**
     * Sets the current token, usc and not-sent flag; the old values start empty and the
     * first-login-send flag starts true.
     */
    public PapyNotifyData(String dev_token, String usc, boolean notSend ) {

        this.flg_first_login_send = true;
        this.dev_token = dev_token;
        this.old_dev_token = "";
        this.usc = usc;
        this.old_usc = "";
        this.flg_not_send = notSend;
    }

    public String getDevToken() {
        return  this.dev_token;
    }
    public String getOldDevToken() {
        return  this.old_dev_token;
    }
    public String getUsc() {
        return  this.usc;
    }
    public String getOldUsc() {
        return  this.old_usc;
    }
    public boolean getFlgNotSend() {
        return  this.flg_not_send;
    }

    public void setDev_token( String dev_token ) {
        this.dev_token = dev_token;
    }
    public void setOldDev_token( String old_dev_token ) {
        this.old_dev_token = old_dev_token;
    }
    public void setUsc( String usc ) {
        this.usc = usc;
    }
    public void setOldUsc( String usc ) {
        this.old_usc = usc;
    }
    public void setFlgNotSend( boolean flg_not_send ) {
        this.flg_not_send = flg_not_send;
    }
    public boolean getFlgFirstLoginSend()
    {
        return flg_first_login_send;
    }

    public void setFlgFirstLoginSend(boolean flg_first_login_send)
    {
        this.flg_first_login_send = flg_first_login_send;
    }

}
