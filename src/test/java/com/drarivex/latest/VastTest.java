/*
 * Checks what the VAST feed parser makes of the stub server's ad replies. The test feeds the
 * parser reply files, edited copies of them and a body that is not XML, then reads the resulting
 * VideoItem fields. The pre-roll case covers media, duration, click-through and the first start,
 * impression and error tracking URL. The post-roll case covers media and completion tracking. A
 * separate test tells a skip marker apart from a failed parse.
 */
package com.drarivex.latest;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.ui.utils.VASTFeedParser;
import com.drarivex.contentbase.ui.utils.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The VAST replies of the pre- and post-roll slots, as the player's ad requests read them. */
@RunWith(RobolectricTestRunner.class)
public class VastTest {

    /**
     * Base of the local stub server; every media and tracking URL in the reply files is expected
     * under it.
     */
    private static final String B = "http://localhost:18080";

    @Test
    public void preAndPostRollRepliesGiveTheAdMediaAndItsTracking() {
        VideoItem pre = parse(Latest.read("ads/vast/phone/sponsor_preroll.xml"));
        assertFalse(pre.hasFailed);
        assertTrue(pre.isAd);
        assertFalse(pre.allowSeek);
        assertEquals(B + "/media/ad_preroll.mp4", pre.url);
        assertEquals("00:00:01", pre.duration);
        assertEquals(B + "/pages/sponsor.html", pre.clickThruURL);
        assertEquals(B + "/ads/track/start?ad=sponsor_preroll", pre.trackStartURLs.get(0));
        assertEquals(B + "/ads/track/impression?ad=sponsor_preroll", pre.impressionUrls.get(0));
        assertEquals(B + "/ads/track/error?ad=sponsor_preroll", pre.trackFailedURLs.get(0));

        VideoItem post = parse(Latest.read("ads/vast/phone/sponsor_postroll.xml"));
        assertEquals(B + "/media/ad_postroll.mp4", post.url);
        assertEquals(B + "/ads/track/complete?ad=sponsor_postroll", post.trackCompleteURLs.get(0));
    }

    @Test
    public void aSkipMarkerAndAReplyThatIsNoXmlAreToldApart() {
        // Only the Ad element's id is changed to SKIPAD, so the parser sees an otherwise valid
        // pre-roll reply carrying the skip marker.
        String skipAd = Latest.read("ads/vast/phone/preroll.xml").replace("<Ad id=\"preroll\"", "<Ad id=\"SKIPAD\"");
        assertTrue(parse(skipAd).isSkipAd);
        assertFalse(parse(skipAd).hasFailed);

        // The player skips a failed slot; one that has not failed but has no media would stall it.
        VideoItem broken = parse("<html>no ad today</p>");
        // Text that is not XML must set hasFailed, so the player can skip the slot.
        assertTrue(broken.hasFailed);
    }

    private static VideoItem parse(String xml) {
        // The AppDriver.server() result is discarded; only its effect on the test setup matters
        // before parsing.
        AppDriver.server();
        return new VASTFeedParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
