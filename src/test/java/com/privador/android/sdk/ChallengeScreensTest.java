package com.privador.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChallengeScreensTest {
  /**
   * Set by open or by the test itself, and stopped after every test.
   */
  private Harness h;

  @After public void stop() { h.acs.stop(); }

  private ChallengeFlowActivity open(String uiType, String answer) {
    h = new Harness(uiType, answer, false);
    return h.challenge(null).get();
  }

  private String lastRequest() {
    List<String> requests = h.acs.receivedChallengeRequests();
    return requests.get(requests.size() - 1);
  }

  /** Submits with nothing chosen (dialog, nothing sent), then checks the options with these keys and submits. */
  private void choose(ChallengeFlowActivity a, ViewGroup options, String... keys) {
    a.findViewById(R.id.submit_btn).performClick();
    assertEquals(a.getString(R.string.threeds_no_choice_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // That one CReq is the one sent before the screen opened.
    assertEquals(1, h.acs.receivedChallengeRequests().size());
    // Options are found by their tag, which holds the option's key.
    for (String key : keys) ((CompoundButton) options.findViewWithTag(key)).setChecked(true);
    a.findViewById(R.id.submit_btn).performClick();
    h.awaitEvent();
    assertEquals("[completed Y]", h.events.toString());
  }

  @Test
  public void singleSelectSendsChosenKey() {
    ChallengeFlowActivity a = open("02", "2");
    ViewGroup group = a.findViewById(R.id.radio_group);
    assertEquals(2, group.getChildCount());
    assertTrue(group.getChildAt(0) instanceof RadioButton);
    assertEquals("Email j***@example.com", ((RadioButton) group.findViewWithTag("2")).getText().toString());
    choose(a, group, "2");
    assertTrue(lastRequest().contains("\"challengeDataEntry\":\"2\""));
  }

  @Test
  public void multiSelectSendsChosenKeysCommaJoined() {
    // The answer 1,3 is the checked keys joined by commas with no spaces, here from checking 1 and
    // then 3.
    ChallengeFlowActivity a = open("03", "1,3");
    ViewGroup boxes = a.findViewById(R.id.selection_container);
    assertEquals("Blue", ((CompoundButton) boxes.findViewWithTag("3")).getText().toString());
    choose(a, boxes, "1", "3");
    assertTrue(lastRequest().contains("\"challengeDataEntry\":\"1,3\""));
  }

  @Test
  public void oobContinueSendsOobContinue() {
    ChallengeFlowActivity a = open("04", "true");
    a.findViewById(R.id.continue_btn).performClick();
    h.awaitEvent();
    assertEquals("[completed Y]", h.events.toString());
    // oobContinue is sent as a JSON boolean, not as a string.
    assertTrue(lastRequest().contains("\"oobContinue\":true"));
  }

  @Test
  public void htmlFormPostSendsHtmlDataEntryAndStopLoadsRefresh() {
    h = new Harness("05", "123456", false);
    ActivityController<ChallengeFlowActivity> c = h.challenge(null);
    WebView web = ((ChallengeFragment) c.get().challengeView).webView;
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Enter the one-time code we sent you"));
    // Pausing and stopping the screen replaces the page with the refresh message.
    c.pause().stop();
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Your session was refreshed"));
    c.start().resume();
    final Uri form = Uri.parse("https://emv3ds/challenge?code=123456");
    // The proxy answers every interface method with the form Uri.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> form);
    // True means the SDK takes over this navigation instead of the WebView loading the URL.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
    h.awaitEvent();
    assertEquals("[completed Y]", h.events.toString());
    // The form URL's query string is sent unchanged.
    assertTrue(lastRequest().contains("\"challengeHTMLDataEntry\":\"code=123456\""));
  }
}
