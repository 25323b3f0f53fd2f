package tech.dalmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsAndAnswersStatus() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    JSONObject reply = new Page(activity).call("{\"id\":\"1\",\"method\":\"status\"}");
    System.out.println("status reply: " + reply);
    assertEquals("1", reply.getString("id"));
    assertTrue(reply.isNull("error"));
    assertEquals("default", reply.getJSONObject("result").getString("permission"));
    assertFalse(reply.getJSONObject("result").getBoolean("scheduled"));
  }
}
