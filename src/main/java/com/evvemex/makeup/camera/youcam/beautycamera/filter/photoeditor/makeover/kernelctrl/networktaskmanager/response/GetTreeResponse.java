/*
 * Parses a makeup item tree reply into nested objects: the response constructor checks the status,
 * MakeupItemTree turns each entry of makeupItemTree into a MakeupItemCategory, and each category
 * recursively builds its MakeupItem list and its subcategories. A single entry that fails to parse
 * is swallowed and leaves a null placeholder, so list positions match the JSON arrays. The other
 * two constructors skip parsing, for callers that wrap an existing tree or none.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTreeResponse extends BaseResponse
{
    private final String responseName = "GetTreeResponse";

    /**
     * Null for a non-OK reply or when built with the no-argument constructor.
     */
    private MakeupItemTree tree = null;

    public GetTreeResponse()
    {
    }

    /**
     * Wraps a tree built elsewhere, with no parsing and no status check.
     */
    public GetTreeResponse(MakeupItemTree tree)
    {
        this.tree = tree;
    }

    public GetTreeResponse(String responseString) throws IOException, JSONException
    {
        super(responseString);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            tree = null;
            return;
        }
        tree = new MakeupItemTree(json);
    }

    public MakeupItemTree getTree()
    {
        return tree;
    }

    /**
     * Keeps the source JSON next to the parsed categories; getJson returns the same object that
     * was parsed.
     */
    public static class MakeupItemTree
    {
        private static String TAG = "MakeupItemTree";

        @SuppressWarnings("unused")
        JSONObject json;
        List<MakeupItemCategory> categories;

        public MakeupItemTree(JSONObject json) throws JSONException
        {
            this.json = json;
            // A missing makeupItemTree array throws, failing the whole response constructor.
            final JSONArray jCategories = json.getJSONArray("makeupItemTree");
            final int length = jCategories.length();
            categories = new ArrayList<>(length);
            for (int i = 0; i < length; ++i) {
                MakeupItemCategory cate = null;
                try {
                    cate = new MakeupItemCategory(jCategories.getJSONObject(i));
                } catch (Exception e) {
                }
                // A category that failed to parse is added as null, so callers of getCategories
                // must expect null elements.
                categories.add(cate);
            }
        }

        public List<MakeupItemCategory> getCategories()
        {
            return categories;
        }

        public JSONObject getJson()
        {
            return json;
        }
    }

    public static class MakeupItemCategory
    {
        private static String TAG = "MakeupItemCategory";

        private long categoryId;
        private long lastModified;
        private String internalName;
        private List<MakeupItem> makeupItems;
        private List<MakeupItemCategory> subCategories;

        /**
         * Sentinels: -1 for id and time, an empty name and empty mutable lists.
         */
        public MakeupItemCategory()
        {
            categoryId = -1;
            lastModified = -1;
            internalName = "";
            makeupItems = new ArrayList<MakeupItem>();
            subCategories = new ArrayList<MakeupItemCategory>();
        }

        public MakeupItemCategory(JSONObject json) throws Exception
        {
            // categoryId, lastModified and internalName are required; a missing key or a
            // non-numeric id or time throws, which the caller turns into a null entry.
            categoryId = Long.parseLong(json.getString("categoryId"));
            lastModified = Long.parseLong(json.getString("lastModified"));
            internalName = json.getString("internalName");
            // Without a makeupItems key the list stays null, unlike the no-argument constructor,
            // which makes it empty.
            if (json.has("makeupItems")) {
                final JSONArray jMakeupItem = json.getJSONArray("makeupItems");
                final int length = jMakeupItem.length();
                makeupItems = new ArrayList<>(length);
                for (int i = 0; i < length; ++i) {
                    MakeupItem item = null;
                    try {
                        item = new MakeupItem(jMakeupItem.getJSONObject(i));
                    } catch (Exception e) {
                    }
                    makeupItems.add(item);
                }
            }

            // The same null-when-absent rule holds for subCategoryList; each subcategory is parsed
            // by this constructor, so the depth follows the JSON nesting.
            if (json.has("subCategoryList")) {
                final JSONArray jSubCategories = json.getJSONArray("subCategoryList");
                final int length = jSubCategories.length();
                subCategories = new ArrayList<>(length);
                for (int i = 0; i < length; ++i) {
                    MakeupItemCategory subCate = null;
                    try {
                        subCate = new MakeupItemCategory(jSubCategories.getJSONObject(i));
                    } catch (Exception e) {
                    }
                    subCategories.add(subCate);
                }
            }

        }

        public long getCategoryId()
        {
            return categoryId;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public List<MakeupItem> getMakeupItems()
        {
            return makeupItems;
        }

        public List<MakeupItemCategory> getSubCategories()
        {
            return subCategories;
        }

        /**
         * Stores the given list itself, so later changes by the caller show through
         * getSubCategories.
         */
        public void setSubCategories(List<MakeupItemCategory> subCategories)
        {
            this.subCategories = subCategories;
        }
    }

    public static class MakeupItem
    {
    	private long mkId;
    	private String guid;
    	private long lastModified;
    	
    	/**
    	 * mkId and lastModified must be present as numbers or the constructor throws; guid falls
    	 * back to "" when absent.
    	 */
    	public MakeupItem(JSONObject json) throws Exception
    	{
    		mkId = json.getLong("mkId");
    		guid = json.optString("guid");
    		lastModified = json.getLong("lastModified");
    	}
    	
    	public long getMkId()
    	{
    		return mkId;
    	}
    	
    	public String getGuid()
    	{
    		return guid;
    	}
    	
    	public long getLastModified()
    	{
    		return lastModified;
    	}
    }

}
