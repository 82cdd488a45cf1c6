package com.torletro.beautycircle.model;

import java.util.Locale;

/**
 * Stands in for outside code: a country of the community's country list, named in a display
 * language.
 */
public class Country {
    private final Locale locale;
    private final Locale displayLocale;

    public Country(Locale locale, Locale displayLocale) {
        this.locale = locale;
        this.displayLocale = displayLocale;
    }

    /** The country's ISO code, e.g. "US". */
    public String getCode() {
        return locale.getCountry();
    }

    public Locale getLocale() {
        return locale;
    }

    public String getName() {
        return locale.getDisplayCountry(displayLocale);
    }

    @Override
    public String toString() {
        return getName();
    }
}
