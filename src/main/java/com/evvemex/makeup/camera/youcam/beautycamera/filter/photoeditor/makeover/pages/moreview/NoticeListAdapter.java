/*
 * Feeds an expandable list of notices, where each group row is one notice and its single child row
 * shows that notice's description and action button. Notices arrive in pages: the constructor
 * starts the first request, and getGroupView asks for the next page when the last row is drawn.
 * Every request ends in successHandler, which appends ids to groupIds and entities to
 * groupEntities, or in errorHandler, which empties the list and shows a network error. Group
 * positions are stored as view tags so the action button's listener can find its notice again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.NoticeItemClick;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.NoticeItemUrlClick;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.notice.NoticeEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Row order comes from groupIds, while groupEntities maps each id to its notice; getGroup joins
 * the two and returns null when an id has no entity.
 */
public class NoticeListAdapter extends BaseExpandableListAdapter {
   private final BaseFragmentActivity activity;
   /**
    * Ids in arrival order; its size also sets where the next page starts.
    */
   private final List<Long> groupIds = new ArrayList();
   private final View.OnClickListener clickListener;
   private final NetworkManager badgeManager = NetworkManager.getInstance();
   /**
    * Group count at the last page request, so redrawing the last row while that page is in flight
    * does not request it again; with 20 rows it becomes 20 and blocks until the count changes.
    */
   private int lastRequestedCount;
   private final Map<Long, NoticeEntity> groupEntities = new HashMap();
   /**
    * Starts true so the first paging check can pass; cleared once an empty page arrives.
    */
   private boolean hasMore = true;
   private final Consumer<MoreMakeupResponse> successHandler = new Consumer() {
      public void handleNotices(MoreMakeupResponse response) {
         Collection notices = response.getNotices();
         Iterator iterator = notices.iterator();

         while(iterator.hasNext()) {
            NoticeEntity notice = (NoticeEntity)iterator.next();
            long id = notice.getId();
            // An id received twice is added twice here, while the map keeps only the later entity,
            // so both rows show that entity.
            NoticeListAdapter.this.groupIds.add(Long.valueOf(id));
            NoticeListAdapter.this.groupEntities.put(Long.valueOf(notice.getId()), notice);
         }

         // Only an empty page ends paging; a short but non-empty page keeps it going.
         NoticeListAdapter.this.hasMore = notices.size() > 0;
         if(NoticeListAdapter.this.latestVersion != response.getLatestVersion()) {
            NoticeListAdapter.this.latestVersion = response.getLatestVersion();
         }

         // Redrawing may reach getGroupView for the new last row and start the next page.
         NoticeListAdapter.this.notifyDataSetChanged();
      }

      @Override
      public void accept(Object o) throws Exception {
         this.handleNotices((MoreMakeupResponse) o);
      }
   };

   /**
    * Latest version reported by the most recent successful response.
    */
   private long latestVersion;
   private final Consumer<Throwable> errorHandler = new Consumer() {
      public void handleError(Throwable error) throws Exception {
         // The message is built from the error's cause, not from the error itself.
         NoticeListAdapter.this.showErrorMessage(YMKNetworkAPI.getErrorMessage(error.getCause()));
      }

      @Override
      public void accept(Object o) throws Exception {
         this.handleError((Throwable)o);
      }
   };
   private final View.OnClickListener actionClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // The tag is the group position set in getChildView.
         Integer position = (Integer)view.getTag();
         NoticeEntity notice = (NoticeEntity)NoticeListAdapter.this.getGroup(position);
         String actionUrl = notice.getActionUrl();
         (new NoticeItemUrlClick(notice.getId())).send();

