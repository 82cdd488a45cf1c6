/*
 * Parses result pages into action items with article entries, and makes the reply cacheable.
 * BaseResponse parses the body, and resultList is read only when the status is OK. The cache id
 * joins a fixed prefix, the current user id and the ids passed to setIds. setIds must therefore be
 * called before getCacheId or toCache if the id is to include them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class GetResultPagesResponse extends BaseResponse implements Cache.Cacheable {

    public static class ArticleItem extends Model {
        public String userName;
        public Uri avatar;
        public String description;
        public String title;
        public Uri url;
        public Uri deeplink;
    }

    public static class ResultListItem extends Model {
        public String actionTip;
        public String action;
        public ArrayList<ArticleItem> items;
    }


    public GetResultPagesResponse(String body) throws IOException, JSONException {
        super(body);

        // On a non-OK status resultList is left null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    private List<ResultListItem> resultList;

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    private Iterable<String> ids;

    public void setIds(Iterable<String> _ids) {
        ids = _ids;
    }

    @Override
    public String getCacheId() {
        return buildCacheId(ids);
    }

    public static String buildCacheId(Iterable<String> _ids) {
        // For user id 42 and ids [a, b] the result is ListPostByLookAct_42_a_b. With null ids it
        // is ListPostByLookAct_42.
        StringBuilder builder = new StringBuilder("ListPostByLookAct_");
        builder.append(AccountManager.getUserId());
        if (_ids != null) {
            for (String id : _ids) {
                builder.append("_");
                builder.append(id);
            }
        }
        return builder.toString();
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheId();
        cache.type = getClass().getName();
        cache.lastModified = new Date();
        // The cached data is the JSON that BaseResponse parsed, and lastModified is the time
        // toCache runs.
        cache.data = getJson();
        return cache;
    }
}
