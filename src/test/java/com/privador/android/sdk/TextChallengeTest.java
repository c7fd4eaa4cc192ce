/*
 * Robolectric tests of the text (one-time code) challenge screen. Each test starts a
 * ChallengeFlowActivity through the Harness and drives its views by clicks, typed text, editor
 * actions or broadcasts. It then checks the views, the events the harness recorded and the
 * decrypted CReq texts that h.acs received. Steps that end in a round trip to the server are
 * followed by h.awaitEvent, h.awaitScreen or Harness.await before asserting, because the CRes is
 * produced on the server's own threads.
 */
package com.privador.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.privador.android.sdk.customization.BackgroundButtonCustomization;
import org.garmeza.threeds.core.ui.ButtonType;
import org.garmeza.threeds.core.ui.LabelCustomization;
import org.garmeza.threeds.core.ui.TextBoxCustomization;
import org.garmeza.threeds.core.ui.ToolbarCustomization;
import org.garmeza.threeds.core.ui.UiCustomization;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TextChallengeTest {
  /**
   * A text challenge ("01") with EC rather than RSA DS keys; the tests below treat 123456 as the
   * right code. JUnit builds a new test instance for every test method, so each test gets its own
   * harness and server.
   */
  private final Harness h = new Harness("01", "123456", false);

  /**
   * Stops the server and its thread pool after every test, whether the test passed or failed.
   */
  @After public void stop() { h.acs.stop(); }

  /**
   * Throws ClassCastException if the id names a view that is not a TextView, and
   * NullPointerException if the id is not in the current layout.
   */
  private static String text(ChallengeFlowActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static int visibility(ChallengeFlowActivity a, int id) {
    return a.findViewById(id).getVisibility();
  }

  @Test
  public void rightCodeCompletesWithY() {
    // h.challenge(null) starts the screen with no UiCustomization; get() gives the activity once
    // it shows the first page.
    ChallengeFlowActivity a = h.challenge(null).get();
    // The first page's challengeInfoText has to reach info_text before anything is entered.
    assertFalse(((TextView) a.findViewById(R.id.info_text)).getText().toString().isEmpty());
    ((EditText) a.findViewById(R.id.editText)).setText("123456");
    a.findViewById(R.id.submit_btn).performClick();
    // Waits for the reply to be handled, so the events list holds the single completion that was
    // reported.
    h.awaitEvent();
    assertEquals("[completed Y]", h.events.toString());
    assertTrue(a.isFinishing());
  }

  @Test
  public void textScreenShowsTextsLogosAndTogglesWhyInfo() {
    ChallengeFlowActivity a = h.challenge(null).get();
    assertEquals("Purchase authentication", text(a, R.id.info_header));
    assertEquals("One-time code", text(a, R.id.info_label));
    assertEquals("Send a new code", text(a, R.id.resend_btn));
    assertEquals(View.GONE, visibility(a, R.id.add_info_text));
    assertEquals(View.GONE, visibility(a, R.id.warning_icon));
    assertNotNull(((ImageView) a.findViewById(R.id.issuer_img)).getDrawable());
    assertNotNull(((ImageView) a.findViewById(R.id.payment_system_img)).getDrawable());
    assertEquals(View.GONE, visibility(a, R.id.why_info_text));
    // The first click expands the why-info text and flips the indicator to the up arrow; a second
    // click collapses it back to the down arrow.
    a.findViewById(R.id.why_info_label1_area).performClick();
    assertEquals(View.VISIBLE, visibility(a, R.id.why_info_text));
    assertEquals(a.getString(R.string.up_arrow), text(a, R.id.why_info_label1_expandability_indicator));
    a.findViewById(R.id.why_info_label1_area).performClick();
    assertEquals(View.GONE, visibility(a, R.id.why_info_text));
    assertEquals(a.getString(R.string.down_arrow), text(a, R.id.why_info_label1_expandability_indicator));
  }

  @Test
  public void emptyInputShowsDialogAndWrongCodeByDoneCompletesWithN() {
    ChallengeFlowActivity a = h.challenge(null).get();
    // With an empty input, submit shows the no-answer dialog and sends no CReq.
    a.findViewById(R.id.submit_btn).performClick();
    assertEquals(a.getString(R.string.threeds_no_answer_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    EditText input = a.findViewById(R.id.editText);
    input.setText("000000");
    // IME_ACTION_DONE on the input submits just as the button does.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    h.awaitEvent();
    assertEquals("[completed N]", h.events.toString());
    // Two CReqs in all: the one that fetched the first page and the one carrying 000000. The empty
    // submit added none.
    assertEquals(2, h.acs.receivedChallengeRequests().size());
  }

  @Test
  public void resendShowsNewPage() {
    ActivityController<ChallengeFlowActivity> c = h.challenge(null);
    ChallengeFlowActivity a = c.get();
    BaseChallengeFragment first = a.challengeView;
    a.findViewById(R.id.resend_btn).performClick();
    // Waits until a new fragment has replaced the first one and is resumed.
    Harness.await(() -> a.challengeView != first && a.challengeView.isResumed());
    // Index 0 is the request that fetched page 1, so index 1 is the resend.
    assertTrue(h.acs.receivedChallengeRequests().get(1).contains("\"resendChallenge\":\"Y\""));
    assertTrue(text(a, R.id.info_text).contains("new page 2"));
    assertEquals(View.VISIBLE, visibility(a, R.id.warning_icon));
    // The next page arrives after the screen went to the background and saved its state.
    BaseChallengeFragment second = a.challengeView;
    a.findViewById(R.id.resend_btn).performClick();
    c.pause().saveInstanceState(new Bundle()).stop();
    // The fragment must be swapped even while the activity is stopped with its state saved.
    Harness.await(() -> a.challengeView != second);
    c.start().resume();
    Harness.await(() -> a.challengeView.isResumed());
    // No event was reported: resending keeps the challenge open, and the stop and restart did not
    // end it.
    assertEquals("[]", h.events.toString());
    assertTrue(text(a, R.id.info_text).contains("new page 3"));
  }

  @Test
  public void smsRetrieverMessageFillsCode() {
    ChallengeFlowActivity a = h.challenge(null).get();
    TextChallengeFragment f = (TextChallengeFragment) a.challengeView;
    // Without Play services the retriever's task never succeeds: play its success as SmsRetriever would.
    if (f.smsReceiver == null) new SmsRetrieverListener(f).onSuccess(null);
    // Shaped as SmsRetriever delivers it: a SUCCESS status plus the whole message. The screen is
    // expected to pick the six-digit code out of the text.
    Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 654321");
    a.sendBroadcast(sms);
    Harness.await(() -> true);
    assertEquals("654321", text(a, R.id.editText));
  }

  @Test
  public void uiCustomizationStylesTextScreen() {
    // Every colour set below is a pure one, so the asserts can compare with Color constants:
    // #FF0000 is RED, #00FF00 GREEN, #0000FF BLUE, #FF00FF MAGENTA.
    UiCustomization ui = new UiCustomization();
    ToolbarCustomization toolbar = new ToolbarCustomization();
    toolbar.setBackgroundColor("#112233");
    toolbar.setHeaderText("Pay safely");
    toolbar.setButtonText("Stop");
    toolbar.setTextColor("#445566");
    ui.setToolbarCustomization(toolbar);
    LabelCustomization label = new LabelCustomization();
    label.setTextColor("#00FF00");
    label.setHeadingTextColor("#0000FF");
    ui.setLabelCustomization(label);
    TextBoxCustomization box = new TextBoxCustomization();
    box.setTextColor("#FF00FF");
    box.setBorderWidth(3);
    ui.setTextBoxCustomization(box);
    BackgroundButtonCustomization submit = new BackgroundButtonCustomization();
    submit.setBackgroundResource(R.drawable.three_ds_warning);
    submit.setTextColor("#FF0000");
    ui.setButtonCustomization(submit, ButtonType.SUBMIT);
    ChallengeFlowActivity a = h.challenge(ui).get();
    assertEquals("Pay safely", a.getTitleView().getText().toString());
    assertEquals(Color.parseColor("#445566"), a.getTitleView().getCurrentTextColor());
    assertEquals("Stop", a.cancelButton.getText().toString());
    Button button = a.findViewById(R.id.submit_btn);
    assertEquals(Color.RED, button.getCurrentTextColor());
    assertEquals(R.drawable.three_ds_warning, shadowOf(button.getBackground()).getCreatedFromResId());
    // Label text colour goes to the body text (info_text) and heading colour to info_header.
    assertEquals(Color.GREEN, ((TextView) a.findViewById(R.id.info_text)).getCurrentTextColor());
    assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.info_header)).getCurrentTextColor());
    EditText input = a.findViewById(R.id.editText);
    assertEquals(Color.MAGENTA, input.getCurrentTextColor());
    // With a border width set, the input's background is a GradientDrawable rather than the
    // default one.
    assertTrue(input.getBackground() instanceof GradientDrawable);
  }

  @Test
  public void recreatedScreenShowsSamePageWithoutNewRequest() {
    ActivityController<ChallengeFlowActivity> c = h.challenge(null);
    String info = text(c.get(), R.id.info_text);
    // Destroys and rebuilds the activity as a configuration change would.
    c.recreate();
    ChallengeFlowActivity a = c.get();
    h.awaitScreen(a);
    assertTrue(a.challengeView instanceof TextChallengeFragment);
    assertEquals(info, text(a, R.id.info_text));
    // Still one CReq: the rebuilt screen shows the page it already had instead of asking the ACS
    // again.
    assertEquals(1, h.acs.receivedChallengeRequests().size());
  }
}
