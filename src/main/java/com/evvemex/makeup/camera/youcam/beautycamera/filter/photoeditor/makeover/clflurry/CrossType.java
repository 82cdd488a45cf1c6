/*
 * Fixed set of placement constants, each bound to the lowercase string that getType returns; that
 * string, not the constant's name, is what callers get.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

public enum CrossType
{
    YMK_LAUNCHER_TITLE("ymk_launcher_tile"),
    YMK_RESULT_PAGE("ymk_result_page"),
    YMK_LOBBY_YCF("ymk_lobby_ycf"),
    YMK_LOBBY_COVERGILR("ymk_lobby_covergirl"),
    YMK_LOBBY_NAIL("ymk_lobby_nail"),
    YMK_SHARE("ymk_share");

    private final String type;

    private CrossType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

}
