/*
 * Reports a foundation shade-finder result as the YMK_ShadeFinder_Matched event. The caller picks
 * an Operation and fills the Builder, either through its setters or through setItemForCategory,
 * which routes a SKU item GUID to the setter for its shade category. The caller then calls send(),
 * which turns the fields into string params. It hands the builder to the private constructor,
 * which merges them over the base params and sends the event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry

import android.text.TextUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils
import com.pf.common.utility.Log

class YMKShadeFinderMatchedEvent private constructor(builder: YMKShadeFinderMatchedEvent.Builder) : CLFlurryEvent("YMK_ShadeFinder_Matched", "3") {

    /**
     * Base parameters from createBaseParams() go in first, so a builder entry with the same key
     * replaces the base value.
     */
    init {
        val map = createBaseParams()
        map.putAll(builder.params)
        attachParams(map)
    }

    enum class Operation constructor(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        /**
         * Only sets the operation key, and the enum's value string is the text that gets sent.
         * send() calls this before it writes the other keys.
         */
        fun addOperationTo(params: MutableMap<String, String>) {
            params["operation"] = value
        }

    }

    class Builder(private val operation: YMKShadeFinderMatchedEvent.Operation) {

        val params: MutableMap<String, String> = HashMap()
        private var shadeMatchedNum = 0
        /**
         * An empty string means unset. The five GUID fields below follow the same rule, but
         * skintoneColorCode is sent even when it is empty.
         */
        private var skintoneColorCode = ""

        private var coolerItemGuid = ""
        private var lighterItemGuid = ""
        private var recommendedItemGuid = ""
        private var darkerItemGuid = ""
        private var warmerItemGuid = ""

        fun setShadeMatchedNum(shadeMatchedNum: Int): Builder {
            this.shadeMatchedNum = shadeMatchedNum
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): Builder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): Builder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): Builder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): Builder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): Builder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): Builder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        fun send() {
            operation.addOperationTo(params)
            params["feature"] = "foundation"
            // The count is sent as decimal text, so with no setter call it goes out as 0.
            params["shade_matched_num"] = shadeMatchedNum.toString()
            params["skintone_color_code"] = skintoneColorCode
            // Each GUID key is added only when its value is non-empty. For example, a result with
            // only a best match sends recommended_item_guid and none of the other four GUID keys.
            // Because params is a field of the builder, a key added by an earlier send() on the
            // same builder remains in later ones.
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }
            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }
            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }
            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }
            YMKShadeFinderMatchedEvent(this).send()
        }
    }

    companion object {

        /**
         * Routes skuItemGuid to the one setter that matches the category. Calling it twice for the
         * same category keeps the last GUID. A category outside the five handled cases only logs
         * at debug level and leaves the builder unchanged.
         */
        fun setItemForCategory(builder: YMKShadeFinderMatchedEvent.Builder,
                               shadeFinderCategory: ShadeFinderUtils.ShadeFinderCategory,
                               skuItemGuid: String
        ) {
            when (shadeFinderCategory) {
                ShadeFinderUtils.ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)
                else -> Log.debug("YMKShadeFinderMatchedEvent", "no matched category")
            }
        }
    }
}
