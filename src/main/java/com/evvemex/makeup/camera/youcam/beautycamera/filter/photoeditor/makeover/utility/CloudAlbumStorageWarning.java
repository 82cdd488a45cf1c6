/*
 * Constructing an instance shows a default toast warning that cloud album backup storage is full,
 * but only when backup is enabled and storage is full; the object keeps no state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.torletro.beautycircle.service.CloudAlbumService;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.AppContext;
import com.pf.common.utility.ToastUtils;

public class CloudAlbumStorageWarning
{ public CloudAlbumStorageWarning()
    {
        if (CloudAlbumService.isBackupEnabled() && CloudAlbumService.isStorageFull())
        {
            new ToastUtils.Builder().defaults()
                    .text(AppContext.get().getResources().getText(R.string.cloud_album_back_up_storage_full)).show();
        }
    }


}
