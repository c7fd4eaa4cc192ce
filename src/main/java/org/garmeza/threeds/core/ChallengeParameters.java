/*
 * A plain mutable holder for four strings taken from the ARes. Each field starts as null, and no
 * setter checks its input, so a missing ARes value reaches the challenge as null.
 */
package org.garmeza.threeds.core;

import java.io.Serializable;

/**
 * Parameters from the ARes that the merchant passes to start a challenge.
 */
public class ChallengeParameters implements Serializable {

    /**
     * The getter and setter for this field begin with "3DS" in their names, not with the field
     * name.
     */
    private String threeDSServerTransactionID;
    private String acsTransactionID;
    private String acsRefNumber;
    /**
     * Stored exactly as given. Nothing here parses or verifies it.
     */
    private String acsSignedContent;

    public String get3DSServerTransactionID() {
        return threeDSServerTransactionID;
    }

    public void set3DSServerTransactionID(String threeDSServerTransactionID) {
        this.threeDSServerTransactionID = threeDSServerTransactionID;
    }

    public String getAcsTransactionID() {
        return acsTransactionID;
    }

    public void setAcsTransactionID(String acsTransactionID) {
        this.acsTransactionID = acsTransactionID;
    }

    public String getAcsRefNumber() {
        return acsRefNumber;
    }

    public void setAcsRefNumber(String acsRefNumber) {
        this.acsRefNumber = acsRefNumber;
    }

    public String getAcsSignedContent() {
        return acsSignedContent;
    }

    public void setAcsSignedContent(String acsSignedContent) {
        this.acsSignedContent = acsSignedContent;
    }
}
