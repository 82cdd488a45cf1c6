/*
 * Turns a template JSON response into Pattern objects: parse maps the text onto TemplateResponse,
 * and its getPatterns walks the result items. It keeps each pattern whose item has an id, that
 * differs from the Pattern.EMPTY sentinel and that carries a non-empty attr_guid. The no-argument
 * constructors fill every field with an empty string or an EMPTY sentinel, so item fields are not
 * null when these constructors are used.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.model.Palette;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.model.Pattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.model.Texture;
import com.pf.common.annotation.JsonModel;
import com.pf.common.json.JsonParser;
import com.pf.common.utility.CollectionUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateParser
{
    public static TemplateResponse parse(String json)
    {
        return JsonParser.DEFAULT.fromJson(json, TemplateResponse.class);
    }

    @JsonModel
    public static class TemplateItem
    {
        final String id;
        final TemplatePayload payload;

        public TemplateItem()
        {
            id = "";
            payload = new TemplatePayload();
        }
    }

    @JsonModel
    public static class TemplateResponse
    {
        List<TemplateItem> result;

        private boolean isResultEmpty()
        {
            return CollectionUtils2.isEmpty(result);
        }

        /**
         * Returns a shared empty list when result is empty, otherwise a new list; e.g. items with
         * ids "", "a" and "b", where only "b" has a pattern with a guid, yield just that one
         * pattern.
         */
        public List<Pattern> getPatterns()
        {
            if(isResultEmpty())
            {
                return Collections.emptyList();
            }
            else
            {
                List<Pattern> patterns = new ArrayList<>();

                for(TemplateItem item : result)
                {
                    if(TextUtils.isEmpty(item.id))
                    {
                        continue;
                    }

                    Pattern pattern = item.payload.pattern;
                    String tag = pattern.attr_guid;
                    if(item.payload.hasPattern() && !TextUtils.isEmpty(tag))
                    {
                        patterns.add(pattern);
                    }
                }

                return patterns;
            }
        }
    }

    @JsonModel
    static class TemplatePayload
    {
        final Pattern pattern;
        final Palette palette;
        final Texture texture;

        TemplatePayload()
        {
            this.pattern = Pattern.EMPTY;
            this.palette = Palette.EMPTY;
            this.texture = Texture.EMPTY;
        }

        boolean hasPattern()
        {
            // Identity comparison: only the EMPTY instance itself counts as no pattern.
            return this.pattern != Pattern.EMPTY;
        }
    }
}
