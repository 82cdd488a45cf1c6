package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stands in for the maker's widget library: an image view that decodes file URIs itself and loads http(s) URIs off the main thread. */
public class PfImageView extends ImageView {
    private Uri pending;

    public PfImageView(Context context) {
        super(context);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        pending = uri;
        String scheme = uri == null ? null : uri.getScheme();
        if ("file".equals(scheme)) {
            setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
            return;
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            super.setImageURI(uri);
            return;
        }
        setImageDrawable(null);
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try (InputStream in = c.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                Log.w("PfImageView", "load " + uri, e);
            }
            Bitmap result = bitmap;
            post(() -> {
                if (uri.equals(pending) && result != null) {
                    setImageBitmap(result);
                }
            });
        }, "PfImageView").start();
    }
}
