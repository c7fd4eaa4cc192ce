package com.privador.android.sdk;

import static org.junit.Assert.*;

import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.garmeza.threeds.core.ConfigParameters;
import org.garmeza.threeds.core.DirectoryServer;
import org.garmeza.threeds.core.ThreeDS2Service;
import org.garmeza.threeds.core.Warning;
import org.garmeza.threeds.core.exceptions.InvalidInputException;
import org.garmeza.threeds.core.exceptions.SDKNotInitializedException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  private final Harness h = new Harness("01", "1", false);

  @After public void stop() { h.acs.stop(); }

  /** Starts initialize; the list gets "success" (with whether it came on the main thread) or the error. */
  private static List<String> start(NdsThreeDSSDK sdk) {
    List<String> result = new ArrayList<>();
    sdk.initialize(new PrivaDorServiceInitializationCallback() {
      // The suffix records whether onSuccess ran on the main looper's thread.
      @Override public void onSuccess() { result.add("success " + (Looper.myLooper() == Looper.getMainLooper())); }
      @Override public void onError(Exception ex) { result.add("error " + ex.getClass().getSimpleName()); }
    });
    return result;
  }

  private static String init(NdsThreeDSSDK sdk) {
    List<String> result = start(sdk);
    Harness.await(() -> !result.isEmpty());
    return result.toString();
  }

  @Test
  public void configParametersRules() {
    ConfigParameters c = new ConfigParameters();
    c.addParam(null, "Key", "v1");
    c.addParam("Grp", "KEY", "v2");
    // A null group is stored under "default", and keys match regardless of case.
    assertEquals("v1", c.getParamValue("default", "kEy"));
    assertEquals("v2", c.getParamValue("grp", "key"));
    // Group names also match regardless of case, so adding the same group and key again is
    // refused.
    assertThrows(InvalidInputException.class, () -> c.addParam("GRP", "key", "v3"));
    assertThrows(InvalidInputException.class, () -> c.getParamValue("grp", null));
    assertEquals("v2", c.removeParam("grp", "Key"));
    assertEquals("v1", c.removeParam(null, "key"));
    // A second remove finds nothing and returns null.
    assertNull(c.removeParam(null, "key"));
    DirectoryServer a = new DirectoryServer("A", "1", null, null), b = new DirectoryServer("A", "2", null, null);
    c.addDirectoryServers(Arrays.asList(a, b));
    assertEquals(1, c.getDirectoryServers().size());
    // DS entries are keyed by ID, so the later of two with the same ID replaces the earlier.
    assertSame(b, c.getDirectoryServers().get("A"));
  }

  @Test
  public void initializeCallsBackOnMainThreadAndRejectsMalformedDs() {
    NdsThreeDSSDK sdk = new NdsThreeDSSDK(h.host, h.config(), null, null);
    List<String> result = start(sdk);
    // The callback has not run yet, so the service is not yet available.
    assertThrows(SDKNotInitializedException.class, sdk::getThreeDSService);
    Harness.await(() -> !result.isEmpty());
    assertEquals("[success true]", result.toString());
    assertTrue(sdk.isServiceInitialized());
    assertNotNull(sdk.getThreeDSService());
    String pem = h.acs.getDsCaCertificatePem(), jwk = h.acs.getDsPublicJwk();
    // A PEM-framed value that initialize is expected to reject as a CA certificate.
    String badPem = "-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydA==\n-----END CERTIFICATE-----\n";
    for (DirectoryServer ds : new DirectoryServer[] {new DirectoryServer("X", "k", jwk, badPem),
        new DirectoryServer("X", "k", "{\"kty\":\"EC\"}", pem)}) {
      // The well-formed DS stays in the config, so one bad entry is enough to fail the whole
      // initialize.
      ConfigParameters config = h.config();
      config.addDirectoryServer(ds);
      NdsThreeDSSDK bad = new NdsThreeDSSDK(h.host, config, null, null);
      assertEquals("[error InvalidInputException]", init(bad));
      assertFalse(bad.isServiceInitialized());
    }
  }

  @Test
  public void versionWarningsCleanupAndInitializeAgain() {
    h.sdk = new NdsThreeDSSDK(h.host, h.config(), null, null);
    init(h.sdk);
    ThreeDS2Service service = h.sdk.getThreeDSService();
    assertTrue(service.getSDKVersion().matches("\\d+\\.\\d+\\.\\d+"));
    List<String> ids = new ArrayList<>();
    for (Warning w : service.getWarnings()) ids.add(w.getID());
    assertEquals("[SW02]", ids.toString());
    service.cleanup(h.host);
    // After cleanup, the same service object refuses new transactions.
    assertThrows(SDKNotInitializedException.class, () -> service.createTransaction(h.acs.getDsId(), "2.1.0"));
    assertEquals("[success true]", init(h.sdk));
    // The same service object works again after the second initialize.
    assertNotNull(service.createTransaction(h.acs.getDsId(), "2.1.0"));
  }

  @Test
  public void unknownDirectoryServerIsInvalidInput() {
    assertEquals("success", h.initialize(h.config(), null));
    // An ID that no configured DS has.
    assertThrows(InvalidInputException.class, () -> h.sdk.getThreeDSService().createTransaction("F999999999", "2.1.0"));
  }
}
