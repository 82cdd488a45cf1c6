package com.torletro.beautycircle.controller.adapter;

/** Stands in for outside code: BaseViewHolder. */
public class BaseViewHolder {
}
