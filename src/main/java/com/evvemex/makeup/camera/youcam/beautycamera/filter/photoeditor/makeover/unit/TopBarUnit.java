/*
 * Drives the activity's top bar fragment. It looks up the fragment by id, hides it at once and
 * registers itself as its listener until detach() is called. The init and show methods then set
 * the title, buttons and search bar for each screen. Back clicks run a caller-supplied action; the
 * other fragment events are ignored.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.AppContext;
import com.pf.common.utility.ColorUtils;

public final class TopBarUnit implements TopBarFragment.TopBarListener {
    private final FragmentActivity activity;
    private final TopBarFragment topBarFragment;
    /**
     * Set by setBackAction and posted on back click; it stays null until a caller sets it.
     */
    private Runnable pendingCallback;

    public TopBarUnit(FragmentActivity activity) {
        this.activity = activity;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        topBarFragment = (TopBarFragment) fragmentManager.findFragmentById(R.id.fragment_topbar_panel);
        // The bar starts hidden, and initShoppingCartBar is what makes it visible.
        setTopBarHidden(true);

        topBarFragment.addListener(this);
    }

    public void setTopBarHidden(boolean hidden) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager != null && topBarFragment != null) {
            if (hidden) {
                // commitAllowingStateLoss lets the hide or show go through even after the activity
                // has saved its state, instead of throwing.
                fragmentManager.beginTransaction().hide(topBarFragment).commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().show(topBarFragment).commitAllowingStateLoss();
            }
        }
    }

    public void initShoppingCartBar() {
        topBarFragment.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        // Sets the back button type before the other buttons are reset and the search bar is
        // hidden, then shows the bar.
        topBarFragment.setBackButtonType(2);
        topBarFragment.resetButtons();
        topBarFragment.showSearchBar(false);
        setTopBarHidden(false);
    }

    /**
     * Clears the title and shows the search bar filled with the keyword. The field is disabled, so
     * it displays the keyword but cannot be edited. It does not change whether the bar is hidden.
     */
    public void showSearchWithText(String preLoadingKeyword) {
        topBarFragment.setTitle("");
        topBarFragment.setButtons(
                Integer.MIN_VALUE,
                TopBarFragment.ButtonType.DEFAULT,
                0,
                0
        );
        EditText editText = (EditText) topBarFragment.showSearchBar(true);
        topBarFragment.setSearchText(preLoadingKeyword);
        disableEditText(editText);
    }

    /**
     * Passing false leaves the current title unchanged rather than clearing it.
     */
    public void showAppNameTitle(boolean enable) {
        if (enable)
            topBarFragment.setTitle(ColorUtils.getString(R.string.app_name));
    }

    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
    }

    /**
     * Replaces any earlier action; passing null makes back clicks do nothing.
     */
    public void setBackAction(Runnable action) {
        pendingCallback = action;
    }

    /**
     * Call when the owner goes away so the fragment stops calling back into this unit.
     */
    public void detach() {
        topBarFragment.removeListener(this);
    }

    // topBarFragment listener
    @Override
    public void onEditModeChanged(View v, boolean isEdit) {
    }

    @Override
    public void onSearchTextChanged(String text) {
    }

    @Override
    public String onSearchSubmit(String text) {
        // Returns null for every submitted query.
        return null;
    }

    @Override
    public void onBackClick() {
        // The action is posted, so it runs later rather than inside the fragment's click handling.
        if (pendingCallback != null)
            AppContext.post(pendingCallback);
    }

    @Override
    public void onSearchStart() {

    }

    @Override
    public void onSearchCancel() {

    }

    @Override
    public void onRightBtnClick(View v) {

    }

    @Override
    public void onRightSubBtnClick(View v) {

    }
}
