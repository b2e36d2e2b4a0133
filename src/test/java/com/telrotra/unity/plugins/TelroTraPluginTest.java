/*
 * Checks TelroTraPlugin end to end. Each test initialises the plugin under its own key, points it
 * at a local EventCollector, logs events, forces an upload and reads what the collector received
 * as JSON. The tests cover event order and fields, tracking options, text that is not JSON, AB
 * properties and offline mode. Using a distinct key per test keeps state from carrying over
 * between tests.
 */
package com.telrotra.unity.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telrotra.collector.EventCollector;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelroTraPluginTest {
    private final EventCollector collector = new EventCollector(0);

    @Before
    public void setUp() throws Exception {
        collector.start();
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private String init(String key) {
        // setServer must come after init so that it overrides the address init leaves; uploads
        // then go to the collector.
        TelroTraPlugin.init(key, RuntimeEnvironment.getApplication(), "secret");
        TelroTraPlugin.setServer(key, collector.getUrl());
        return key;
    }

    private List<JSONObject> send(String key, int count) throws Exception {
        TelroTraPlugin.forceSendEvents(key);
        // awaitEvents waits up to 5 seconds. The size check that follows also fails if more events
        // arrived than expected.
        assertTrue(collector.awaitEvents(count, 5000));
        List<JSONObject> events = collector.getEvents();
        assertEquals(count, events.size());
        return events;
    }

    @Test
    public void logsEventsAndUploadsThemInOrder() throws Exception {
        String key = init("key-job");
        TelroTraPlugin.logEvent(key, "level_start", "{\"level\":3}");
        TelroTraPlugin.logEvent(key, "level_end", "{\"score\":120,\"won\":true}");
        List<JSONObject> events = send(key, 2);
        JSONObject first = events.get(0);
        JSONObject second = events.get(1);
        assertEquals("level_start", first.getString("event_type"));
        assertEquals(3, first.getJSONObject("event_properties").getInt("level"));
        assertEquals("level_end", second.getString("event_type"));
        assertEquals(120, second.getJSONObject("event_properties").getInt("score"));
        assertTrue(second.getJSONObject("event_properties").getBoolean("won"));
        assertNotNull(TelroTraPlugin.getDeviceId(key));
        for (JSONObject event : events) {
            // Every event carries the client's device id and its current session id.
            assertEquals(TelroTraPlugin.getDeviceId(key), event.getString("device_id"));
            assertEquals(TelroTraPlugin.getSessionId(key), event.getLong("session_id"));
        }
    }

    @Test
    public void trackingOptionsDisableOnlyFieldsFlaggedTrue() throws Exception {
        String key = init("key-options");
        TelroTraPlugin.logEvent(key, "before");
        // disableCountry is the string yes, not true, so country stays. The not-json options that
        // follow leave the earlier options in force.
        TelroTraPlugin.setTrackingOptions(key,
                "{\"disableDeviceModel\":true,\"disableOSName\":true,\"disableCountry\":\"yes\"}");
        TelroTraPlugin.setTrackingOptions(key, "not json");
        TelroTraPlugin.logEvent(key, "after");
        List<JSONObject> events = send(key, 2);
        // Fields are fixed when an event is logged, so the event logged before the options still
        // has them.
        assertTrue(events.get(0).has("device_model") && events.get(0).has("os_name"));
        JSONObject after = events.get(1);
        assertFalse(after.has("device_model"));
        assertFalse(after.has("os_name"));
        assertTrue(after.has("country"));
        assertTrue(after.has("device_brand"));
        assertTrue(after.has("language"));
    }

    @Test
    public void textThatIsNotJsonGoesOnAsNull() throws Exception {
        String key = init("key-notjson");
        TelroTraPlugin.logEvent(key, "bad_props", "not json");
        TelroTraPlugin.setAbProperties(key, "test_a", "not json");
        TelroTraPlugin.logEvent(key, "good_props", "{\"k\":1}");
        List<JSONObject> events = send(key, 2);
        // Properties that are not JSON arrive as an empty object or not at all; the stub client
        // writes an empty object for null properties.
        JSONObject bad = events.get(0).optJSONObject("event_properties");
        assertTrue(bad == null || bad.length() == 0);
        JSONObject ab = events.get(1).optJSONObject("ab_properties");
        // test_a must not reach the next event; in the stub client a null record removes that test
        // name.
        assertTrue(ab == null || !ab.has("test_a"));
        assertEquals(1, events.get(1).getJSONObject("event_properties").getInt("k"));
    }

    @Test
    public void abPropertiesReachLaterEventsUntilCleared() throws Exception {
        String key = init("key-ab");
        TelroTraPlugin.setAbProperties(key, "test_b", "{\"variant\":\"B\"}");
        TelroTraPlugin.logEvent(key, "with_ab");
        // Clearing affects only later events, since the first event already holds its own copy of
        // the AB map.
        TelroTraPlugin.clearAbProperties(key);
        TelroTraPlugin.logEvent(key, "without_ab");
        List<JSONObject> events = send(key, 2);
        assertEquals("B", events.get(0).getJSONObject("ab_properties")
                .getJSONObject("test_b").getString("variant"));
        JSONObject ab = events.get(1).optJSONObject("ab_properties");
        assertTrue(ab == null || ab.length() == 0);
    }

    @Test
    public void offlineKeepsEventsUntilBackOnline() throws Exception {
        String key = init("key-offline");
        TelroTraPlugin.setOffline(key, true);
        TelroTraPlugin.logEvent(key, "kept");
        TelroTraPlugin.forceSendEvents(key);
        // While offline, the stub client's upload returns at once and keeps the events; 300 ms
        // with nothing received shows that.
        assertFalse(collector.awaitEvents(1, 300));
        // Going back online does not upload by itself; send forces the upload.
        TelroTraPlugin.setOffline(key, false);
        assertEquals("kept", send(key, 1).get(0).getString("event_type"));
    }
}
