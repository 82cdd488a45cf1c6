/*
 * Builds reversible actions that open and close busy sessions on a panel or an activity. Each
 * entry point returns a builder; offset and index are set on it and build produces the action. A
 * panel action opens a session on the panel on apply and closes it on revert. An activity action
 * resolves the activity through a callable each time, opens a session on it on apply and hides its
 * busy indicator on revert.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.ExceptionUtils;

import java.util.concurrent.Callable;

public class UnitFactory {
    /**
     * Shared action that does nothing on either call.
     */
    public static final ActivityAction noOp = new NoOpUnit();

    public static UnitBuilder fromPanel(final BaseMakeupPanel.PanelTarget panel) {
        return new UnitBuilder.PanelBuilder(ActivityIntentSource.checkNotNull(panel));
    }

    public static UnitBuilder fromActivity(final BaseFragmentActivity activity) {
        // The activity is captured once, so the action keeps acting on this same instance.
        return new UnitBuilder.CallableBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return activity;
            }
        });
    }

    public static UnitBuilder fromEditView(final EditViewActivity.BaseEditFragment fragment) {
        return new UnitBuilder.CallableBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                // The activity is asked for at each apply or revert, so the action follows
                // whichever activity the fragment holds at that moment.
                return fragment.getEditViewActivity();
            }
        });
    }

    private static abstract class ActivityUnit implements ActivityAction {
        private final Callable<BaseFragmentActivity> activityCallable;
        final int index;
        final long offset;

        /**
         * Offset and index are copied here at build time, so setter calls made on the builder
         * after build do not reach this action.
         */
        ActivityUnit(UnitBuilder.CallableBuilder builder) {
            this.activityCallable = builder.callable;
            this.index = builder.index;
            this.offset = builder.offset;
        }

        @Override
        public void onApply() {
            // A null activity from the callable skips the call, so apply and revert do nothing
            // once no activity is available.
            BaseFragmentActivity activity = ExceptionUtils.callQuietly(activityCallable);
            if (null != activity) {
                applyTo(activity);
            }
        }

        @Override
        public void onRevert() {
            BaseFragmentActivity activity = ExceptionUtils.callQuietly(activityCallable);
            if (null != activity) {
                revertTo(activity);
            }
        }

        abstract void applyTo(BaseFragmentActivity activity);

        abstract void revertTo(BaseFragmentActivity activity);

        private static class ActivityUnitImpl extends ActivityUnit {

            ActivityUnitImpl(UnitBuilder.CallableBuilder builder) {
                super(builder);
            }

            @Override
            void revertTo(BaseFragmentActivity activity) {
                activity.hideBusyIndicator();
            }

            @Override
            void applyTo(BaseFragmentActivity activity) {
                activity.openSession(offset, index);
            }
        }
    }

    public abstract static class UnitBuilder {
        /**
         * Both default to zero when their setters are never called.
         */
        long offset;
        int index;

        public UnitBuilder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public UnitBuilder setIndex(int index) {
            this.index = index;
            return this;
        }

        public abstract ActivityAction build();

        private static class CallableBuilder extends UnitBuilder {
            private final Callable<BaseFragmentActivity> callable;

            private CallableBuilder(Callable<BaseFragmentActivity> callable) {
                this.callable = callable;
            }

            @Override
            public ActivityAction build() {
                return new ActivityUnit.ActivityUnitImpl(this);
            }
        }

        private static class PanelBuilder extends UnitBuilder {
            private final BaseMakeupPanel.PanelTarget panel;

            private PanelBuilder(BaseMakeupPanel.PanelTarget panel) {
                super();
                this.panel = panel;
            }

            @Override
            public ActivityAction build() {
                // Unlike the activity units, this action reads offset and index from the builder
                // when onApply runs, so later setter calls on the builder change what it opens.
                return new ActivityAction() {
                    @Override
                    public void onApply() {
                        // The opened session is handed back to the panel, which is then asked to
                        // close it on revert.
                        panel.setSession(panel.openSession(offset, index));
                    }

                    @Override
                    public void onRevert() {
                        panel.closeSession();
                    }
                };
            }
        }
    }

    public static class NoOpUnit implements ActivityAction {
        @Override
        public void onApply() {}

        @Override
        public void onRevert() {}
    }

}
