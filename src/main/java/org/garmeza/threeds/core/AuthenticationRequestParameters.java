/*
 * Holds the values for an authentication request, checked once in the constructor and then only
 * read through getters, since no setter exists. Five of the six values must be non-empty, and a
 * failed check throws InvalidInputException before any field is set. deviceData is stored as
 * passed, even when null or empty.
 */
package org.garmeza.threeds.core;

import android.text.TextUtils;

import org.garmeza.threeds.core.exceptions.InvalidInputException;

/**
 * Class that holds all data required to be passed as part of the AReq message to the DS.
 */
public class AuthenticationRequestParameters {

    /**
     * deviceData is the only field the constructor does not check, so getDeviceData may return
     * null or an empty string.
     */
    private String deviceData;
        private String sdkTransactionID;
        private String sdkAppID;
        private String sdkReferenceNumber;
        private String sdkEphemeralPublicKey;
        private String messageVersion;


        /**
         * Constructor taking all authentication request values.
         */
        public AuthenticationRequestParameters(String sdkTransactionID, String deviceData, String sdkEphemeralPublicKey, String sdkAppID, String sdkReferenceNumber, String messageVersion) {
                // TextUtils.isEmpty rejects both null and "". The checks run in a fixed order and
                // stop at the first failure. For example, if sdkTransactionID and sdkAppID are
                // both empty, only the sdkTransactionID message is reported.
                if (TextUtils.isEmpty(sdkTransactionID)) {
                        throw new InvalidInputException("'sdkTransactionID' can not be null or empty!", null);
                }

                if (TextUtils.isEmpty(sdkEphemeralPublicKey)) {
                        throw new InvalidInputException("'sdkEphemeralPublicKey' can not be null or empty!", null);
                }

                if (TextUtils.isEmpty(sdkAppID)) {
                        throw new InvalidInputException("'sdkAppID' can not be null or empty!", null);
                }

                if (TextUtils.isEmpty(sdkReferenceNumber)) {
                        throw new InvalidInputException("'sdkReferenceNumber' can not be null or empty!", null);
                }

                if (TextUtils.isEmpty(messageVersion)) {
                        throw new InvalidInputException("'messageVersion' can not be null or empty!", null);
                }

                // The fields are assigned only after every check has passed, so a throwing call
                // never leaves a partly filled instance.
                this.sdkTransactionID = sdkTransactionID;
                this.deviceData = deviceData;
                this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
                this.sdkAppID = sdkAppID;
                this.sdkReferenceNumber = sdkReferenceNumber;
                this.messageVersion = messageVersion;
        }

        /**
         * Returns the deviceData parameter as a String.
         */
        public String getDeviceData() {
                return deviceData;
        }

    public String getSDKTransactionID() {
                return sdkTransactionID;
        }

        public String getSDKAppID() {
                return sdkAppID;
        }

        public String getSDKReferenceNumber() {
                return sdkReferenceNumber;
        }

        public String getSDKEphemeralPublicKey() {
                return sdkEphemeralPublicKey;
        }

        public String getMessageVersion() {
                return messageVersion;
        }

}
