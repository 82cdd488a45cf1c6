/*
 * Sends share content (a target app, an image URI, a subject and text) to a chosen social or
 * messaging app. share dispatches on the content's Target to a routine for that app. Most routines
 * first ask the package manager for an ACTION_SEND image activity whose package starts with the
 * target's package name. If none is found they open the store page for that package; otherwise
 * they pass the URI to a ShareActionProvider share type or start the intent themselves. Email and
 * messages skip this lookup and carry the subject and text as URI query parameters.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareUtils {

    /**
     * Has no setters after building; the share routines read its fields directly.
     */
    public static class ShareContent {
        public static class ShareContentBuilder {

            private Target target;
            /**
             * The URI, subject and content default to an empty Uri and empty strings, but target
             * starts as null and must be set before share, which switches on it.
             */
            private Uri uri = new Uri.Builder().build();
            private String subject = "";
            private String content = "";

            public ShareContentBuilder() {
            }

            public ShareContentBuilder setTarget(Target target) {
                this.target = target;
                return this;
            }

            public ShareContentBuilder setSubject(String s) {
                this.subject = s;
                return this;
            }

            public ShareContentBuilder setContent(String s) {
                this.content = s;
                return this;
            }

            public ShareContentBuilder setUri(Uri uri) {
                this.uri = uri;
                return this;
            }

            public ShareContent build() {
                return new ShareContent(this);
            }

        }

        private final Uri uri;
        private String subject = "";
        private String content = "";
        private final Target target;

        private ShareContent(ShareContentBuilder builder) {
            this.target = builder.target;
            this.subject = builder.subject;
            this.content = builder.content;
            this.uri = builder.uri;
        }

    }


    /**
     * OTHERS, and any ShareActionType missing from this map, resolve to Target.NONE.
     */
    private static final Map<ShareActionProvider.ShareActionType, Target> targetByShareType =ImmutableMap.<ShareActionProvider.ShareActionType, Target>builder()
            .put(ShareActionProvider.ShareActionType.FACEBOOK, Target.FACEBOOK_ME)
            .put(ShareActionProvider.ShareActionType.TWITTER, Target.TWITTER)
            .put(ShareActionProvider.ShareActionType.INSTAGRAM, Target.INSTAGRAM)
            .put(ShareActionProvider.ShareActionType.INSTAGRAM_STORIES, Target.INSTAGRAM_STORIES)
            .put(ShareActionProvider.ShareActionType.WECHAT, Target.WECHAT)
            .put(ShareActionProvider.ShareActionType.WECHAT_MOMENT, Target.WECHAT_MOMENT)
            .put(ShareActionProvider.ShareActionType.EMAIL, Target.EMAIL)
            .put(ShareActionProvider.ShareActionType.MESSAGES, Target.MESSAGES)
            .put(ShareActionProvider.ShareActionType.WEIBO, Target.WEIBO)
            .put(ShareActionProvider.ShareActionType.U, Target.U)
            .put(ShareActionProvider.ShareActionType.OTHERS, Target.NONE)
            .build();

    public static Target getTarget(ShareActionProvider.ShareActionType shareActionType) {
        // A null or unmapped type gives NONE instead of null.
        final Target target = targetByShareType.get(shareActionType);
        return target != null ? target : Target.NONE;
    }

    public static void share(Activity activity, ShareContent shareContent) {
        // Both Instagram targets and Twitter use the generic intent path. Both WeChat targets go
        // to one routine that switches on the target again. NONE has no case, so sharing with it
        // does nothing.
        switch (shareContent.target){
            case INSTAGRAM:
            case INSTAGRAM_STORIES:
            case TWITTER:
                shareByIntent(activity, shareContent);
                break;
            case EMAIL:
                shareByEmail(activity, shareContent);
                break;
            case WECHAT:
                shareByWeChat(activity, shareContent);
                break;
            case WECHAT_MOMENT:
                shareByWeChat(activity, shareContent);
                break;
            case WEIBO:
                shareByWeibo(activity, shareContent);
                break;
            case FACEBOOK_ME:
                shareByFacebook(activity, shareContent);
                break;
            case U:
                shareByU(activity, shareContent);
                break;
            case MESSAGES:
                shareByMessages(activity, shareContent);
                break;
        }
    }

    private static void shareByEmail(Activity activity, ShareContent shareContent) {
        // There is no installed-app check on this path; the provider receives the URI with the
        // subject and text attached as query parameters.
        ShareActionProvider.ConsultationShareProvider provider = new ShareActionProvider.ConsultationShareProvider(activity);
        Uri uri = buildEmailUri(shareContent.uri, shareContent.subject, shareContent.content);
        ShareActionProvider.ShareActionType.EMAIL.share(provider, Collections.singletonList(uri));
    }

    private static void shareByMessages(Activity activity, ShareContent shareContent) {
        ShareActionProvider.ConsultationShareProvider provider = new ShareActionProvider.ConsultationShareProvider(activity);
        // Uses the same query parameters as email for the messages share.
        Uri uri = buildEmailUri(shareContent.uri, shareContent.subject, shareContent.content);
        ShareActionProvider.ShareActionType.MESSAGES.share(provider, Collections.singletonList(uri));
    }

    private static Uri buildEmailUri(Uri uri, String subject, String content) {

        // Both parameters are added only when EMAIL_SUBJECT is absent. A URI that already carries
        // a subject is returned unchanged, even if it has no EMAIL_CONTENT.
        if (uri.getQueryParameter("EMAIL_SUBJECT") == null) {
            return uri.buildUpon()
                    .appendQueryParameter("EMAIL_SUBJECT", subject)
                    .appendQueryParameter("EMAIL_CONTENT", content)
                    .build();
        }
        return uri;
    }

    private static void shareByWeChat(Activity activity, ShareContent shareContent) {
        // This intent is only used to find an installed handler and is never started; the actual
        // share goes through the provider.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/*");

        final ResolveInfo target = findTargetActivity(shareIntent,  shareContent);
        if (target == null) {
            openStore(activity,  shareContent);
            return;
        }

        ShareActionProvider.ImageEditShareProvider provider = new ShareActionProvider.ImageEditShareProvider(activity);
        // Any target other than WECHAT shares to Moments; when reached through share, that can
        // only be WECHAT_MOMENT.
        switch (shareContent.target) {
            case WECHAT:
                ShareActionProvider.ShareActionType.WECHAT.share(provider, Collections.singletonList(shareContent.uri));
                break;
            case WECHAT_MOMENT:
            default:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(provider, Collections.singletonList(shareContent.uri));
                break;
        }
    }

    private static void shareByWeibo(Activity activity, ShareContent shareContent) {
        // As on the WeChat path, the intent only tests whether a handler is installed.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/*");

        final ResolveInfo target = findTargetActivity(shareIntent, shareContent);
        if (target == null) {
            openStore(activity, shareContent);
            return;
        }

        ShareActionProvider.ImageEditShareProvider provider = new ShareActionProvider.ImageEditShareProvider(activity);
        ShareActionProvider.ShareActionType.WEIBO.share(provider, Collections.singletonList(shareContent.uri));
    }

    private static void shareByFacebook(Activity activity, ShareContent shareContent) {
        // A non-empty label suffix for this type stops the share and shows the suffix as a toast
        // before any lookup; for the cast to succeed, the activity must be a BaseFragmentActivity.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.FACEBOOK.getLabelSuffix())) {
            ((BaseFragmentActivity) activity).showToast(ShareActionProvider.ShareActionType.FACEBOOK.getLabelSuffix());
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        final ResolveInfo target = findTargetActivity(shareIntent, shareContent);
        if (target == null) {
            openStore(activity, shareContent);
            return;
        }

        ShareActionProvider.ImageEditShareProvider provider = new ShareActionProvider.ImageEditShareProvider(activity);
        ShareActionProvider.ShareActionType.FACEBOOK.share(provider, Collections.singletonList(shareContent.uri));
    }

    private static void shareByU(Activity activity, ShareContent shareContent) {
        // The same guard as on the Facebook path, using the U type's suffix.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.U.getLabelSuffix())) {
            ((BaseFragmentActivity) activity).showToast(ShareActionProvider.ShareActionType.U.getLabelSuffix());
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        final ResolveInfo target = findTargetActivity(shareIntent, shareContent);
        if (target == null) {
            openStore(activity, shareContent);
            return;
        }

        ShareActionProvider.ImageEditShareProvider provider = new ShareActionProvider.ImageEditShareProvider(activity);
        ShareActionProvider.ShareActionType.U.share(provider, Collections.singletonList(shareContent.uri));
    }

    private static void shareByIntent(Activity activity, ShareContent shareContent) {
        // The only path that starts an activity itself. The text goes in EXTRA_TEXT, the image
        // goes in EXTRA_STREAM as a content URI, and the read-permission flag lets the receiving
        // app open that URI.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent.content);
        shareIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(shareContent.uri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");

        final ResolveInfo target = findTargetActivity(shareIntent, shareContent);
        if (target != null) {
            // Restricts the intent to the matched app's package so that no other share handler
            // receives it.
            shareIntent.setPackage(target.activityInfo.packageName);
            activity.startActivity(shareIntent);
        } else {
            openStore(activity, shareContent);
        }
    }

    private static ResolveInfo findTargetActivity(Intent shareIntent,  ShareContent shareContent) {
        PackageManager pm = Globals.getInstance().getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, which
        // implicit startActivity calls require.
        final List<ResolveInfo> shareResolveInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : shareResolveInfoList) {
            // The package name is lowercased with a fixed locale, so the comparison does not
            // change with the device language. The first result whose package starts with the
            // target's name wins; a prefix match is enough.
            final String packageName = resolveInfo.activityInfo.packageName.toLowerCase(Locale.US);
            if (packageName.startsWith(shareContent.target.packageName)) {
                return resolveInfo;
            }
        }
        return null;
    }

    private static void openStore(Activity activity, ShareContent shareContent) {

        // Builds a market details URI from the target's package name and hands it to the
        // action-URL helper.
        String target = "market://details?id=" + shareContent.target.packageName;
        try {
            ActionUrlHelper.startActivityByActionUrl(target, activity, new Intent());
        } catch (Throwable e) {
            Log.debug("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logDebugWithError("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Each target holds the package-name prefix used both to find its installed app and to open
     * its store page. The two Instagram targets share a package, as do the two WeChat targets, so
     * each pair resolves to the same app.
     */
    public enum Target {
        FACEBOOK_ME("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        INSTAGRAM("com.instagram.android"),
        INSTAGRAM_STORIES("com.instagram.android"),
        WECHAT("com.tencent.mm"),
        WECHAT_MOMENT("com.tencent.mm"),
        WEIBO("com.sina.weibo"),
        EMAIL("com.android.email"),
        MESSAGES("com.android.mms"),
        U("xxxxxxxxxxxxxxxxxx"),
        NONE("");

        private final String packageName;

        Target(String packageName) {
            this.packageName = packageName;
        }
    }

}
