/*
 * Builds a raw socket payload by hand and checks that MessagePack.parse gives back the timestamp
 * and one message, whose body decodes again to the same try-look. The body is a try-look
 * serialized with GSON and nested as a string inside the message's data.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TryLookMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

import ycl.socket.msg.JsonUtils;
import ycl.socket.msg.model.SocketMessage;
import ycl.socket.msg.model.SocketPacket;

/** An adviser's try-look message packs into a socket pack and unpacks to the same look. */
@RunWith(RobolectricTestRunner.class)
public class MessagePackTest {
    @Test
    public void tryLookMessagePacksAndUnpacks() throws Exception {
        // The body is a JSON string, not an object, so it is put into the message as text.
        String body = JsonUtils.GSON.toJson(MessageHelper.buildTryLookMessage(MessageHelper.Action.CONTROL, "look-42"));
        JSONObject socketMessage = new JSONObject().put("type", MessageHelper.Type.TRY_LOOK.value).put("data", body);
        // The raw shape is {timestamp, message: [{data: {type, data: body}}]} with exactly one
        // entry.
        String raw = new JSONObject().put("timestamp", 1234L)
                .put("message", new JSONArray().put(new JSONObject().put("data", socketMessage))).toString();

        MessagePack pack = MessagePack.parse(raw);
        assertEquals(1234L, pack.timeMs);
        Iterator<? extends SocketPacket<?>> packets = pack.getMessages().iterator();
        assertTrue(packets.hasNext());
        SocketMessage message = (SocketMessage) packets.next().data;
        // A second packet would mean parse split or duplicated the single entry.
        assertFalse(packets.hasNext());

        // The type value chooses the model class that GSON decodes the body into.
        MessageHelper.Type type = MessageHelper.Type.fromValue(message.type);
        TryLookMessage look = (TryLookMessage) JsonUtils.GSON.fromJson(message.data, type.clazz);
        assertEquals("look-42", look.guid);
        assertEquals(MessageHelper.Action.CONTROL, MessageHelper.Action.fromValue(look.action));
    }
}
