/*
 * Builds requests for customer records and parses their replies. The builder joins the captured
 * customer IDs with commas through a private helper rather than IdListUtils, and does so each time
 * get() runs. The converter hands the raw body to the CustomerResponse constructor.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public final class CustomerRequests {

    public static RequestBuilder customerRequest(final Collection<String> customerIds) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getCustomerUrl());
                // The IDs are joined at send time, so changes made to the collection before get()
                // are included.
                parser.addParam("customerIds", joinCustomerIds(customerIds));
                return parser;
            }
        };
    }

    static ResponseConverter<CustomerResponse> customerConverter() {
        return new ResponseConverter<CustomerResponse>() {
            @Override
            public CustomerResponse convert(String raw) {
                return parseResponse(raw);
            }

            public CustomerResponse parseResponse(String raw) {
                try {
                    return new CustomerResponse(raw);
                } catch (Throwable e) {
                    // Any Throwable from parsing, errors included, leaves as whatever
                    // ExceptionUtils.unchecked returns, and requireNonNull fails at once if that
                    // is null.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }


    /**
     * Joins the IDs with a comma and no spaces, in the collection's iteration order. For example,
     * ["a","b","c"] gives "a,b,c" and ["a"] gives "a". A null collection throws
     * NullPointerException at size(), and a null element is appended as the text "null".
     */
    private static String joinCustomerIds(Collection<String> customerIds) {
        // A size can never be negative, so this is the empty case; it returns "" so that next() is
        // never called on an empty iterator.
        if (customerIds.size() <= 0) {
            return "";
        }
        Iterator<String> idListIter = customerIds.iterator();
        StringBuilder sb = new StringBuilder();
        // Writing the first element before the loop means commas fall only between elements, never
        // at the start or end.
        sb.append(idListIter.next());
        while (idListIter.hasNext()) {
            sb.append(",");
            sb.append(idListIter.next());
        }
        return sb.toString();
    }
}
