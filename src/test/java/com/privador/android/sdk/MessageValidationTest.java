/*
 * Tests BaseMessage.parseResponse and validate directly, without a screen. CRes and error messages
 * are built as JSON against a hand-filled TransactionContext. CRes bodies are encrypted as an ACS
 * would, with a key from ECDH and Concat KDF. Each result is compared as an error code plus the
 * offending keys. Most cases change one element of a valid message, so the result points at that
 * element alone.
 */
package com.privador.android.sdk;

import static org.junit.Assert.*;

import android.content.Context;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.ECKey;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import org.garmeza.threeds.core.ChallengeParameters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing and validation rules a received CRes or ACS error message goes through. */
@RunWith(RobolectricTestRunner.class)
public class MessageValidationTest {
  private static final String JOSE = "application/jose; charset=UTF-8";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled in setUp with the IDs and keys a real transaction carries, so that messages built below
   * match it.
   */
  private final TransactionContext transaction = new TransactionContext();
  private final ChallengeParameters ids = new ChallengeParameters();
  /**
   * The 16-byte AES key that A128GCM needs, shared by the encrypting test and the SDK's
   * decryption.
   */
  private byte[] cresKey;

  @Before
  public void setUp() throws Exception {
    CryptoHelper crypto = new CryptoHelper();
    EphemeralKeyPair sdk = crypto.generateEphemeralKeys();
    EphemeralKeyPair acs = crypto.generateEphemeralKeys();
    ids.set3DSServerTransactionID(UUID.randomUUID().toString());
    ids.setAcsTransactionID(UUID.randomUUID().toString());
    transaction.setChallengeParameters(ids);
    transaction.setSdkTransactionId(UUID.randomUUID().toString());
    transaction.setEphemeralKeyPair(sdk);
    transaction.setAcsEphemPubKey(new String(acs.getPublicKeyJson()));
    // The ACS side of the contract: derive(acsPriv, sdkPub, sdkReferenceNumber); the CRes takes the last 16 bytes.
    byte[] otherInfo = ConcatKDF.composeOtherInfo(ConcatKDF.encodeDataWithLength(new byte[0]), ConcatKDF.encodeDataWithLength(new byte[0]),
        ConcatKDF.encodeDataWithLength(PrivaDor2ServiceImpl.SDK_REFERENCE_NUMBER.getBytes(StandardCharsets.UTF_8)),
        ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData());
    // ECDH is symmetric, so the ACS private key with the SDK public key gives the same secret as
    // the SDK private key with the ACS public key.
    byte[] key = new ConcatKDF("SHA-256").deriveKey(ECDH.deriveSharedSecret(ECKey.parse(new String(sdk.getPublicKeyJson())).toECPublicKey(),
        ECKey.parse(new String(acs.getPrivateKey())).toECPrivateKey(), null), 256, otherInfo).getEncoded();
    // Bytes 16 to 31 of the 32-byte result.
    cresKey = Arrays.copyOfRange(key, 16, 32);
  }

  /**
   * Sets the five header fields every message here carries, then adds pairs as name, value, name,
   * value; a repeated name replaces the earlier value.
   */
  private JsonObject message(String type, String... pairs) {
    JsonObject o = new JsonObject();
    o.addProperty("messageType", type);
    o.addProperty("messageVersion", "2.1.0");
    o.addProperty("threeDSServerTransID", ids.get3DSServerTransactionID());
    o.addProperty("acsTransID", ids.getAcsTransactionID());
    o.addProperty("sdkTransID", transaction.getSdkTransactionId());
    for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
    return o;
  }

  private JsonObject textCres() {
    // The valid baseline: counter 000, not final, UI type 01 with its four text elements.
    return message("CRes", "acsCounterAtoS", "000", "challengeCompletionInd", "N", "acsUiType", "01",
        "challengeInfoHeader", "Verify", "challengeInfoText", "Enter the code", "challengeInfoLabel", "Code",
        "submitAuthenticationLabel", "Submit");
  }

  /** textCres with one element replaced (a JSON value) or removed (null). */
  private String textCresWith(String name, String json) {
    JsonObject o = textCres();
    // Remove-then-add moves a replaced element to the end; a JSON "null" stays present as
    // JsonNull, unlike a removed element.
    o.remove(name);
    if (json != null) o.add(name, JsonParser.parseString(json));
    return o.toString();
  }

