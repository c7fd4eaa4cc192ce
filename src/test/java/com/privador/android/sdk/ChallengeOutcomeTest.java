package com.privador.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import acsstub.AcsStandIn;
import acsstub.AcsStandIn.Fault;
import android.content.pm.ApplicationInfo;
import android.view.WindowManager;
import android.widget.EditText;
import com.nimbusds.jose.util.Base64URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.garmeza.threeds.core.AuthenticationRequestParameters;
import org.garmeza.threeds.core.ConfigParameters;
import org.garmeza.threeds.core.DirectoryServer;
import org.garmeza.threeds.core.Transaction;
import org.garmeza.threeds.core.exceptions.InvalidInputException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** How a challenge ends other than by the right answer, and the screen's protection. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeOutcomeTest {
  private final Harness h = new Harness("01", "123456", false);

  @After public void stop() { h.acs.stop(); }

  @Test
  public void doChallengeRejectsShortTimeoutAndSignedContentForAnotherKey() {
    h.begin(null);
    // A timeout of 4 is refused at once with InvalidInputException, while every other call here
    // passes 5.
    assertThrows(InvalidInputException.class, () -> h.transaction.doChallenge(h.host, h.challengeParameters, h.receiver(), 4));
    // Split into header, payload and signature before the content is replaced, so the pieces can
    // be rejoined later with only the payload changed.
    String[] jws = h.challengeParameters.getAcsSignedContent().split("\\.");
    // Signed content issued for another transaction does not belong to this one; this is the first
    // of three cases, each expected to end in runtimeError 302.
    AuthenticationRequestParameters other = h.sdk.getThreeDSService().createTransaction(h.acs.getDsId(), "2.1.0")
        .getAuthenticationRequestParameters();
    h.challengeParameters.setAcsSignedContent(h.authenticate(other).get("acsSignedContent"));
    h.transaction.doChallenge(h.host, h.challengeParameters, h.receiver(), 5);
    // A payload changed after signing is refused.
    String payload = new String(Base64URL.from(jws[1]).decode(), StandardCharsets.UTF_8).replace("https://", "https://x");
    // Header and signature are kept as they were, so only the signature check can catch the
    // change.
    h.challengeParameters.setAcsSignedContent(jws[0] + "." + Base64URL.encode(payload) + "." + jws[2]);
    h.transaction.doChallenge(h.host, h.challengeParameters, h.receiver(), 5);
    // So is content whose certificates lead to another CA than the configured DS CA.
    AcsStandIn otherDs = AcsStandIn.start("01", "1", false);
    ConfigParameters config = new ConfigParameters();
    config.addDirectoryServer(new DirectoryServer(h.acs.getDsId(), h.acs.getDsKeyId(), h.acs.getDsPublicJwk(), otherDs.getDsCaCertificatePem()));
    otherDs.stop();
    // Replaces h.sdk with an SDK initialized from this config.
    assertEquals("success", h.initialize(config, null));
    Transaction t = h.sdk.getThreeDSService().createTransaction(h.acs.getDsId(), "2.1.0");
    h.challengeParameters.setAcsSignedContent(h.authenticate(t.getAuthenticationRequestParameters()).get("acsSignedContent"));
    t.doChallenge(h.host, h.challengeParameters, h.receiver(), 5);
    // One runtimeError 302 per case, in order, and none of the three cases opened the challenge
    // screen.
    assertEquals("[runtimeError 302, runtimeError 302, runtimeError 302]", h.events.toString());
    assertNull(shadowOf(h.host).getNextStartedActivity());
  }

  @Test
  public void cancelButtonSendsChallengeCancelAndCallsCancelled() {
    ChallengeFlowActivity a = h.challenge(null).get();
    a.cancelButton.performClick();
    h.awaitEvent();
    assertEquals("[cancelled]", h.events.toString());
    // The cancel reaches the ACS as a final CReq carrying challengeCancel 01.
    assertTrue(lastChallengeRequest().contains("\"challengeCancel\":\"01\""));
    assertTrue(a.isFinishing());
  }

  @Test
  public void faultyCResCallsProtocolErrorAndTellsTheAcsUnlessItWasAnAcsError() {
    // The ACS's own error message comes first: had it been answered, the later codes would not line up.
    Fault[] faults = {Fault.ERROR_MESSAGE, Fault.MISSING_ELEMENT, Fault.WRONG_COUNTER, Fault.UNENCRYPTED};
    // Codes line up with faults by index; for example, index 1, MISSING_ELEMENT, must give
    // protocolError 201.
    String[] codes = {"403", "201", "302", "302"};
    // The error messages the ACS should have received so far, in order.
    List<String> posted = new ArrayList<>();
    for (int i = 0; i < faults.length; i++) {
      // Cleared each round so the assertion sees only this round's callback.
      h.events.clear();
      h.acs.failNextCRes(faults[i]);
      h.challenge(null);
      h.awaitEvent();
      assertEquals(faults[i].name(), "[protocolError " + codes[i] + "]", h.events.toString());
      // An ACS error message is not answered, so only the other three rounds add an expected
      // errorCode.
      if (faults[i] != Fault.ERROR_MESSAGE) posted.add("\"errorCode\":\"" + codes[i] + "\"");
      // In the first round posted is empty, so this passes at once; later rounds wait for the new
      // error message to arrive.
      Harness.await(() -> h.acs.receivedErrorMessages().size() >= posted.size());
    }
    // Exactly three error messages, each matched to its expected code in order.
    assertEquals(posted.size(), h.acs.receivedErrorMessages().size());
    for (int i = 0; i < posted.size(); i++) {
      assertTrue(h.acs.receivedErrorMessages().get(i).contains(posted.get(i)));
    }
  }

  @Test
  public void unreachableAcsCallsRuntimeError() {
    h.begin(null);
    // Stopped after the AReq step, so authentication was answered but the challenge cannot be.
    h.acs.stop();
    h.transaction.doChallenge(h.host, h.challengeParameters, h.receiver(), 5);
    // Built from the intent doChallenge started, without Harness.challenge's wait for the screen
    // to resume.
    Robolectric.buildActivity(ChallengeFlowActivity.class, shadowOf(h.host).getNextStartedActivity()).setup();
    h.awaitEvent();
    assertEquals("[runtimeError 405]", h.events.toString());
  }

  @Test
  public void lateAnswerCallsTimedoutAndPosts402() {
    ActivityController<ChallengeFlowActivity> c = h.challenge(null);
    ((TransactionContext) c.getIntent().getSerializableExtra("transactionContext")).setExpiryTime(System.currentTimeMillis() - 1);
    ((EditText) c.get().findViewById(R.id.editText)).setText("123456");
    c.get().findViewById(R.id.submit_btn).performClick();
    h.awaitEvent();
    assertEquals("[timedout]", h.events.toString());
    Harness.await(() -> !h.acs.receivedErrorMessages().isEmpty());
    assertTrue(h.acs.receivedErrorMessages().get(0).contains("\"errorCode\":\"402\""));
    // Only the CReq sent before the screen opened arrived; the late answer was never sent.
    assertEquals(1, h.acs.receivedChallengeRequests().size());
  }

  @Test
  public void screenOpenedWithoutLiveSessionShowsLostStateDialog() {
    ActivityController<ChallengeFlowActivity> c = h.challenge(null);
    c.get().onBackPressed(); // Back cancels like the button and ends the session
    h.awaitEvent();
    assertEquals("[cancelled]", h.events.toString());
    assertTrue(lastChallengeRequest().contains("\"challengeCancel\":\"01\""));
    // Count after the cancel, compared below to show that the reopened screen sends no CReq.
    int requests = h.acs.receivedChallengeRequests().size();
    // Reopens the screen with the same intent after its session has ended.
    ChallengeFlowActivity again = Robolectric.buildActivity(ChallengeFlowActivity.class, c.getIntent()).setup().get();
    Harness.await(() -> !h.acs.receivedErrorMessages().isEmpty());
    String id = h.transaction.getAuthenticationRequestParameters().getSDKTransactionID();
    assertTrue(shadowOf(again.alertDialog).getMessage().toString().contains(id));
    assertTrue(h.acs.receivedErrorMessages().get(0).contains("\"errorCode\":\"403\""));
    assertEquals(requests, h.acs.receivedChallengeRequests().size());
    // No second callback fires for the reopened screen.
    assertEquals("[cancelled]", h.events.toString());
  }

  @Test
  public void screenIsSecureUnlessADebuggableAppsConfigTurnsItOff() {
    // Overrides config so every SDK this harness initializes gets screen_protection_key set to
    // false.
    Harness p = new Harness("01", "123456", false) {
      @Override ConfigParameters config() {
        ConfigParameters config = super.config();
        config.addParam("com.privador.demo.demo_group", "screen_protection_key", "false");
        return config;
      }
    };
    try {
      assertTrue(secure(p.challenge(null).get())); // a release app ignores the parameter
      // Marks the host app debuggable; the next challenge runs begin again, so the SDK is
      // reinitialized with the same config.
      p.host.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
      assertFalse(secure(p.challenge(null).get()));
    } finally {
      p.acs.stop();
    }
  }

  private String lastChallengeRequest() {
    List<String> requests = h.acs.receivedChallengeRequests();
    return requests.get(requests.size() - 1);
  }

  private static boolean secure(ChallengeFlowActivity a) {
    // True when the FLAG_SECURE bit is set in the window's layout flags.
    return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }
}
