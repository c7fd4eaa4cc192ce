package example;

import static org.robolectric.Shadows.shadowOf;

import acsstub.AcsStandIn;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.privador.android.sdk.ChallengeFlowActivity;
import com.privador.android.sdk.NdsThreeDSSDK;
import com.privador.android.sdk.PrivaDorServiceInitializationCallback;
import com.privador.android.sdk.R;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.garmeza.threeds.core.AuthenticationRequestParameters;
import org.garmeza.threeds.core.ChallengeParameters;
import org.garmeza.threeds.core.ChallengeStatusReceiver;
import org.garmeza.threeds.core.CompletionEvent;
import org.garmeza.threeds.core.ConfigParameters;
import org.garmeza.threeds.core.DirectoryServer;
import org.garmeza.threeds.core.ProtocolErrorEvent;
import org.garmeza.threeds.core.RuntimeErrorEvent;
import org.garmeza.threeds.core.ThreeDS2Service;
import org.garmeza.threeds.core.Transaction;
import org.garmeza.threeds.core.Warning;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A merchant's checkout, from initialization to a completed text challenge, against the stand-in ACS
 * (stubs/acsstub), with Robolectric as the Android host. Run: mvn -B test -Dtest=CheckoutExample -Dcode=123456
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {

  @Test
  public void checkout() throws Exception {
    AcsStandIn acs = AcsStandIn.start("01", "123456", false);
    // A bare Activity serves as the SDK's context and as the activity that doChallenge starts the
    // challenge screen from.
    Activity app = Robolectric.buildActivity(Activity.class).setup().get();

    ConfigParameters config = new ConfigParameters();
    // The server is registered under acs.getDsId(), and createTransaction at 62 looks up the same
    // id, so the lookup finds it.
    config.addDirectoryServer(new DirectoryServer(acs.getDsId(), acs.getDsKeyId(), acs.getDsPublicJwk(), acs.getDsCaCertificatePem()));
    NdsThreeDSSDK sdk = new NdsThreeDSSDK(app, config, "en-US", null);
    // init stays null until one of the two callbacks sets it, and waitFor stops as soon as it is
    // non-null.
    AtomicReference<String> init = new AtomicReference<>();
    sdk.initialize(new PrivaDorServiceInitializationCallback() {
      @Override public void onSuccess() { init.set("success"); }
      @Override public void onError(Exception ex) { init.set("error: " + ex); }
    });
    // waitFor gives up after 300 rounds of about 50 ms, roughly 15 seconds, and does not throw, so
    // the print below can show null.
    waitFor(init);
    System.out.println("Initialization: " + init.get());

    ThreeDS2Service service = sdk.getThreeDSService();
    System.out.println("SDK version: " + service.getSDKVersion());
    for (Warning w : service.getWarnings()) {
      System.out.println("Warning " + w.getID() + " (" + w.getSeverity() + "): " + w.getMessage());
    }

    // The transaction is created for the same directory server id with message version 2.1.0.
    Transaction transaction = service.createTransaction(acs.getDsId(), "2.1.0");
    AuthenticationRequestParameters p = transaction.getAuthenticationRequestParameters();
    System.out.println("Device data decrypted by the directory server: " + acs.decryptDeviceData(p.getDeviceData()));
    // The ARes comes back as a map from field name to value, and four of its entries are read
    // below.
    Map<String, String> ares = acs.authenticate(p.getSDKTransactionID(), p.getDeviceData(), p.getSDKEphemeralPublicKey(),
        p.getSDKAppID(), p.getSDKReferenceNumber(), p.getMessageVersion());

    ChallengeParameters challenge = new ChallengeParameters();
    // A key missing from the map makes Map.get return null, and that null is stored as it is.
    challenge.set3DSServerTransactionID(ares.get("threeDSServerTransID"));
    challenge.setAcsTransactionID(ares.get("acsTransID"));
    challenge.setAcsRefNumber(ares.get("acsReferenceNumber"));
    challenge.setAcsSignedContent(ares.get("acsSignedContent"));
    AtomicReference<String> event = new AtomicReference<>();
    // Each receiver method writes a different non-null text into event, which is what ends the
    // waitFor at 92.
    transaction.doChallenge(app, challenge, new ChallengeStatusReceiver() {
      @Override public void completed(CompletionEvent e) { event.set("completed, transaction status " + e.getTransactionStatus()); }
      @Override public void cancelled() { event.set("cancelled"); }
      @Override public void timedout() { event.set("timed out"); }
      @Override public void protocolError(ProtocolErrorEvent e) { event.set("protocol error " + e.getErrorMessage().getErrorCode()); }
      @Override public void runtimeError(RuntimeErrorEvent e) { event.set("runtime error " + e.getErrorCode()); }
    }, 5);

    // Android opens the challenge screen; the cardholder types the code and presses submit.
    Intent started = shadowOf(app).getNextStartedActivity();
    // Robolectric records the started Intent instead of launching it, so the challenge activity is
    // built here from that Intent.
    ChallengeFlowActivity screen = Robolectric.buildActivity(ChallengeFlowActivity.class, started).setup().get();
    AtomicReference<EditText> codeField = new AtomicReference<>();
    // The code field can appear after the screen's content loads, so this polls up to 300 times
    // and idles the looper before each try.
    for (int i = 0; i < 300 && codeField.get() == null; i++) {
      idle();
      codeField.set((EditText) screen.findViewById(R.id.editText));
    }
    codeField.get().setText(System.getProperty("code", "123456"));
    screen.findViewById(R.id.submit_btn).performClick();
    waitFor(event);
    System.out.println("ChallengeStatusReceiver: " + event.get());
    transaction.close();
    acs.stop();
  }

  /**
   * Returns as soon as the value is non-null, otherwise after 300 rounds, without reporting that
   * it timed out.
   */
  private static void waitFor(AtomicReference<String> value) throws InterruptedException {
    for (int i = 0; i < 300 && value.get() == null; i++) {
      idle();
    }
  }

  /**
   * Runs the tasks queued on the paused main looper, then sleeps 50 ms so that background threads
   * get time to post their results.
   */
  private static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(50);
  }
}