  private String jwe(String json) throws Exception {
    JWEObject o = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128GCM), new Payload(json));
    o.encrypt(new DirectEncrypter(cresKey));
    return o.serialize();
  }

  /** Parses as the challenge screen does and returns "ok" or "code [keys]". */
  private String validate(String body, String contentType) throws Exception {
    ValidationResult r = BaseMessage.parseResponse(body, contentType, transaction).validate(context, transaction);
    // For example, "201 [challengeInfoLabel]" when the label is missing.
    return r.isSuccess() ? "ok" : r.getError().getCode() + " " + r.getKeys();
  }

  private String validateCres(String json) throws Exception {
    return validate(jwe(json), JOSE);
  }

  @Test
  public void contentTypeDecidesHowTheBodyIsRead() throws Exception {
    BaseMessage cres = BaseMessage.parseResponse(jwe(textCres().toString()), JOSE, transaction);
    assertEquals(UIType.TEXT, ((ChallengeResponse) cres).getUiType());
    // The same CRes sent as plain JSON parses, but validation fails with 302 and the
    // cannot-decrypt message.
    assertEquals("302 [" + context.getString(R.string.msg_can_not_decrypt_cres) + "]", validate(textCres().toString(), "application/json"));
    for (String[] bad : new String[][] {{"eyJ.garbage.x.y.z", JOSE}, {textCres().toString(), "text/html"}, {"{", "application/json"},
        {"", "application/json"}, {"null", "application/json"}}) {
      try {
        BaseMessage.parseResponse(bad[0], bad[1], transaction);
        fail(bad[1]);
      } catch (DecryptionException | InvalidResponseException expected) {
        // An undecryptable JOSE body gives DecryptionException; every other bad body, including an
        // unsupported content type, gives InvalidResponseException.
        assertEquals(bad[1].equals(JOSE), expected instanceof DecryptionException);
      }
    }
    // An ACS error message comes as plain JSON and is accepted as such.
    JsonObject erro = message("Erro", "errorCode", "403", "errorComponent", "A", "errorDescription", "Transient",
        "errorDetail", "Try later");
    BaseMessage error = BaseMessage.parseResponse(erro.toString(), "application/json", transaction);
    assertEquals("403", ((ErrorResponse) error).getErrorCode());
    // A plain-JSON Erro for this transaction passes validation.
    assertEquals("ok", validate(erro.toString(), "application/json"));
    erro.addProperty("acsTransID", UUID.randomUUID().toString());
    // An error message naming another ACS transaction ID fails with 301.
    assertEquals("301 [" + context.getString(R.string.msg_invalid_transaction_id) + "]", validate(erro.toString(), "application/json"));
  }

  @Test
  public void wellFormedChallengeAndCompletionResponsesPass() throws Exception {
    String extension = "[{\"name\":\"n\",\"id\":\"E1\",\"criticalityIndicator\":false,\"data\":{\"a\":\"b\"}}]";
    assertEquals("ok", validateCres(textCresWith("messageExtension", extension)));
    for (String status : new String[] {"Y", "N"}) {
      // A final CRes with counter 001 passes with only transStatus added, with no UI elements.
      assertEquals("ok", validateCres(message("CRes", "acsCounterAtoS", "001", "challengeCompletionInd", "Y",
          "transStatus", status).toString()));
    }
  }

  @Test
  public void eachBrokenRuleGivesItsErrorAndElement() throws Exception {
    assertEquals("201 [challengeInfoLabel]", validateCres(textCresWith("challengeInfoLabel", null)));
    // A JSON null counts as missing.
    assertEquals("201 [challengeInfoLabel]", validateCres(textCresWith("challengeInfoLabel", "null")));
    assertEquals("201 [transStatus]", validateCres(message("CRes", "acsCounterAtoS", "001", "challengeCompletionInd", "Y").toString()));
    // A missing counter gives 302, not the 201 that other missing elements give.
    assertEquals("302 [acsCounterAtoS]", validateCres(textCresWith("acsCounterAtoS", null)));
    String upper = "\"" + transaction.getSdkTransactionId().toUpperCase() + "\"";
    // The SDK transaction ID compares case-sensitively, so the upper-cased copy is invalid.
    assertEquals("203 [sdkTransID]", validateCres(textCresWith("sdkTransID", upper)));
    assertEquals("203 [acsCounterAtoS]", validateCres(textCresWith("acsCounterAtoS", "\"0000\"")));
    assertEquals("203 [transStatus]", validateCres(textCresWith("transStatus", "\"U\"")));
    // A malformed "2.1" gives 203, while the well-formed but unsupported "2.2.0" gives 102 with
    // the supported version as its key.
    assertEquals("203 [messageVersion]", validateCres(textCresWith("messageVersion", "\"2.1\"")));
    assertEquals("102 [2.1.0]", validateCres(textCresWith("messageVersion", "\"2.2.0\"")));
    String otherId = "\"" + UUID.randomUUID() + "\"";
    assertEquals("301 [" + context.getString(R.string.msg_invalid_transaction_id) + "]",
        validateCres(textCresWith("threeDSServerTransID", otherId)));
    // textCres holds no nested object, so replace() changes only its closing brace, adding
    // challengeSelectInfo with one empty entry to a select CRes.
    assertEquals("203 [challengeSelectInfo]", validateCres(textCresWith("acsUiType", "\"02\"").replace("}", ",\"challengeSelectInfo\":[{}]}")));
    // Prepends a second acsUiType, so the element appears twice and fails with 204.
    assertEquals("204 [acsUiType]", validateCres("{\"acsUiType\":\"02\"," + textCres().toString().substring(1)));
    String critical = "[{\"name\":\"n\",\"id\":\"E9\",\"criticalityIndicator\":true,\"data\":{\"a\":\"b\"}}]";
    // A critical extension is reported with its name as the key.
    assertEquals("202 [n]", validateCres(textCresWith("messageExtension", critical)));
    // An unknown type and a known type sent to the wrong component both give 101, with different
    // messages.
    assertEquals("101 [" + context.getString(R.string.msg_invalid_message_type) + "]", validateCres(textCresWith("messageType", "\"CRex\"")));
    assertEquals("101 [" + context.getString(R.string.msg_invalid_message_for_receiving_component) + "]",
        validateCres(textCresWith("messageType", "\"CReq\"")));
  }
}
