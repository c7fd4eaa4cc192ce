package com.privador.android.sdk;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextChallengeTest {
  private final Harness h = new Harness("01", "123456", false);

  @After public void stop() { h.acs.stop(); }

  @Test
  public void rightCodeCompletesWithY() {
    ChallengeFlowActivity a = h.challenge(null).get();
    assertFalse(((TextView) a.findViewById(R.id.info_text)).getText().toString().isEmpty());
    ((EditText) a.findViewById(R.id.editText)).setText("123456");
    a.findViewById(R.id.submit_btn).performClick();
    h.awaitEvent();
    assertEquals("[completed Y]", h.events.toString());
    assertTrue(a.isFinishing());
  }
}
