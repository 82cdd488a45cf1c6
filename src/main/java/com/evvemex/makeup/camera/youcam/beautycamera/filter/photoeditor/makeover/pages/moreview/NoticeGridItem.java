/*
 * Compound view that inflates the notice grid item layout into itself and exposes setters for its
 * date, version and feature text and its new icon. The two arrow methods each show one arrow and
 * hide the other, so after either call exactly one arrow is visible. Both constructors call
 * initViews, which looks up every child view; the setters rely on those references and fail if the
 * layout lacks an id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.util.Objects;

public class NoticeGridItem extends RelativeLayout
{
    private View newIconView;
    private ImageView arrowUpView;
    private ImageView arrowDownView;
    private TextView dateView;
    private TextView versionView;
    private TextView featureView;
    /**
     * Kept for initViews, which needs it to get the layout inflater.
     */
    protected final Context context;

    public NoticeGridItem(Context context)
    {
        super(context);
        this.context = context;
        initViews();
    }

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Overridable, but runs from the constructors; requireNonNull throws if the context provides
     * no layout inflater service.
     */
    protected void initViews()
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(inflater).inflate(R.layout.notice_grid_item, this);
        newIconView = view.findViewById(R.id.NoticeItemNewIcon);
        arrowUpView = view.findViewById(R.id.NoticeItemArrowUp);
        arrowDownView = view.findViewById(R.id.NoticeItemArrowDown);
        dateView = view.findViewById(R.id.NoticeItemDate);
        versionView = view.findViewById(R.id.NoticeItemVersion);
        featureView = view.findViewById(R.id.NoticeItemFeature);
    }

    public void showArrowUp()
    {
        arrowUpView.setVisibility(View.VISIBLE);
        arrowDownView.setVisibility(View.GONE);
    }

    public void showArrowDown()
    {
        arrowUpView.setVisibility(View.GONE);
        arrowDownView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(int visibility)
    {
        newIconView.setVisibility(visibility);
    }

    public void setDate(String date)
    {
        dateView.setText(date);
    }

    public void setVersion(String version)
    {
        versionView.setText(version);
    }

    public void setFeature(String feature)
    {
        featureView.setText(feature);
    }
}
