/*
 * Builds acne diagnosis events. operation creates one with the operation and the shared static
 * source, and the chained stayTime, product and routine calls each add a value and reattach the
 * map. send first records the source, so it also holds for events made later, then sends only when
 * an operation is given.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The acne diagnosis page's event: an operation, with the product or routine and the time spent. */
public class YMKAcneDiagnosticEvent extends CLFlurryEvent {
    /**
     * Shared by all instances and changed only by send; each event reads it in its constructor, so
     * a later change doesn't touch events already built.
     */
    private static Source source = Source.SKIN_DIARY_BUTTON;
    private final Map<String, String> params;

    private YMKAcneDiagnosticEvent(String operation) {
        super("YMK_Acne_Diagnostic", "1");
        params = createParamsForOperation(operation);
        params.put("source", source.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public static YMKAcneDiagnosticEvent operation(String operation) {
        return new YMKAcneDiagnosticEvent(operation);
    }

    public YMKAcneDiagnosticEvent stayTime(long millis) {
        // Integer division to whole seconds: 2500 ms gives "2", 999 ms gives "0".
        return put("stay_time", String.valueOf(millis / 1000L));
    }

    public YMKAcneDiagnosticEvent product(String productId) {
        return put("product_id", productId);
    }

    public YMKAcneDiagnosticEvent routine(String routine) {
        return put("routine", routine);
    }

    private YMKAcneDiagnosticEvent put(String key, String value) {
        params.put(key, value);
        attachParams(params);
        return this;
    }

    /** Records where the page opens from; a non-null operation is sent at once. */
    public static void send(Source from, String operation) {
        source = from;
        if (operation != null) {
            operation(operation).send();
        }
    }

    public enum Source {
        SKIN_DIARY_BUTTON, SKIN_DIARY_RING
    }
}
