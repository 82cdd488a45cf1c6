package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView;

import android.graphics.RectF;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.EventTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.EventTemplateDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.io.ByteStreams;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * The collage templates kept on disk. A template is the folder files/collage/&lt;skuId&gt;/&lt;owner&gt;/&lt;guid&gt;/
 * (owner: a brand id, a share target, an event id or "" for the app's own): its listing JSON (template.json, as
 * the server lists it, with "slots": [[left, top, right, bottom], ...] as fractions of the frame) and
 * the files of its zip, among them the frame image frame.png.
 */
public final class CollageTemplateSource {

    /** Kinds of template; the maps below are keyed by kind, then by photo-slot count. */
    public enum ItemType { CLASSIC, MAGAZINE }

    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    /** One map, read under both names: the default sku's own templates, by kind and slot count. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> classicTemplates = new EnumMap<>(ItemType.class);
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> magazineTemplates = classicTemplates;

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    public static File getFolder(long skuId, String owner) {
        return new File(AppContext.getContext().getFilesDir(), "collage/" + skuId + "/" + owner);
    }

    /** (Re)reads the default sku's own templates into the maps. */
    public synchronized void load() {
        classicTemplates.clear();
        for (CollageTemplate template : read(getFolder(VendorEntry.SkuClock.getDefaultId(), ""))) {
            HashMap<Integer, List<CollageTemplate>> bySlots = classicTemplates.get(template.type);
            if (bySlots == null) {
                classicTemplates.put(template.type, bySlots = new HashMap<>());
            }
            List<CollageTemplate> list = bySlots.get(template.slots.size());
            if (list == null) {
                bySlots.put(template.slots.size(), list = new ArrayList<>());
            }
            list.add(template);
        }
    }

    public List<CollageTemplate> findTemplates(long skuId, String shareTargetId) {
        return read(getFolder(skuId, shareTargetId));
    }

    public List<CollageTemplate> getTemplatesByBrand(Long skuId, String brandId) {
        return read(getFolder(skuId, brandId));
    }

    /** The templates of the given guids that are on disk, whatever their sku and owner, in guid order. */
    public List<CollageTemplate> getTemplatesByIds(List<String> guids) {
        List<CollageTemplate> all = new ArrayList<>();
        File[] skus = new File(AppContext.getContext().getFilesDir(), "collage").listFiles();
        for (File sku : skus != null ? skus : new File[0]) {
            all.addAll(read(sku));
            File[] owners = sku.listFiles();
            for (File owner : owners != null ? owners : new File[0]) {
                all.addAll(read(owner));
            }
        }
        List<CollageTemplate> found = new ArrayList<>();
        for (String guid : guids) {
            for (CollageTemplate template : all) {
                if (template.guid.equals(guid)) {
                    found.add(template);
                    break;
                }
            }
        }
        return found;
    }

    /** Lists the brand's collages (the setting's guids) and stores each template under the brand. */
    public Completable downloadTemplates(final long skuId, final String brandId) {
        Collection<String> guids = new LinkedHashSet<>(ConsultationModeUnit.getBrandSetting().getCollageGuids());
        guids.addAll(ConsultationModeUnit.getBrandSetting().getStoreCollageGuids());
        return new NetworkRequests.ConsultationListRequest(new ArrayList<>(guids)).execute()
                .flatMapCompletable(entities -> Completable.fromAction(() -> {
                    for (CollageEntity entity : entities) {
                        install(getFolder(skuId, brandId), entity);
                    }
                }));
    }

    /** Lists the event's collages, stores each under the event and links it to the event (its EventTemplate row). */
    public Completable downloadEventTemplates(final long skuId, final String eventId) {
        return RequestBuilderHelper.eventCollageTask(eventId).toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .flatMapCompletable(response -> Completable.fromAction(() -> {
                    for (CollageEntity entity : response.getCollages()) {
                        install(getFolder(skuId, eventId), entity);
                        EventTemplateDao.deleteTemplate(AppContextHolder.getWritableDatabase(), eventId, entity.getKey());
                        EventTemplateDao.insertTemplate(AppContextHolder.getWritableDatabase(), new EventTemplate(eventId, entity.getKey()));
                    }
                }));
    }

    private static void install(File folder, CollageEntity entity) throws Exception {
        File dir = new File(folder, entity.getKey());
        URI uri = entity.getDownloadUri();
        if (!dir.mkdirs() && !dir.isDirectory() || uri == null) {
            throw new IllegalStateException("cannot store collage " + entity.getKey());
        }
        try (ZipInputStream zip = new ZipInputStream(uri.toURL().openStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                    continue;
                }
                file.getParentFile().mkdirs();
                save(zip, file);
            }
        }
        save(new ByteArrayInputStream(entity.getValue().toString().getBytes("UTF-8")), new File(dir, "template.json"));
    }

    /**
     * Writes the file whole beside its place and then moves it there: the activation and the content
     * download may store the same brand's templates at once, and a reader never sees a half-written file.
     */
    private static void save(InputStream in, File file) throws Exception {
        File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        try (OutputStream out = new FileOutputStream(part)) {
            ByteStreams.copy(in, out);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The complete templates in the folder (JSON, frame and at least one slot); others are skipped. */
    private static List<CollageTemplate> read(File folder) {
        List<CollageTemplate> templates = new ArrayList<>();
        File[] dirs = folder.listFiles();
        for (File dir : dirs != null ? dirs : new File[0]) {
            try {
                File json = new File(dir, "template.json");
                File frame = new File(dir, "frame.png");
                if (!json.isFile() || !frame.isFile()) {
                    continue;
                }
                CollageTemplate template = new CollageTemplate(new CollageEntity(new JSONObject(
                        new String(Files.readAllBytes(json.toPath()), "UTF-8"))), frame);
                if (!template.slots.isEmpty()) {
                    templates.add(template);
                }
            } catch (Exception e) {
                Log.w("CollageTemplateSource", "bad template " + dir, e);
            }
        }
        return templates;
    }

    /** A frame image with the photo slots drawn into it. */
    public static final class CollageTemplate {
        public final String guid;
        /** The page id that events log and sku properties name: the template's guid. */
        public final String key;
        public final ItemType type;
        public final File frame;
        public final List<RectF> slots = new ArrayList<>();

        CollageTemplate(CollageEntity entity, File frame) throws Exception {
            this.guid = entity.getKey();
            this.key = entity.getKey();
            this.type = "magazine".equalsIgnoreCase(entity.getType()) ? ItemType.MAGAZINE : ItemType.CLASSIC;
            this.frame = frame;
            JSONArray array = entity.getValue().optJSONArray("slots");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONArray r = array.getJSONArray(i);
                slots.add(new RectF((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3)));
            }
        }
    }
}
