package com.pf.ymk.template;

/** Stands in for the maker's template library: a fun sticker for the live camera. */
public class FunStickerTemplate extends MakeupTemplate {
    public FunStickerTemplate(String guid, boolean premium) {
        super(guid, premium);
    }
}
