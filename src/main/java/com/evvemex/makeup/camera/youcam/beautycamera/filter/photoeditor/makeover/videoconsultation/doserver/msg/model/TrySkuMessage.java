package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model;

import java.util.List;

/** Asks the other side to apply SKUs, one body per makeup. */
public class TrySkuMessage extends BaseMessage {
    public Info info;

    public static class Info {
        public String currentType;
        public List<ControlMessageBody> makeups;
    }

    /** One makeup to apply. */
    public static class ControlMessageBody {
        public String type;
        public String subtype;
        public String skuGuid;
        public String skuItemGuid;
        public String patternGuid;
        public String subPalette;
    }
}
