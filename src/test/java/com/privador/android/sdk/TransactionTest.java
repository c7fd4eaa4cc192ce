package com.privador.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Environment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import java.util.UUID;
import org.garmeza.threeds.core.AuthenticationRequestParameters;
import org.garmeza.threeds.core.Transaction;
import org.garmeza.threeds.core.exceptions.InvalidInputException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

  /**
   * Decrypts the device data JWE the way the DS side would and parses it as a JSON object.
   */
  private static JsonObject deviceData(Harness h, AuthenticationRequestParameters p) {
    return JsonParser.parseString(h.acs.decryptDeviceData(p.getDeviceData())).getAsJsonObject();
  }

  @Test
  public void authenticationRequestParametersForEcAndRsaDsKeys() throws Exception {
    // Runs the whole check once with EC and once with RSA DS keys. Each run has its own harness,
    // stopped in finally even when an assert fails.
    for (boolean rsa : new boolean[] {false, true}) {
      Harness h = new Harness("01", "1", rsa);
      try {
        // Registers the root directory with 100 blocks, so attribute A136 is expected to be 100 ×
        // BLOCK_SIZE bytes.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 10, 10);
        AuthenticationRequestParameters p = h.begin(null);
        // The transaction ID must be a UUID in canonical form: parsing it and printing it back
        // gives the same text.
        assertEquals(p.getSDKTransactionID(), UUID.fromString(p.getSDKTransactionID()).toString());
        JsonObject d = deviceData(h, p), dd = d.getAsJsonObject("DD"), dpna = d.getAsJsonObject("DPNA");
        assertEquals("1.1", d.get("DV").getAsString());
        assertEquals("[\"SW02\"]", d.get("SW").toString());
        // Every attribute is either collected (DD) or listed as not available (DPNA); the two maps
        // together hold 148.
        assertEquals(148, dd.size() + dpna.size());
        // C001 has to appear in one of the two maps.
        assertTrue(dd.has("C001") || dpna.has("C001"));
        assertEquals(String.valueOf(100L * ShadowStatFs.BLOCK_SIZE), dd.get("A136").getAsString());
        // An attribute the device can't give takes its default value, never the text "null".
        assertFalse(dd.toString(), dd.toString().contains("\"null\""));
        assertEquals("RE03", dpna.get("A001").getAsString());
        assertEquals("RE02", dpna.get("A079").getAsString());
        ECKey epk = ECKey.parse(p.getSDKEphemeralPublicKey());
        assertEquals(Curve.P_256, epk.getCurve());
        // The ephemeral key is sent as a public JWK on P-256; no "d" member means the private part
        // is not included.
        assertFalse(epk.toJSONObject().containsKey("d"));
        assertEquals(PrivaDor2ServiceImpl.SDK_REFERENCE_NUMBER, p.getSDKReferenceNumber());
        assertEquals("2.1.0", p.getMessageVersion());
        // Content signed with ES256 or PS256 under the DS CA starts the challenge screen.
        h.transaction.doChallenge(h.host, h.challengeParameters, h.receiver(), 5);
        // A started activity means doChallenge accepted the acsSignedContent and launched the
        // challenge screen.
        assertNotNull(shadowOf(h.host).getNextStartedActivity());
        if (!rsa) continue;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("success", h.initialize(h.config(), null));
        AuthenticationRequestParameters p2 = h.sdk.getThreeDSService().createTransaction(h.acs.getDsId(), "2.1.0")
            .getAuthenticationRequestParameters();
        // A second transaction keeps the same SDK app ID but gets a new transaction ID.
        assertEquals(p.getSDKAppID(), p2.getSDKAppID());
        assertNotEquals(p.getSDKTransactionID(), p2.getSDKTransactionID());
        assertFalse(deviceData(h, p2).getAsJsonObject("DPNA").has("A001"));
      } finally {
        h.acs.stop();
      }
    }
  }

  @Test
  public void eachEmptyArgumentIsNamed() {
    // Parameter names in constructor order. Position 1, the device data, has no expected name and
    // is skipped.
    String[] names = {"sdkTransactionID", null, "sdkEphemeralPublicKey", "sdkAppID", "sdkReferenceNumber", "messageVersion"};
    for (int i = 0; i < names.length; i++) {
      if (names[i] == null) continue;
      String[] a = {"t", "d", "k", "a", "r", "v"};
      // A new array each round, so exactly one argument is empty at a time.
      a[i] = "";
      InvalidInputException e = assertThrows(InvalidInputException.class,
          () -> new AuthenticationRequestParameters(a[0], a[1], a[2], a[3], a[4], a[5]));
      // The message must quote the blank parameter in single quotes, for example 'sdkAppID'.
      assertTrue(e.getMessage(), e.getMessage().contains("'" + names[i] + "'"));
    }
  }

  @Test
  public void progressViewAndClose() {
    Harness h = new Harness("01", "1", false);
    try {
      h.begin(null);
      Transaction t = h.transaction;
      // The dialog must be indeterminate and not cancelable, and show the SDK's progress message.
      ProgressDialog dialog = t.getProgressView(h.host);
      assertTrue(dialog.isIndeterminate());
      assertFalse(shadowOf(dialog).isCancelable());
      dialog.show();
      assertEquals(h.host.getString(R.string.threeds_progress_dialog_msg), shadowOf(dialog).getMessage().toString());
      t.close();
      // After close the transaction no longer gives its parameters and throws instead.
      assertThrows(RuntimeException.class, t::getAuthenticationRequestParameters);
    } finally {
      h.acs.stop();
    }
  }
}