         // Any Throwable from opening the URL is caught, logged to both logs and answered with a
         // dialog whose button only closes it.
         try {
            ActionUrlHelper.startActivityByActionUrl(actionUrl, Globals.getInstance().getActivity(Globals.ActivityType.Notice), new Intent());
         } catch (Throwable error) {
            Log.error("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", error);
            ConsultationLogger.logDebugWithError("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", error);
            ActionUrlHelper.showMessageDialog(NoticeListAdapter.this.activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            });
         }

      }

   };

   /**
    * The first load starts during construction, so the notice screen must already be able to show
    * its waiting cursor.
    */
   public NoticeListAdapter(BaseFragmentActivity activity, View.OnClickListener clickListener) {
      this.activity = activity;
      this.clickListener = clickListener;
      this.loadNotices();
   }

   private void loadNotices() {
      this.showWaitingCursor();
      // DefaultRequest runs first and its result is discarded by flatMap, which then fetches the
      // first page; doFinally hides the cursor whether the chain succeeds, fails or is disposed.
      this.activity.addDisposable((new NetworkRequests.DefaultRequest()).execute().flatMap(new Function() {
         public SingleSource<MoreMakeupResponse> fetchNotices(NoticeRequest request) throws Exception {
            return NoticeListAdapter.this.fetchNoticePage();
         }

         @Override
         public Object apply(Object o) throws Exception {
            return this.fetchNotices((NoticeRequest)o);
         }
      }).compose(RxHangUpSingle.create(PermissionChecker.of(this.activity))).doFinally(new Action() {
         @Override
         public void run() throws Exception {
            NoticeListAdapter.this.hideWaitingCursor();
         }
      }).subscribe(this.successHandler, this.errorHandler));
   }

   private Single<MoreMakeupResponse> fetchNoticePage() {
      // Start index is 1-based: with no notices loaded it asks from 1, after 20 it asks from 21.
      // The date is fixed at epoch zero.
      int startIndex = this.groupIds.size() + 1;
      return (new NetworkRequests.DatedResultRequest(new Date(0L), startIndex)).execute();
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      return 0L;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      // Every notice has exactly one child row.
      return 1;
   }

   @Override
   public int getGroupCount() {
      return this.groupIds.size();
   }

   @Override
   public Object getGroup(int groupPosition) {
      long groupId = this.getGroupId(groupPosition);
      return this.groupEntities.containsKey(Long.valueOf(groupId))?this.groupEntities.get(Long.valueOf(groupId)):null;
   }

   @Override
   public long getGroupId(int groupPosition) {
      // Throws IndexOutOfBoundsException when the position is not below the group count.
      return this.groupIds.get(groupPosition);
   }

   @Override
   public boolean hasStableIds() {
      // Ids are reported as unstable, so the list does not rely on them across data changes.
      return false;
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      NoticeEntity notice = (NoticeEntity)this.getGroup(groupPosition);
      Long groupId = Long.valueOf(this.getGroupId(groupPosition));
      NoticeGridItem item;
      if(convertView != null) {
         // Reused rows are cast to NoticeGridItem, the only group view this adapter creates.
         item = (NoticeGridItem)convertView;
      } else {
         item = new NoticeGridItem(this.activity);
      }

      // The position is rewritten on each bind because reused rows move between positions.
      item.setTag(Integer.valueOf(groupPosition));
      long lastSeenId = this.badgeManager.getNewBadgeState().getLastSeenId(NewBadgeState.BadgeViewType.NoticeView);
      // An invisible icon keeps its space in the row.
      // A notice counts as new when its id is above the last seen id.
      item.setNewIconVisibility(groupId > lastSeenId?View.VISIBLE:View.INVISIBLE);
      // Without an entity the row keeps the feature and date left by its previous use.
      if(notice != null) {
         item.setFeature(notice.getFeature());
         item.setDate(notice.getDate().toString());
      }

      // Request the next page once the last group is shown.
      if(this.hasMore && groupPosition >= this.getGroupCount() - 1 && this.lastRequestedCount != this.getGroupCount()) {
         this.lastRequestedCount = this.getGroupCount();
         // Paging shows no cursor, yet doFinally still calls hideWaitingCursor, which is harmless
         // when none is shown.
         this.activity.addDisposable(this.fetchNoticePage().compose(RxHangUpSingle.create(PermissionChecker.of(this.activity))).doFinally(new Action() {
            @Override
            public void run() throws Exception {
               NoticeListAdapter.this.hideWaitingCursor();
            }
         }).subscribe(this.successHandler, this.errorHandler));
      }

      // The arrow follows the expanded state on every bind.
      if(isExpanded) {
         item.showArrowUp();
      } else {
         item.showArrowDown();
      }

      return item;
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      // The child shares its group's notice.
      return this.getGroup(groupPosition);
   }

   @Override
   public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      NoticeEntity notice = (NoticeEntity)this.getChild(groupPosition, childPosition);
      NoticeGridItemChild child;
      if(convertView != null) {
         child = (NoticeGridItemChild)convertView;
      } else {
         child = new NoticeGridItemChild(this.activity);
         // The listener is attached only to new views; reused views already carry it.
         child.setActionOnclickListener(this.actionClickListener);
      }

      // Refreshed on each bind so the action listener reads the current position.
      child.setTag(Integer.valueOf(groupPosition));
      child.setFeatureDescription(notice.getDescription());
      child.setActionName(notice.getActionName());
      child.showAction(true);
      return child;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Child rows cannot be selected; only the action button reacts.
      return false;
   }

   private void showWaitingCursor() {
      WaitingCursorHelper.showWaitingCursor(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
   }

   private void hideWaitingCursor() {
      // Hiding is skipped once the notice activity is destroyed.
      if(!WaitingCursorHelper.isActivityDestroyed(Globals.ActivityType.Notice)) {
         WaitingCursorHelper.hideWaitingCursor(Globals.ActivityType.Notice);
      }

   }

   private void showErrorMessage(String message) {
      // Clearing first leaves an empty list behind the error view; clickListener is passed on to
      // that view.
      this.clearNotices();
      WaitingCursorHelper.showNetworkError(Globals.ActivityType.Notice, this.clickListener, message);
   }

   public void clearNotices() {
      // Only groupIds is cleared; groupEntities, hasMore and lastRequestedCount keep their values.
      this.groupIds.clear();
      this.notifyDataSetChanged();
   }


   @Override
   public void onGroupExpanded(int groupPosition) {
      // Expanding a group sends a click event, and only when its entity is present in the map.
      long groupId = this.getGroupId(groupPosition);
      NoticeEntity notice = this.groupEntities.get(Long.valueOf(groupId));
      if(notice != null) {
         long noticeId = notice.getId();
         (new NoticeItemClick(noticeId)).send();
      }

   }
}
