package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * The editor opened for another app's request (through LibraryPickerActivityForIntent): on leaving,
 * the edited photo goes back to that app as the result.
 */
public class EditViewActivityForIntent extends EditViewActivity {
    @Override
    public void finish() {
        String path = getDataSource();
        if (!TextUtils.isEmpty(path)) {
            setResult(RESULT_OK, new Intent().setData(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        super.finish();
    }
}
