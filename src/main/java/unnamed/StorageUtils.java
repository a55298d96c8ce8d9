/*
 * Finds candidate storage roots from environment variables, the app's external files directories
 * or a fixed list of SD card paths, then creates a tmp directory on one of them. prepareTmpDir
 * stores its choice in a static field that getTmpPath returns, so getTmpPath gives null until a
 * prepareTmpDir call succeeds. Roots come back from a HashSet, so the order in which candidates
 * are tried is not fixed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageUtils {
    private static final Pattern SLASH = Pattern.compile("/");

    private static String tmpPath;


    /**
     * Tries each root in turn and stops at the first place where a tmp folder exists or can be
     * created. Below API 19, the folder goes directly under the root, skipping empty roots and a
     * root equal to the playlist path. From API 19, it goes inside one of the app's external files
     * directories, such as ".../Android/data/<package>/files/tmp". Directories whose path contains
     * the playlist path are skipped, and so is every directory when the root equals that path. A
     * candidate that produces no folder resets tmpPath to null.
     */
    @SuppressLint("NewApi")
    public static void prepareTmpDir(Context context, String pathPlayList) {
        String[] rootPath = StorageUtils.getStorageRoots(context);
        for (int i = 0; i < rootPath.length; i++) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (!rootPath[i].equals(pathPlayList) && !rootPath[i].equals("") ) {
                    String tmp = rootPath[i] + "/tmp";
                    File file = new File(tmp);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    if (file.exists()) {
                        tmpPath = tmp;
                        return;
                    }
                    tmpPath = null;
                }
            }else{
                File[] list = context.getExternalFilesDirs(null);
                for (File dir: list){
                    if(dir != null){
                        String name = dir.getAbsolutePath();
                        if(!pathPlayList.equals(rootPath[i]) && !name.contains(pathPlayList)){
                            String tmp = dir.getAbsolutePath() + "/tmp";
                            File file = new File(tmp);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            if (file.exists()) {
                                tmpPath = tmp;
                                return;
                            }
                        }
                        tmpPath = null;
                    }

                }
            }

        }
    }



    /**
     * Raccoglie i percorsi di archiviazione esterna conosciuti
     * @return elenco delle posizioni di archiviazione esterne (unità di archiviazione USB, schede SD, ecc.)
     */
    @SuppressLint("NewApi")
    public static String[] getStorageRoots(Context context) {
        Set<String> roots = new HashSet<>();

        // Archiviazione primaria. Proprio l'archiviazione esterna.
        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        // Archiviazione secondaria. Questa variabile di ambiente contiene il percorso principale dell'archiviazione esterna
        // montato dall'utente durante l'esecuzione.
        String secondaryStorages = System.getenv("SECONDARY_STORAGE");
        // Archiviazione emulata.
        String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Without EMULATED_STORAGE_TARGET, API 24 and up derive each root by cutting an app files
        // directory at "Android/data", so "/storage/emulated/0/Android/data/p/files" gives
        // "/storage/emulated/0/" with its trailing slash. Older versions use EXTERNAL_STORAGE, or
        // the fixed SD card list when that variable is unset.
        if (TextUtils.isEmpty(emulatedStorageTarget)) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                File[] list = context.getExternalFilesDirs(null);
                for(File filesDir : list){
                    if(filesDir != null){
                        String filesPath = filesDir.getAbsolutePath();
                        String androidData = "Android/data";
                        String rootPath = filesPath.substring(0, filesPath.indexOf(androidData));
                        roots.add(rootPath);
                    }
                }
            }else{
                if (TextUtils.isEmpty(externalStorage)) {
                    roots.addAll(Arrays.asList(getKnownSdcardPaths()));
                } else {
                    roots.add(externalStorage);
                }
            }

        } else {
            // L'ID utente dell'utente corrente, se l'ultima cartella del percorso è numerica
            String rawUserId;
            // The user id is appended only from API 17, and only when the external storage path
            // ends in a numeric folder. For example, "/storage/emulated/0" adds "/0" to the
            // emulated target.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = SLASH.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                roots.add(emulatedStorageTarget);
            } else {
                roots.add(emulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Aggiungi tutti gli archivi secondari
        if (!TextUtils.isEmpty(secondaryStorages)) {
            // /PATH0:PATH1 -> [PATH0, PATH1]
            Collections.addAll(roots, secondaryStorages.split(File.pathSeparator));
        }

        // The set drops duplicate paths. Entries are returned as strings without checking that
        // they exist.
        return roots.toArray(new String[roots.size()]);
    }

    /**
     * Candidate mount points that getStorageRoots adds only on API 23 and below when
     * EMULATED_STORAGE_TARGET and EXTERNAL_STORAGE are both unset.
     */
    private static String[] getKnownSdcardPaths() {
        return new String[]{
                "/storage/sdcard0", "/storage/sdcard1", "/storage/extsdcard", "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard", "/mnt/sdcard/external_sd", "/mnt/external_sd", "/mnt/media_rw/sdcard1",
                "/removable/microsd", "/mnt/emmc", "/storage/external_SD", "/storage/ext_sd",
                "/storage/removable/sdcard1", "/data/sdext", "/data/sdext2", "/data/sdext3",
                "/data/sdext4", "/sdcard1", "/sdcard2", "/storage/microsd"
        };
    }

    public static String getTmpPath() {
        return tmpPath;
    }
}
