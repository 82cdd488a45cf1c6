/*
 * Provides the FaceMe model folder under the download folder and downloads it when signature.txt
 * is missing. The existence check and the folder deletion run when loadModel is called, not when
 * the returned Single is subscribed. A missing signature leads to a list request for one fixed
 * key. The first returned item's zip is then downloaded, with retries, unzipped into the model
 * folder and deleted. The Single emits the folder itself, never an individual file.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.faceme;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkLimits;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

public enum FaceMeInitHelper {
   /**
    * The single enum constant serves as the shared instance.
    */
   Instance;
   
   private static final String modelDirectory;
   private boolean isInitSharedObjects;
   
   static {
      // Computed once at class load; the trailing slash lets ensureModel append file names
      // directly.
      modelDirectory = DownloadFolderHelper.getDownloadFolder() + "/faceme_model/";
   }
   
   public Single<File> loadModel() {
      return this.ensureModel("signature.txt");
   }
   
   // Without the signature file the model folder is cleared and the model is downloaded again.
   private Single<File> ensureModel(String signature) {
      if (!(new File(modelDirectory + signature)).exists()) {
         FileUtils2.delete(new File(modelDirectory));
         return downloadModel("FACEME_ANDROID_MODEL_3_4_0");
      }
      // The folder is emitted at once with no network work.
      return Single.just(new File(modelDirectory));
   }
   
   private static Single<File> downloadModel(String key) {
      // The list request carries one key; map picks the first returned item and flatMap turns it
      // into a download.
      return ((new NetworkRequests.NetworkListRequest(Collections.singletonList(key))).execute()).map(response -> {
         return getFirstDownloadItem(response);
      }).flatMap((Function<DownloadResponse.DownloadItem, SingleSource<? extends File>>) (item-> {
         return startDownload(item);
      }));
   }
   
   private static DownloadResponse.DownloadItem getFirstDownloadItem(DownloadResponse response) throws Exception {
      // An empty item list becomes an IllegalArgumentException, which reaches subscribers as
      // onError.
      if (CollectionUtils2.isEmpty(response.getItems())) {
         throw new IllegalArgumentException("download item is empty");
      } else {
         // Only the first item is used; any others are ignored.
         return response.getItems().get(0);
      }
   }
   
   private static SingleSource startDownload(DownloadResponse.DownloadItem item) throws Exception {
      // A new downloader per item, always aimed at the shared model folder.
      return new FaceMeInitHelper.ModelDownloader(item.uri, new File(modelDirectory)).download();
   }
   
   
   /**
    * Downloads a zip from one URI and unpacks it into the target directory.
    */
   private static final class ModelDownloader {
      private final URI uri;
      private final File targetDirectory;
      
      private ModelDownloader(URI uri, File targetDirectory) {
         this.uri = uri;
         this.targetDirectory = targetDirectory;
      }
      
      private SingleSource fetchDownload() throws Exception {
         return this.downloadFile(this.uri);
      }
   
      Single<File> download() {
         ModelDownloader downloader = this;
         // defer builds a fresh request for each subscription, so retry(3) re-runs the whole
         // download after an error, up to four attempts in all.
         return Single.defer((Callable) ((Callable<SingleSource>) () -> downloader.fetchDownload())).retry(3L);
      }
      
      private Single<File> downloadFile(URI httpUri) throws IOException {
         ModelDownloader downloader = this;
         // The zip goes to a path derived from the URI; the request's own retry limit from
         // NetworkLimits is separate from the retry(3) in download.
         return ((new FileDownloadRequest())).setUri(httpUri).setDestination(DownloadFolderHelper.getDownloadPath(httpUri)).setRetryLimit(NetworkLimits.getRetryLimit()).setTaskManager(NetworkTaskManagerProvider.getTaskManager()).start().map(event-> {
            return downloader.unzipToDirectory(event);
         });
      }
      
      private File unzipToDirectory(DownloadCompleteEvent event) throws Exception {
         // If unzipping throws, the zip is not deleted and the error travels to download's retry.
         UnzipHelper.unzip(event.getFile(), this.targetDirectory);
         FileUtils2.delete(event.getFile());
         return this.targetDirectory;
      }
   }
}
