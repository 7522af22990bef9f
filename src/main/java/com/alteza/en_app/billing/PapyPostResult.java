/*
 * Holds one server response from a purchase exchange as plain string fields, with checks for
 * success, forced consumption and an already-existing record. The type constants name which
 * request produced the response. All fields are package-visible, so code in the billing package
 * fills them in directly.
 */
package com.alteza.en_app.billing;

public class PapyPostResult {

    static final String DO_ASYNC_TYPE_CHK_SESSION  = "chk_session";
    static final String DO_ASYNC_TYPE_SEND_DATA    = "send_data";
    static final String DO_ASYNC_TYPE_RE_SEND_DATA = "re_send_data";


    boolean flg_connect = false;
    String  type        = "";
    String  async_status_code = "";

    String result = "";  // OK or NG
    String status = "NG";  // no data
    String code   = "";  // no data
    String ss_id  = "";  // no data
    String flg_consume  = "0";
    String msg    = "";


    public PapyPostResult() {
        this("", "", "");
    }

    public PapyPostResult(String result) {
        this(result, "", "");
    }

    /**
     * Every constructor ends here, so status starts as the given value (empty for the shorter
     * constructors) rather than the field default NG.
     */
    public PapyPostResult(String result, String status, String msg) {
        this.result = result;
        this.status = status;
        this.msg = msg;
    }

    public boolean chk_result() {
        if (result.equalsIgnoreCase("OK")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True only for ON, in any letter case; the default 0 gives false.
     */
    public boolean chk_force_cosume() {
        if (flg_consume.equalsIgnoreCase("ON")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Case-sensitive prefix match: ALREADYEXISTS_X counts, alreadyexists does not.
     */
    public boolean chk_already_exists() {
        if (code.startsWith("ALREADYEXISTS")) {
            return true;
        } else {
            return false;
        }
    }

    public String get_msg_test() {
        return "code:" + code + "status:" + status;
    }

}
