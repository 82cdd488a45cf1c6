package com.torletro.beautycircle.model.database;

/** Stands in for outside code: CacheDatabase. */
public class CacheDatabase {
}
