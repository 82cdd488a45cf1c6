/*
 * SeekBar that replaces the platform's accessibility output with its own spoken text. The node
 * reports class View with no description, and events lose their text, item count and index. When
 * the bar gains accessibility focus or is selected, it announces its content description followed
 * by the progress mapped through a ProgressConverter. Announcements are posted, so they run after
 * the event is handled and read the progress at that time. setOnSeekBarChangeListener stores the
 * caller's listener and installs a wrapper that forwards each callback while a listener is set.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {
   /**
    * Starts as identity, so raw progress is announced until setConverter is called.
    */
   private AccessibilitySeekBar.ProgressConverter converter = AccessibilitySeekBar.IDENTITY_CONVERTER;
   private SeekBar.OnSeekBarChangeListener seekBarChangeListener;
   
   public AccessibilitySeekBar(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   
   public AccessibilitySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }
   
   public void setConverter(AccessibilitySeekBar.ProgressConverter converter) {
      // Null falls back to identity, so the announce methods never see a null converter.
      this.converter = converter == null ? AccessibilitySeekBar.IDENTITY_CONVERTER : converter;
   }
   
   @Override
   public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
      // Storing before installing the wrapper means the wrapper forwards to the latest listener;
      // passing null installs a wrapper that forwards nothing.
      this.seekBarChangeListener = l;
      super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (AccessibilitySeekBar.this.seekBarChangeListener != null) {
               AccessibilitySeekBar.this.seekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }
            
         }
         
         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            if (AccessibilitySeekBar.this.seekBarChangeListener != null) {
               AccessibilitySeekBar.this.seekBarChangeListener.onStartTrackingTouch(seekBar);
            }
            
         }
         
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            if (AccessibilitySeekBar.this.seekBarChangeListener != null) {
               AccessibilitySeekBar.this.seekBarChangeListener.onStopTrackingTouch(seekBar);
            }
            
         }
      });
   }
   
   @Override
   public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      // The node carries neither the SeekBar class name nor a description; spoken text comes from
      // the posted announcements.
      info.setClassName(View.class.getName());
      info.setContentDescription((CharSequence)null);
   }
   
   @Override
   public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
      super.onInitializeAccessibilityEvent(event);
      event.setContentDescription((CharSequence)null);
      // Clearing the text and setting item count and index to -1 removes the range and progress
      // values that the superclass fills into the event.
      event.getText().clear();
      event.setItemCount(-1);
      event.setCurrentItemIndex(-1);
      // Focus events trigger an announcement here; selection events are handled in
      // onPopulateAccessibilityEvent.
      if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
         AppContext.post(() -> {
            this.announceProgressOnInitialize();
         });
      }
      
      Log.debug("AccessibilitySeekBar", "onInitializeAccessibilityEvent " + event.getEventType());
   }
   
   private void announceProgressOnInitialize() {
      // For example, description "Intensity", progress 40 and the identity converter give
      // "Intensity 40".
      String content = this.getContentDescription() + " " + this.converter.toAccessibilityProgress(this.getProgress());
      AccessibilityText.announce(this, content);
   }
   
   @Override
   public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
      super.onPopulateAccessibilityEvent(event);
      event.setContentDescription((CharSequence)null);
      event.getText().clear();
      event.setItemCount(-1);
      event.setCurrentItemIndex(-1);
      // Only selection events announce from this method.
      if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
         AppContext.post(() -> {
            this.announceProgressOnPopulate();
         });
      }
      
      Log.debug("AccessibilitySeekBar", "onPopulateAccessibilityEvent " + event.getEventType());
   }
   
   private void announceProgressOnPopulate() {
      // Built when the posted task runs, so the text reflects the progress at that moment.
      String content = this.getContentDescription() + " " + this.converter.toAccessibilityProgress(this.getProgress());
      AccessibilityText.announce(this, content);
   }
   
   private static int identity(int i) {
      return i;
   }
   
   /**
    * Default converter: announces progress unchanged.
    */
   private static final AccessibilitySeekBar.ProgressConverter IDENTITY_CONVERTER = (i) -> {
      return identity(i);
   };
   
   @FunctionalInterface
   public interface ProgressConverter {
      /**
       * Maps raw progress to the announced number, e.g. i -> i - 50 turns 75 into 25.
       */
      int toAccessibilityProgress(int progress);
   }
}
