package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.service.ShareVideoService;
import com.torletro.beautycircle.utility.VideoUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class WeChatShareHelper {
    private static void sendShareMessage(Context context, String url, Bitmap bitmap, boolean toTimeline) {
        // The app id is registered before each send.
        IWXAPI api = WXAPIFactory.createWXAPI(context, ShareActionProvider.WECHAT_APP_ID, true);
        api.registerApp(ShareActionProvider.WECHAT_APP_ID);
        WXMediaMessage.IMediaObject obj;
        try {
            // A video object for the timeline, a webpage object otherwise
            obj = toTimeline ? createVideoObject(url) : createWebpageObject(url);
        } catch (UnsupportedEncodingException e) {
            Log.e("WeChatShareHelper", "", e);
            return;
        }
        // The thumb of the share message is always 150 x 150
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        // Initialize a new WXMediaMessage
        WXMediaMessage msg = new WXMediaMessage(obj);
        msg.thumbData = GraphicsUtils.bitmapToByteArray(bitmap, true);
        msg.title = Globals.getInstance().getString(R.string.create_my_look);
        msg.description = Globals.getInstance().getString(R.string.share_wechat_video_description);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is unique per millisecond.
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        // Send share message
        if (toTimeline) {
            // 1 and 0 match WXSceneTimeline and WXSceneSession, the constants used in
            // shareImageToWeChat.
            req.scene = 1;
        } else {
            req.scene = 0;
        }
        api.sendReq(req);
    }

    /**
     * The method start to share video to WeChat's friend (SESSION) or timeline (TIMELINE).
     * @param activity a context to use.
     * @param videoUri video file uri.
     * @param shareToTimeline True means share to WeChat timeline, otherwise WeChat friends.
     */
    static void shareVideoToWeChat(Activity activity, Uri videoUri, boolean shareToTimeline) {
        // Throws NullPointerException if the uri cannot be resolved to a file path. This happens
        // before the busy session is opened.
        Log.debug("WeChatShareHelper", "startShareVideoToWeChat(): fileSize = " +
                new File(Objects.requireNonNull(FileUtils2.getFilePath(activity, videoUri))).length());
        // Show busy session
        final ViewSession busySession = (ViewSession) ((BaseFragmentActivity) activity)
                .openDefaultSession();
        final Disposable cropVideoDisposable = ShareVideoService.getShareUrl(videoUri, activity)
                .map(shareUrl -> {
                    Log.logObjects("Result:", shareUrl);
                    // An empty share url yields a failed result, which is shown as an error toast.
                    if (TextUtils.isEmpty(shareUrl)) {
                        return new ShareResult(false, null, null, null, null);
                    } else {
                        return new ShareResult(true, null, null, shareUrl,
                                VideoUtils.getVideoThumbnail(Globals.getInstance(), videoUri));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(shareResult -> {
                    if (shareResult.success) {
                        // Get the thumbnail of the share result.
                        Bitmap thumbnail = shareResult.thumbnail;

                        // Example for 300 x 200: ratio = max(0.5, 0.75) = 0.75, scaled to 225 x
                        // 150, then cropped at x = 37, y = 0 to 150 x 150.
                        if (thumbnail.getWidth() == thumbnail.getHeight()) {
                            // The thumbnail is a square, simply creates a smaller one.
                            thumbnail = Bitmap.createScaledBitmap(
                                    thumbnail,
                                    150,
                                    150,
                                    true);
                        } else {
                            // The thumbnail is not a square, resize and try to crop to the center.
                            // Find the ratio and an appropriate size to keep the shortest side at 150.
                            float ratio = Math.max(150f / thumbnail.getWidth(),
                                    150f / thumbnail.getHeight());
                            // Math.max keeps each side at least 150 when the float product
                            // truncates just below it, for example 149.99 to 149.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbnail,
                                    Math.max(150, (int)(thumbnail.getWidth() * ratio)),
                                    Math.max(150, (int)(thumbnail.getHeight() * ratio)),
                                    true);
                            // Center crop it to be a square.
                            thumbnail = Bitmap.createBitmap(
                                    scaledBitmap,
                                    Math.max((scaledBitmap.getWidth() - 150) / 2, 0),
                                    Math.max((scaledBitmap.getHeight() - 150) / 2, 0),
                                    150,
                                    150);
                        }

                        if (!shareToTimeline) {
                            // Add a video icon to indicate the thumbnail is a video when share to
                            // friend, not for timeline.
                            Bitmap videoIcon = BitmapFactory.decodeResource(activity.getResources(),
                                    R.drawable.ico_share_video);
                            Canvas canvas = new Canvas(thumbnail);
                            // The icon is drawn unscaled at the top-left corner of the 150 x 150
                            // thumbnail.
                            canvas.drawBitmap(videoIcon, 0f, 0f, null);
                        }

                        // Share the video.
                        sendShareMessage(activity, shareResult.path, thumbnail, shareToTimeline);
                    } else {
                        // Show error message.
                        ToastUtils.show((CharSequence) Globals.getInstance().getString(R.string.more_error));
                    }
                }, error -> {
                    Log.e("WeChatShareHelper", "Error", error);
                    ToastUtils.show((CharSequence) Globals.getInstance().getString(R.string.more_error));
                });
        // The dialog is shown after subscribing. A back press disposes the share chain and then
        // performs the activity's own back action.
        busySession.setVisible(true);
        busySession.showDialog(() -> {
            Log.debug("WeChatShareHelper", "OnBackPressed when busySession is showing");
            cropVideoDisposable.dispose();
            activity.onBackPressed();
            return false;
        });
    }

    static void shareImageToWeChat(Activity activity, Uri imageUri, boolean isTimeLine) {

        IWXAPI api = WXAPIFactory.createWXAPI(activity, ShareActionProvider.WECHAT_APP_ID, true);
        api.registerApp(ShareActionProvider.WECHAT_APP_ID);

        // The uri's path is used directly as a file path, so a file uri is expected.
        String currentShareImagePath = imageUri.getPath();
        WXImageObject imgObj = new WXImageObject();
        final WXMediaMessage msg = new WXMediaMessage(imgObj);
        // This only builds the thumbnail, sampled toward 150 x 150. The full image is sent by
        // path. If decoding fails, the message goes out without thumbData.
        final Bitmap shareImage = GraphicsUtils.decodeSampledBitmap(currentShareImagePath, 150, 150, 2764800, false);
        imgObj.setImagePath(currentShareImagePath);
        if(shareImage != null){
            msg.thumbData = GraphicsUtils.bitmapToByteArray(shareImage, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;

        // Send share message
        if (isTimeLine){
            // SendMessageToWX.Req.WXSceneTimeline sends the message to the timeline
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            // SendMessageToWX.Req.WXSceneSession sends the message to friends
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        api.sendReq(req);
    }

    /**
     * Build a WXMediaMessage for websites.
     * @param shareUrl video url, encoded and appended to the share page url
     * @return an implemented WXMediaMessage.IMediaObject (can be WXVideoObject, WXImageObject, ...).
     */
    private static WXMediaMessage.IMediaObject createWebpageObject(String shareUrl)
            throws UnsupportedEncodingException {
        // Initialize a new WXWebpageObject and set Website URL
        WXWebpageObject obj = new WXWebpageObject();
        // The share url is percent-encoded as UTF-8 so it forms a single query value.
        obj.webpageUrl = "https://www.videoshare.example/wechat/video/?app=ymk&videoUrl=" + URLEncoder.encode(shareUrl, "UTF-8");
        return obj;
    }

    /**
     * Build a WXMediaMessage for video.
     * @param videoUrl video url to share.
     * @return an implemented WXMediaMessage.IMediaObject (can be WXVideoObject, WXImageObject, ...).
     */
    private static WXMediaMessage.IMediaObject createVideoObject(String videoUrl) {
        // Initialize a new WXVideoObject and set video URL
        WXVideoObject obj = new WXVideoObject();
        obj.videoUrl = videoUrl;
        return obj;
    }

    /**
     * Result of preparing a video in {@link #shareVideoToWeChat(Activity, Uri, boolean)}.
     * <p>
     *     A result of the share action contains the basic info to share on WeChat.
     * </p>
     */
    public static final class ShareResult {
        final Uri uri;
        final Uri thumbUri;
        final String path;
        final Bitmap thumbnail;

        /**
         * When success is false, every other field is null.
         */
        final boolean success;

        /** Create a result object. */
        public ShareResult(
                boolean success,
                Uri uri,
                Uri thumbUri,
                String path,
                Bitmap thumbnail) {
            this.uri = uri;
            this.thumbUri = thumbUri;
            this.path = path;
            this.thumbnail = thumbnail;
            this.success = success;
        }
    }


}
