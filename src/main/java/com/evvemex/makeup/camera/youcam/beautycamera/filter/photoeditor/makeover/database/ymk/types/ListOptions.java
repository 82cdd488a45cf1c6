package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types;

/** What an item list asks the server for: the category, its order and (for collages) the layout. */
public final class ListOptions {
    private final CategoryType categoryType;
    private final OrderType orderType;
    private final CollageLayoutType collageLayoutType;

    public ListOptions(CategoryType categoryType, OrderType orderType, CollageLayoutType collageLayoutType) {
        this.categoryType = categoryType;
        this.orderType = orderType;
        this.collageLayoutType = collageLayoutType;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public CollageLayoutType getCollageLayoutType() {
        return collageLayoutType;
    }
}
