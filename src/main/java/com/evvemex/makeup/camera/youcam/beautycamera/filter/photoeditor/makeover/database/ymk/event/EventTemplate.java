/*
 * Holds one link between an event ID and a template GUID, and writes it as ContentValues under the
 * EventTemplate column names for insertion.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event;

import android.content.ContentValues;

/**
 * Row that connects an event with one of its templates.
 */
public class EventTemplate
{
    private final String eventId;
    private final String templateGuid;

    public EventTemplate(String eventId, String templateGuid)
    {
        this.eventId = eventId;
        this.templateGuid = templateGuid;
    }

    /**
     * Builds a new ContentValues on each call, so callers can change it freely.
     */
    public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();
        cv.put("EventId", eventId);
        cv.put("TemplateGUID", templateGuid);
        return cv;
    }
}
