package com.privador.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acsstub.AcsStandIn;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.garmeza.threeds.core.AuthenticationRequestParameters;
import org.garmeza.threeds.core.ChallengeParameters;
import org.garmeza.threeds.core.ChallengeStatusReceiver;
import org.garmeza.threeds.core.CompletionEvent;
import org.garmeza.threeds.core.ConfigParameters;
import org.garmeza.threeds.core.DirectoryServer;
import org.garmeza.threeds.core.ProtocolErrorEvent;
import org.garmeza.threeds.core.RuntimeErrorEvent;
import org.garmeza.threeds.core.Transaction;
import org.garmeza.threeds.core.ui.UiCustomization;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: plays the merchant app against the stand-in ACS, with Robolectric as the host. */
class Harness {
  final AcsStandIn acs;
  /**
   * A bare activity, created and resumed, that serves as the context and as the activity
   * doChallenge starts the screen from.
   */
  final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * One entry per callback, in arrival order; tests compare its toString, such as "[completed Y]".
   */
  final List<String> events = new ArrayList<>();
  /**
   * Replaced by each initialize call, so every begin or challenge works on a new SDK.
   */
  NdsThreeDSSDK sdk;
  Transaction transaction;
  ChallengeParameters challengeParameters;

  Harness(String uiType, String answer, boolean rsa) {
    acs = AcsStandIn.start(uiType, answer, rsa);
  }

  /**
   * Overridable so a test can add parameters to every config this harness builds.
   */
  ConfigParameters config() {
    ConfigParameters config = new ConfigParameters();
    config.addDirectoryServer(new DirectoryServer(acs.getDsId(), acs.getDsKeyId(), acs.getDsPublicJwk(), acs.getDsCaCertificatePem()));
    return config;
  }

  /** Initializes the SDK and waits for its callback; returns the callback's word. */
  String initialize(ConfigParameters config, UiCustomization ui) {
    sdk = new NdsThreeDSSDK(host, config, null, ui);
    final List<String> result = new ArrayList<>();
    sdk.initialize(new PrivaDorServiceInitializationCallback() {
      @Override public void onSuccess() { result.add("success"); }
      @Override public void onError(Exception ex) { result.add("error " + ex.getClass().getSimpleName()); }
    });
    // Blocks until one of the two callbacks has added its word.
    await(() -> !result.isEmpty());
    return result.get(0);
  }

  AuthenticationRequestParameters begin(UiCustomization ui) {
    // begin cannot go on without a working SDK, so a failed initialize fails the test here.
    assertTrue(initialize(config(), ui).equals("success"));
    transaction = sdk.getThreeDSService().createTransaction(acs.getDsId(), "2.1.0");
    AuthenticationRequestParameters p = transaction.getAuthenticationRequestParameters();
    Map<String, String> r = authenticate(p);
    // A fresh ChallengeParameters each time, so nothing carries over from an earlier transaction.
    challengeParameters = new ChallengeParameters();
    challengeParameters.set3DSServerTransactionID(r.get("threeDSServerTransID"));
    challengeParameters.setAcsTransactionID(r.get("acsTransID"));
    challengeParameters.setAcsRefNumber(r.get("acsReferenceNumber"));
    challengeParameters.setAcsSignedContent(r.get("acsSignedContent"));
    return p;
  }

  /** The stand-in DS and ACS's answer to an AReq that carries these parameters. */
  Map<String, String> authenticate(AuthenticationRequestParameters p) {
    return acs.authenticate(p.getSDKTransactionID(), p.getDeviceData(), p.getSDKEphemeralPublicKey(),
        p.getSDKAppID(), p.getSDKReferenceNumber(), p.getMessageVersion());
  }

  ChallengeStatusReceiver receiver() {
    // Each call returns a new receiver, but all of them append to the same list.
    return new ChallengeStatusReceiver() {
      @Override public void completed(CompletionEvent e) { events.add("completed " + e.getTransactionStatus()); }
      @Override public void cancelled() { events.add("cancelled"); }
      @Override public void timedout() { events.add("timedout"); }
      @Override public void protocolError(ProtocolErrorEvent e) { events.add("protocolError " + e.getErrorMessage().getErrorCode()); }
      @Override public void runtimeError(RuntimeErrorEvent e) { events.add("runtimeError " + e.getErrorCode()); }
    };
  }

  /** Starts the challenge and opens the screen that doChallenge asked for, after the first CRes. */
  ActivityController<ChallengeFlowActivity> challenge(UiCustomization ui) {
    begin(ui);
    transaction.doChallenge(host, challengeParameters, receiver(), 5);
    // Robolectric only records the activity the host starts, so the screen is built here from that
    // intent.
    Intent started = shadowOf(host).getNextStartedActivity();
    ActivityController<ChallengeFlowActivity> c = Robolectric.buildActivity(ChallengeFlowActivity.class, started).setup();
    awaitScreen(c.get());
    return c;
  }

  void awaitScreen(ChallengeFlowActivity a) {
    // The screen counts as ready once it is finishing or its challenge view is resumed.
    await(() -> a.isFinishing() || (a.challengeView != null && a.challengeView.isResumed()));
  }

  /**
   * Polls up to 300 times with 50 ms sleeps, about 15 seconds in all; a condition true on the
   * third check returns after two sleeps. Exceptions from the condition become AssertionErrors.
   */
  static void await(Callable<Boolean> done) {
    try {
      for (int i = 0; i < 300; i++) {
        // Runs tasks queued on the main looper, so posted callbacks can take effect before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        if (done.call()) return;
        Thread.sleep(50);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("timed out");
  }

  void awaitEvent() {
    await(() -> !events.isEmpty());
  }
}
