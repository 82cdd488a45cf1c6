package com.pf.ymk.model;

/** Stands in for the maker's makeup model library: the makeup categories, by the type name the server uses. */
public enum MakeupMode {
    UNDEFINED(""), LOOKS("Look"), EYE("eye"), MOUTH("mouth"), FACE("face"), ACCESSORY("accessory"), WIG("wig");

    private final String type;

    MakeupMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The mode of a type name (case ignored); UNDEFINED when none. */
    public static MakeupMode valueOfType(String type) {
        for (MakeupMode m : values()) {
            if (m.type.equalsIgnoreCase(type)) {
                return m;
            }
        }
        return UNDEFINED;
    }
}
