package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/** Template helpers: the makeup template version this app reads, new template names, colour text. */
public final class TemplateUtils {
    /** The makeup template (content) version the app reads and asks the server for. */
    public static final float VERSION = 38.0f;

    private TemplateUtils() {
    }

    /** A fresh unique name for a template the user saves. */
    public static String newTemplateName() {
        return UUID.randomUUID().toString();
    }

    /** The colour's RGB as six hex digits, e.g. 0xFFAA3300 gives "AA3300". */
    public static String toColorString(int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    /**
     * Writes the edits as a look file (JSON: the look's guid, where it may be used - ALL when not
     * given -, its strength and its effects) named after the last part of name, in the export folder; its path.
     */
    public static String exportLookFile(DataEditCenter center,
            PanelDataCenter.SupportMode mode, String name) {
        return writeLook(center, mode, name, null);
    }

    /** A template of the edits with its sample image (a look file named after the look, or a new name). */
    public static String createTemplate(DataEditCenter center,
            PanelDataCenter.SupportMode mode, String sampleImage) {
        return writeLook(center, mode, center.isLookApplied() ? center.getLookGuid() : newTemplateName(), sampleImage);
    }

    private static String writeLook(DataEditCenter center,
            PanelDataCenter.SupportMode mode, String name, String sampleImage) {
        com.google.gson.JsonObject look = new com.google.gson.JsonObject();
        look.addProperty("sample", sampleImage);
        look.addProperty("guid", center.getLookGuid());
        look.addProperty("supportMode", (mode != null ? mode : PanelDataCenter.SupportMode.ALL).name());
        look.addProperty("intensity", center.getLookIntensity());
        look.add("effects", new com.google.gson.Gson().toJsonTree(EffectUtils.getEffects(center)));
        ExportFiles.prepare();
        java.io.File file = new java.io.File(ExportFiles.getFolder(), new java.io.File(String.valueOf(name)).getName() + ".mklk");
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), java.nio.charset.StandardCharsets.UTF_8)) {
            out.write(look.toString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return file.getPath();
    }

    /** The look file of the edits zipped into the content zip folder (served to other apps); the zip's path. */
    public static String exportLookZip(DataEditCenter center,
            PanelDataCenter.SupportMode mode, String name) {
        String base = name != null ? name : center.isLookApplied() ? center.getLookGuid() : newTemplateName();
        java.io.File look = new java.io.File(writeLook(center, mode, base, null));
        ContentZipStore.folder().mkdirs();
        java.io.File zip = new java.io.File(ContentZipStore.contentZipPath(new java.io.File(base).getName() + ".zip"));
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry(look.getName()));
            java.nio.file.Files.copy(look.toPath(), out);
            out.closeEntry();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return zip.getPath();
    }

    /** What a template insert stored: its looks, palettes and patterns. */
    public static final class ProcessResult {
        private final java.util.List<com.pf.ymk.model.YMKPrimitiveData.LookData> lookInfos = new java.util.ArrayList<>();
        private final java.util.List<com.pf.ymk.model.YMKPrimitiveData.Palette> paletteInfos = new java.util.ArrayList<>();
        private final java.util.List<com.pf.ymk.model.YMKPrimitiveData.PatternData> patternInfos = new java.util.ArrayList<>();

        public java.util.List<com.pf.ymk.model.YMKPrimitiveData.LookData> getLookInfos() {
            return lookInfos;
        }

        public java.util.List<com.pf.ymk.model.YMKPrimitiveData.Palette> getPaletteInfos() {
            return paletteInfos;
        }

        public java.util.List<com.pf.ymk.model.YMKPrimitiveData.PatternData> getPatternInfos() {
            return patternInfos;
        }
    }

    /** A template insert's outcome: what was stored, or the error that stopped it. */
    public static final class Result {
        private final ProcessResult processResult;
        private final Throwable error;

        Result(ProcessResult processResult, Throwable error) {
            this.processResult = processResult;
            this.error = error;
        }

        public ProcessResult getProcessResult() {
            return processResult;
        }

        public Throwable getError() {
            return error;
        }
    }

    /** A fresh name for a look saved in a one-on-one consultation. */
    public static Single<String> generateOneOnOneLookName() {
        return Single.fromCallable(TemplateUtils::newTemplateName);
    }

    /** The index of the mask in the style (its colour row); -1 when it isn't one of them. */
    public static int colorFor(PanelDataCenter.StyleData style, com.pf.ymk.model.YMKPrimitiveData.Mask mask) {
        return style.indexOf(mask);
    }

    /** The folder downloaded templates go to. */
    public static final String folder = DownloadFolderHelper.getDownloadFolder() + "/template";

    /** The app's own template (its default looks), in its assets, as a downloaded look's makeup_template.xml. */
    public static final String DEFAULT_FOLDER = "assets://template";

    /**
     * Installs the app's default looks (source DEFAULT) while none is installed: on a fresh
     * install, or once the look store was made anew.
     */
    public static void installDefaultTemplate() {
        if (PanelDataCenter.getLookGuidsBySource(Collections.singletonList(YMKPrimitiveData.SourceType.DEFAULT),
                Arrays.asList(PanelDataCenter.SupportMode.values())).isEmpty()) {
            Result result = PanelDataCenter.insertTemplate(DEFAULT_FOLDER, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null);
            if (result.getError() != null) {
                Log.e("TemplateUtils", "installDefaultTemplate", result.getError());
            }
        }
    }

    /** One item to download: its guid (an id of the content system), its store category and the source it is stored as. */
    public static final class DownloadComponent {
        public enum Type {
            ID_SYSTEM
        }

        public final String guid;
        public final Type type;
        public final CategoryType category;
        public final com.pf.ymk.model.YMKPrimitiveData.SourceType sourceType;

        public DownloadComponent(String guid, Type type, CategoryType category,
                com.pf.ymk.model.YMKPrimitiveData.SourceType sourceType) {
            this.guid = guid;
            this.type = type;
            this.category = category;
            this.sourceType = sourceType;
        }
    }

    /** The handler a downloaded look template is stored with (LookDownloadTask). */
    public static final String LOOK_HANDLER = "look";
}
