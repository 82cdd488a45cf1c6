package com.pf.ymk.template;

/** Stands in for the maker's template library: the columns of its database tables. */
public final class Contract {
    private Contract() {
    }

    /** Templates linked to an event. */
    public static final class EventTemplateTable {
        private EventTemplateTable() {
        }

        public static String[] getProjection() {
            return new String[]{"EventId", "TemplateGUID"};
        }
    }

    /** Downloaded makeup collections. */
    public static final class MakeupCollection {
        private MakeupCollection() {
        }

        public static String[] getColumns() {
            return new String[]{"CollectionGUID", "CollectionMeta", "is_read"};
        }
    }
}
