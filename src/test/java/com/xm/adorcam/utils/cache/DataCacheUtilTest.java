/*
 * Checks how the device list and scene modes are stored. After DBUtils.saveDevicesInfo takes the
 * cloud's device-list JSON, the layout order, each device's info, its codec and the new-event
 * counts can be read back by serial number. Separately, DataCacheUtil.saveRespScene is shown to
 * replace one camera's scene inside the stored scene list.
 */
package com.xm.adorcam.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.utils.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device list as the app stores it (DataCacheUtil over SharedPreferencesUtils, and the MMKV
 * stores); runs under MyApplication, which opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCacheUtilTest {
    /**
     * The layout lists CAM2 (index 1) before CAM1 (index 0). Reading it back as CAM1 then CAM2
     * shows it is ordered by index, not by arrival. Only CAM1 has codecs and an event_num.
     */
    private static final String DEVICE_LIST = "{\"result\":true,\"code\":0,\"msg\":\"ok\",\"payload\":{\"total\":2,"
            + "\"layout\":[{\"sn\":\"CAM2\",\"index\":1},{\"sn\":\"CAM1\",\"index\":0}],\"device_list\":["
            + "{\"device_sn\":\"CAM1\",\"device_did\":\"DID-1\",\"device_type\":2,\"share_level\":1,\"camera_total\":1,"
            + "\"camera_list\":[{\"camera_sn\":\"CAM1\",\"camera_name\":\"Front door\",\"event_num\":3,"
            + "\"camera_codec\":{\"audio_codec\":\"G711\",\"sample_rate\":16000,\"channel_count\":1,\"video_codec\":\"H.264\"}}]},"
            + "{\"device_sn\":\"CAM2\",\"device_did\":\"DID-2\",\"device_type\":2,\"share_level\":3,\"camera_total\":1,"
            + "\"camera_list\":[{\"camera_sn\":\"CAM2\",\"camera_name\":\"Garden\"}]}]}}";

    @Test
    public void theDeviceListIsKeptPerDeviceInLayoutOrder() {
        DBUtils db = DBUtils.getInstance();
        db.saveDevicesInfo(DEVICE_LIST);

        List<RespLayoutInfo> layout = db.getLayoutIndex();
        assertEquals("CAM1", layout.get(0).getSn());
        assertEquals("CAM2", layout.get(1).getSn());

        DeviceInfo frontDoor = db.getDeviceInfo("CAM1");
        assertEquals("Front door", frontDoor.getName());
        assertEquals("DID-1", frontDoor.getDeviceDid());
        // CAM1's event_num of 3 is stored as its new-event count, and with it the tab_badge flag
        // is set.
        assertEquals(3, MMKVUtils.getNewEventNumInstant().getInt("CAM1", 0));
        assertTrue(MMKVUtils.getNewEventNumInstant().getBoolean("tab_badge", false));

        assertEquals("G711", db.getModelCodec("CAM1").getAudio_codec());
        // A camera listed without codecs, or unknown, plays AAC-LC at 8 kHz.
        assertEquals("AAC-LC", db.getModelCodec("CAM2").getAudio_codec());
        // An unknown serial gets the same default codec, at 8000 Hz, while getDeviceInfo returns
        // null for it.
        assertEquals(8000, db.getModelCodec("NOPE").getSample_rate());
        assertNull(db.getDeviceInfo("NOPE"));
    }

    @Test
    public void aCamerasNewSceneReplacesOnlyThatCamerasEntry() {
        DataCacheUtil cache = DataCacheUtil.getInstance();
        // Stores two scenes, CAM1 at mode 1 and CAM2 at mode 2; the saved RespScene then sets CAM2
        // to 1.
        cache.saveScenMode("{\"result\":true,\"code\":0,\"payload\":{\"scene_list\":["
                + "{\"camera_sn\":\"CAM1\",\"scene_mode\":1},{\"camera_sn\":\"CAM2\",\"scene_mode\":2}]}}");
        RespScene garden = new RespScene();
        garden.setCamera_sn("CAM2");
        garden.setScene_mode(1);
        cache.saveRespScene(garden, true);

        Map<String, Integer> modes = new HashMap<>();
        // The scenes are gathered into a map by camera so the checks do not depend on list order.
        // The size of 2 shows the update replaced CAM2's entry instead of adding a third.
        for (RespScene scene : cache.getScenMode().getScene_list()) {
            modes.put(scene.getCamera_sn(), scene.getScene_mode());
        }
        assertEquals(2, cache.getScenMode().getScene_list().size());
        assertEquals(Integer.valueOf(1), modes.get("CAM1"));
        assertEquals(Integer.valueOf(1), modes.get("CAM2"));
    }
}
