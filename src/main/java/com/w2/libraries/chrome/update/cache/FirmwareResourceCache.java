package com.w2.libraries.chrome.update.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * <p>
 * Responsibilities:
 * <ul>
 * <li>Bundled Update Info: Loading the bundled robot update info.</li>
 * <li>Cached Updated Info: Loading the cached robot update info.</li>
 * <li>Saving Update to Cache: Saving the bundled robot update to the cache.</li>
 * <li>Cache Update Info: Keeping access to the cached robot update info.</li>
 * </ul>
 * </p>
 */
public class FirmwareResourceCache {
    private static final String TAG = "FirmwareResourceCache";

    /**
     * Version and firmware reads take the read lock. init, setCache and writeResource take the
     * write lock while they change the cache directories.
     */
    ReadWriteLock rwLock = new ReentrantReadWriteLock();
    Thread initThread = null;

    private Context context = null;

    private FirmwareResourceVersionInfo cachedVersionInfo = null;
    private FirmwareResourceVersionInfo bundledVersionInfo = null;

    private static final String BUILD_INFO_FILE = "buildInfo.json";
    private static final String FILE_RESOURCES = "resources";
    private static final String FILE_FIRMWARE = "firmware";
    private static final String FIRMWARE_DOT = "DFU_Dot.wwfw";
    private static final String FIRMWARE_DASH = "DFU_Dash.wwfw";
    private static final String FIRMWARE_CUE = "DFU_Cue.zip";
    private static final String RESOURCES_DOT = "DotUpdate.json";
    private static final String RESOURCES_DASH = "DashUpdate.json";
    private static final String RESOURCES_CUE = "CueUpdate.json";
    private static final String FILE_UPDATING_RESOURCES = "updating_resources";

    private static final String FILE_NAME_CACHED_BUILD_INFO = FILE_FIRMWARE + "/" + BUILD_INFO_FILE;
    private static final String FILE_NAME_CACHED_DOT = FILE_FIRMWARE + "/" + FIRMWARE_DOT;
    private static final String FILE_NAME_CACHED_DASH = FILE_FIRMWARE + "/" + FIRMWARE_DASH;
    private static final String FILE_NAME_CACHED_CUE = FILE_FIRMWARE + "/" + FIRMWARE_CUE;
    private static final String FILE_NAME_CACHED_RESOURCES = FILE_FIRMWARE + "/" + FILE_RESOURCES;

    private static final String kFirmwareSubDirectory = FILE_FIRMWARE + "/";
    private static final String kFirmwareZipFile = "firmware.zip";

    //===========================================================================================
    // Public Methods
    //===========================================================================================

    public void init(Context context) {
        this.context = context;

        initThread = new Thread() {
            @Override
            public void run() {
                //Init cached object.
                rwLock.writeLock().lock();
                // The order matters: the copy decision needs both build infos, and the cleanup
                // needs the final cachedVersionInfo to know which resources directory to keep.
                try {
                    loadBuildInfoMetadata();
                    copyBundledUpdateToCacheIfNeeded();
                    cleanUpdatingResources();
                } finally {
                    rwLock.writeLock().unlock();
                }
            }
        };
        initThread.start();
    }

    private void initThreadLock() throws InterruptedException {
        //To block any calls to the cache until the init is done.
        if (!Thread.currentThread().equals(initThread)) {
            // Callers wait here until init finishes. The init thread skips the join because a
            // thread joining itself never returns. init must run before any public getter, because
            // initThread is null until then.
            initThread.join();
        }
    }

    /**
     * <p>
     * Motivation: Load robot update build info data for the copy included in the bundle and the copy in the cache.
     * </p>
     */
    private void loadBuildInfoMetadata() {
        loadBuildInfoFromBundle();
        loadBuildInfoFromCache();
    }

    /**
     * <p>
     * Motivation: Load the JSON data for the bundled robot update.
     * </p>
     */
    private void loadBuildInfoFromBundle() {
        try {
            InputStream is = context.getAssets().open(FILE_NAME_CACHED_BUILD_INFO);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            String json = sb.toString();
            br.close();

            this.bundledVersionInfo = FirmwareResourceVersionInfo.parseJsonData(json);
        }
        catch (IOException e) {
            LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from bundle");
        }
        catch (JSONException e) {
            LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from bundle");
        }
    }

    /**
     * <p>
     * Motivation: Load the JSON data for the cached robot update.
     * </p>
     */
    private void loadBuildInfoFromCache() {
        try {
            File file = getCachedFile(FILE_NAME_CACHED_BUILD_INFO);
            if (file.exists()) {
                this.cachedVersionInfo = FirmwareResourceVersionInfo.parseJsonData(_getStringFromFile(file));
            }
            else {
                this.cachedVersionInfo = null;
            }
        }
        catch (IOException e) {
            // On a read or parse error cachedVersionInfo keeps its previous value, which is null
            // at startup, so an unreadable cache causes the bundle to be copied in.
            LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from cache");
        }
        catch (JSONException e) {
            LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from cache");
        }
    }

    /**
     * <p>
     * Motivation: Copy the bundled update to the caching area.
     * </p>
     */
    private void copyBundledUpdateToCacheIfNeeded() {
        // The build infos are compared as serialized JSON, so line breaks in the files make no
        // difference. Any difference, including a cache newer than the bundle, replaces the cache
        // with the bundled update.
        try {
            //Get whether or not there is:
            // 1) Nothing currently in the cache
            // 2) Something currently cached that is different from the bundled.
            if (cachedVersionInfo == null
                || !cachedVersionInfo.getJson().toString().equals(bundledVersionInfo.getJson().toString())) {
                LoggingHelper.i(TAG, "Saving bundled version of robot update %s to cache", bundledVersionInfo.getBuildVersion());
                saveUpdateToCache();
            }
        }
        catch (JSONException e) {
            //None of the paths in here should produce a JSONException
        }
    }

    public FirmwareResourceVersionInfo getVersionInfo() throws InterruptedException {
        initThreadLock();
        rwLock.readLock().lockInterruptibly();
        try {
            // Null when no update is cached, for example after a failed restore in setCache.
            return this.cachedVersionInfo;
        }
        finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Given a robotType return the associated cached file. This method composes getFirmware.
     * @param robotType DFU type of robot
     */
    public CachedFirmware getDfuFirmware(RobotTypeInternal robotType) throws IOException, InterruptedException {
        switch (robotType) {
            case DASH_DFU:
                return getFirmware(FILE_NAME_CACHED_DASH);
            case DOT_DFU:
                return getFirmware(FILE_NAME_CACHED_DOT);
            case CUE_DFU:
                return getFirmware(FILE_NAME_CACHED_CUE);
            // Non-DFU robot types have no firmware file and return null.
            default:
                return null;
        }
    }

    /**
     * Given a robotType return the name for the associated cached file.
     * @param robotType DFU type of robot
     */
    public static String getFirmwareFileName(RobotTypeInternal robotType) {
        switch (robotType) {
            case DASH_DFU:
                return FILE_NAME_CACHED_DASH;
            case DOT_DFU:
                return FILE_NAME_CACHED_DOT;
            case CUE_DFU:
                return FILE_NAME_CACHED_CUE;
            default:
                // Non-DFU types return the placeholder "UNKNOWN", which names no cached file.
                return "UNKNOWN";
        }
    }

    private CachedFirmware getFirmware(String robotFileName) throws IOException, InterruptedException {
        initThreadLock();
        rwLock.readLock().lockInterruptibly();
        try {
            File file = getCachedFile(robotFileName);
            byte[] fileBytes = getByteArrayFromFile(file);
            // This runs under the read lock, so the bytes and the version info come from the same
            // committed cache, and setCache cannot swap the directory in between.
            return new CachedFirmware(cachedVersionInfo, fileBytes, file.getPath());
        }
        finally {
            rwLock.readLock().unlock();
        }
    }


    /**
     * Given a robotType return the associated cached resource. This method composes getResource(fileName).
     * @param robotType generic type of robot - NOT DFU
     */
    public CachedResource getResource(RobotType robotType) throws IOException, InterruptedException {
        switch (robotType) {
            case DASH:
                return getResource(RESOURCES_DASH);
            case DOT:
                return getResource(RESOURCES_DOT);
            case CUE:
                return getResource(RESOURCES_CUE);
            default:
                return null;
        }
    }

    private CachedResource getResource(String resourceFileName) throws IOException, InterruptedException {
        initThreadLock();

        // Existence is checked without a lock. writeResource checks again under the write lock, so
        // two callers do not both build the directory.
        File resourcesDir = getUpdateResourcesDir();
        CachedResource resource;
        if (resourcesDir.exists()) {
            resource = readResource(resourcesDir, resourceFileName);
        }
        else {
            resource = readResource(writeResource(), resourceFileName);
        }
        return resource;
    }

    private File getUpdateResourcesDir() {
        // The layout is updating_resources/<version>_<hash>/resources_<language>. A change of
        // bundle version, hash or audio language selects a new directory. cachedVersionInfo must
        // be non-null.
        return getCachedFile(FILE_UPDATING_RESOURCES + "/"
                             + cachedVersionInfo.getResourceBundleVersion() + "_"
                             + cachedVersionInfo.getResourceBundleHash()
                             + "/"
                             + FILE_RESOURCES + "_" + LocaleUtility.getCanonicalAudioLanguage());
    }

    private CachedResource readResource(File resourcesDir, String resourceFileName) throws IOException {
        File resources = new File(resourcesDir.getPath() + "/" + resourceFileName);
        String resourceJson = _getStringFromFile(resources);
        return new CachedResource(cachedVersionInfo, resourceJson, resourcesDir);
    }

    private File writeResource() throws IOException, InterruptedException {
        File tmpDir = getNewTempDir();
        rwLock.writeLock().lockInterruptibly();
        File resourcesDir;
        try {
            //Check that something else didn't get there in the meantime.
            resourcesDir = getUpdateResourcesDir();
            if (!resourcesDir.exists()) {
                //Create the directory
                resourcesDir.getParentFile().mkdirs();
                //Copy the files to the directory
                File cacheResources = getCachedFile(FILE_NAME_CACHED_RESOURCES);
                // The contents of firmware/resources are copied into the existing tmp directory,
                // and the rename below turns that directory into <version>_<hash>. The
                // resources_<language> folder therefore has to come from the cached resources
                // folder itself.
                copyFile(cacheResources, tmpDir);
                //Move the temp directory to the target directory.
                tmpDir.renameTo(getCachedFile(FILE_UPDATING_RESOURCES
                                              + "/"
                                              + cachedVersionInfo.getResourceBundleVersion()
                                              + "_"
                                              + cachedVersionInfo.getResourceBundleHash()));
            }
        }
        finally {
            // After a successful rename the tmp path no longer exists, so this delete only runs
            // when the copy or the rename did not happen.
            if (tmpDir.exists()) {
                deleteFile(tmpDir);
            }
            rwLock.writeLock().unlock();
        }
        return resourcesDir;
    }

    private void cleanUpdatingResources() {
        File resourcesDir = getCachedFile(FILE_UPDATING_RESOURCES);
        // Children of updating_resources are <version>_<hash> folders, the parent of the current
        // resources_<language> folder.
        String updatingResourcesPath = getUpdateResourcesDir().getParentFile().getPath();
        if (resourcesDir.exists()) {
            for (File updatingResource : resourcesDir.listFiles()) {
                if (!updatingResource.getPath().equals(updatingResourcesPath)) {
                    deleteFile(updatingResource);
                }
            }
        }
    }

    //===========================================================================================
    // Robot Update Caching
    //===========================================================================================

    /**
     * <p>
     * Motivation: Cache a robot update
     * </p>
     *
     * @param info              build info for the update
     * @param dashDfuFile       file containing the Dash DFU update.  Can be null if a DFU update is not available
     * @param dotDfuFile        file containing the Dot DFU update.  Can be null if a DFU update is not available.
     * @param cueDfuFile        file containing the Cue DFU update.  Can be null if a DFU update is not available.
     * @param resourcesZip      zip file containing the robot resources. Can be null if resources are not being updated.
     */
    public void setCache(FirmwareResourceVersionInfo info,
                         @Nullable File dashDfuFile,
                         @Nullable File dotDfuFile,
                         @Nullable File cueDfuFile,
                         @Nullable File resourcesZip) throws InterruptedException {
        //1 - Unzip the new resources, or copy the cached ones, into the tmp directory
        //2 - Copy the firmware files into the tmp directory
        //3 - Write the new version info into the tmp directory
        //4 - Move the existing cached firmware directory to the tmp location.
        //5 - Move the tmp directory into place as the cached firmware directory.
        //6 - Clean up.
        //Using the tmp directory another firmware update can be done "in the background" without risking clearing the current one.
        //The existing resources directory will only be overwritten if the update involved a change of resources.
        initThreadLock();

        //Something is wrong if we can't delete the tmp directory at least once.
        File tmpDir = getNewTempDir();
        File dashTmp = new File(tmpDir.getPath() + "/" + FIRMWARE_DASH);
        File dotTmp = new File(tmpDir.getPath() + "/" + FIRMWARE_DOT);
        File cueTmp = new File(tmpDir.getPath() + "/" + FIRMWARE_CUE);
        File resourceTmp = new File(tmpDir.getPath() + "/" + FILE_RESOURCES);
        File buildInfoTmp = new File(tmpDir.getPath() + "/" + BUILD_INFO_FILE);

        File existingCachedFirmwareDir = getCachedFile(FILE_FIRMWARE);
        File tmpFirmwareDirToDelete = getNewTempDir();
        // getNewTempDir has already created both directories. The first is emptied and made again,
        // and the second is removed again so it does not exist when the old cache is renamed onto
        // it. If any of these steps fails, the method returns without touching the cache or
        // deleting the input files.
        if ((!tmpDir.exists() || deleteFile(tmpDir))
            && (!tmpFirmwareDirToDelete.exists() || deleteFile(tmpFirmwareDirToDelete))
            && tmpDir.mkdir()) {
            //Lock here so that the current cached session isn't affected in any way until the tmp session is ready
            rwLock.writeLock().lockInterruptibly();
            // From here on every way out runs the finally below, including the early returns for a
            // hash mismatch or a failed move. That finally deletes the temporary directories and
            // every non-null input file.
            try {
                //build info file writer
                FileWriter fileWriter = new FileWriter(buildInfoTmp, false);
                try {
                    if (resourcesZip != null) {
                        String md5Hash = getMD5(resourcesZip);
                        // Entries are extracted as they are into the tmp directory, so the
                        // resources folder must sit at the zip root to end up where the copied
                        // cache would put it.
                        if (info.getResourceBundleHash().equals(md5Hash)) {
                            unzipFile(resourcesZip, tmpDir);
                        }
                        else {
                            LoggingHelper.e(TAG,
                                            "resources MD5 found in the new versionInfo does not match the calculated MD5. versionInfoMD5: %s fileMD5: %s",
                                            info.getResourceBundleHash(), md5Hash);
                            //Abort the update; the current cache stays as it is.
                            return;
                        }
                    }
                    else {
                        //Don't update the resources but copy from the the cached one if there is one.
                        File existingCachedResource = getCachedFile(FILE_NAME_CACHED_RESOURCES);
                        copyFile(existingCachedResource, resourceTmp);
                    }

                    // A null file means keep the cached copy. If nothing is cached under that
                    // name, copyFile throws and the catch below abandons the whole update.
                    if (dashDfuFile == null) {
                        copyFile(getCachedFile(FILE_NAME_CACHED_DASH), dashTmp);
                    }
                    else {
                        copyFile(dashDfuFile, dashTmp);
                    }

                    if (dotDfuFile == null) {
                        copyFile(getCachedFile(FILE_NAME_CACHED_DOT), dotTmp);
                    }
                    else {
                        copyFile(dotDfuFile, dotTmp);
                    }

                    if (cueDfuFile == null) {
                        copyFile(getCachedFile(FILE_NAME_CACHED_CUE), cueTmp);
                    }
                    else {
                        copyFile(cueDfuFile, cueTmp);
                    }

                    //Write out the build info
                    fileWriter.write(info.getJson().toString());
                    // Flushed before the directory move, so the build info text is in the file
                    // that ends up in the cache.
                    fileWriter.flush();

                    //Backup and move around the cached files
                    if (existingCachedFirmwareDir.exists()) {
                        //Move the existing cache directory to the directory being deleted.
                        boolean wasMoved = existingCachedFirmwareDir.renameTo(tmpFirmwareDirToDelete);
                        // Nothing has been replaced yet, so the existing cache and
                        // cachedVersionInfo are still valid.
                        if (!wasMoved) {
                            LoggingHelper.e(TAG, "Error moving the existing firmware cache file.");
                            return;
                        }
                    }

                    // cachedVersionInfo changes only after the new directory is in place, and the
                    // write lock keeps readers out until then.
                    boolean wasMoved = tmpDir.renameTo(existingCachedFirmwareDir);
                    if (wasMoved) {
                        this.cachedVersionInfo = info;
                    }
                    else {
                        LoggingHelper.e(TAG, "Error moving the tmp firmware cache file into place.");
                        //If this one isn't moved, then there is something wrong.
                        boolean success = tmpFirmwareDirToDelete.renameTo(existingCachedFirmwareDir);
                        // The old cache could not be put back, so no cache directory is in place
                        // and the version info is cleared to match.
                        if (!success) {
                            this.cachedVersionInfo = null;
                        }
                    }
                }
                finally {
                    fileWriter.close();
                }
            }
            catch (Exception e) {
                LoggingHelper.e(e, TAG, "Error committing the updated firmware cache files.");
            }
            finally {
                rwLock.writeLock().unlock();
                if (tmpDir.exists()) {
                    deleteFile(tmpDir);
                }
                if (tmpFirmwareDirToDelete.exists()) {
                    deleteFile(tmpFirmwareDirToDelete);
                }
                if (dashDfuFile != null) {
                    deleteFile(dashDfuFile);
                }
                if (dotDfuFile != null) {
                    deleteFile(dotDfuFile);
                }
                if (cueDfuFile != null) {
                    deleteFile(cueDfuFile);
                }
                if (resourcesZip != null) {
                    deleteFile(resourcesZip);
                }
            }
        }
    }

    private File getNewTempDir() {
        // A random UUID name keeps init, setCache and writeResource from sharing a tmp directory.
        // The directory is created immediately.
        File tmpDir = getCachedFile(UUID.randomUUID().toString());
        tmpDir.mkdirs();
        return tmpDir;
    }

    private byte[] getByteArrayFromFile(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        // Starts at 2 MiB (2,097,152 bytes) and grows if the file is larger.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024 * 1024 * 2);
        byte[] data = new byte[4096];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        inputStream.close();

        return buffer.toByteArray();
    }

    /**
     * <p>
     * Reads the whole content of a file as a string.
     * </p>
     */
    private String _getStringFromFile(File file) throws FileNotFoundException, IOException {
        FileInputStream stream = new FileInputStream(file);
        String json = _convertStreamToString(stream);
        stream.close();
        return json;
    }

    /**
     * <p>
     * convertStreamToString Converts a InputStream to a String JSON
     * </p>
     *
     * @return String JSON file
     * @throws IOException
     */
    private String _convertStreamToString(InputStream stream) throws IOException {
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder responseStrBuilder = new StringBuilder();
        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) {
            // Each line gets a trailing "\n", so "\r\n" endings become "\n" and any non-empty
            // result ends in a newline. The default charset is used here, while the bundle reader
            // names UTF-8.
            responseStrBuilder.append(inputStr).append("\n");
        }
        streamReader.close();
        return responseStrBuilder.toString();
    }

    //===========================================================================================
    // Robot Update Unbundling
    //===========================================================================================

    /** Extract the bundled update Zip file and cache the contents. */
    private void saveUpdateToCache() {
        try {
            _copyFirmwareZip();
            _unzipCopiedFirmwareFile();
        }
        catch (IOException e) {
            LoggingHelper.e(TAG, "Writing the robot update to the cache failed");
        }
    }

    /** Copy the bundled Zip file to the caching area. */
    private void _copyFirmwareZip() throws IOException {
        InputStream bundledZip = context.getAssets().open(kFirmwareSubDirectory + kFirmwareZipFile);
        FileOutputStream cachedZip = new FileOutputStream(getCachedFile(kFirmwareZipFile));

        byte[] buffer = new byte[1024];

        int read;
        try {
            while ((read = bundledZip.read(buffer)) != -1) {
                cachedZip.write(buffer, 0, read);
            }
        }
        finally {
            bundledZip.close();
            cachedZip.flush();
            cachedZip.close();
        }
    }

    /** Unzip the cached Zip file. */
    private void _unzipCopiedFirmwareFile() throws IOException {
        File firmwareZip = getCachedFile(kFirmwareZipFile);

        File tmpDir = getNewTempDir();
        File tmpFirmwareDirToDelete = getNewTempDir();
        File existingCachedFirmwareDir = getCachedFile(FILE_FIRMWARE);
        try {
            unzipFile(firmwareZip, tmpDir);
            //Backup and move around the cached files
            if (existingCachedFirmwareDir.exists()) {
                //Move the existing cache directory to the directory being deleted.
                boolean wasMoved = existingCachedFirmwareDir.renameTo(tmpFirmwareDirToDelete);
                if (!wasMoved) {
                    LoggingHelper.e(TAG, "Error moving the existing firmware cache file.");
                    return;
                }
            }

            // The bundled zip holds a top-level firmware folder. Only that folder is moved into
            // place, and everything else in the tmp directory is deleted below.
            boolean wasMoved = new File(tmpDir.getPath() + "/firmware").renameTo(existingCachedFirmwareDir);
            if (wasMoved) {
                // Reached only when the cache now holds the bundled files.
                this.cachedVersionInfo = this.bundledVersionInfo;
            }
            else {
                LoggingHelper.e(TAG, "Error moving the tmp firmware cache file into place.");
                //If this one isn't moved, then there is something wrong.
                boolean success = tmpFirmwareDirToDelete.renameTo(existingCachedFirmwareDir);
                if (!success) {
                    this.cachedVersionInfo = null;
                }
            }
        }
        finally {
            if (tmpDir.exists()) {
                deleteFile(tmpDir);
            }
            if (tmpFirmwareDirToDelete.exists()) {
                deleteFile(tmpFirmwareDirToDelete);
            }
        }
    }

    private void unzipFile(File zip, File destination) throws IOException {
        FileInputStream fi = null;
        ZipInputStream zi = null;
        try {
            fi = new FileInputStream(zip);
            zi = new ZipInputStream(fi);
            ZipEntry ze = null;
            while ((ze = zi.getNextEntry()) != null) {
                LoggingHelper.v("Decompress", "Unzipping " + ze.getName());
                if (ze.isDirectory()) {
                    File ddir = resolveZipEntry(destination, ze.getName());
                    if (!ddir.exists()) {
                        ddir.mkdirs();
                    }
                }
                else {
                    FileOutputStream fout = null;
                    BufferedOutputStream bufout = null;
                    try {
                        fout = new FileOutputStream(resolveZipEntry(destination, ze.getName()));
                        bufout = new BufferedOutputStream(fout);
                        BufferedInputStream bufin = new BufferedInputStream(zi);
                        byte[] buffer = new byte[1024];
                        int read;
                        // A new BufferedInputStream per entry is enough because ZipInputStream
                        // returns -1 at the end of each entry, so no bytes of the next entry are
                        // read ahead.
                        while ((read = bufin.read(buffer, 0, 1024)) >= 0) {
                            bufout.write(buffer, 0, read);
                        }
                        bufout.flush();
                    }
                    finally {
                        if (fout != null) {
                            fout.close();
                        }
                        if (bufout != null) {
                            bufout.close();
                        }
                        zi.closeEntry();
                    }
                }
            }
        }
        finally {
            if (fi != null) {
                fi.close();
            }
            if (zi != null) {
                zi.close();
            }
        }
    }

    private static File resolveZipEntry(File destination, String entryName) throws IOException {
        File target = new File(destination, entryName);
        String destPath = destination.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The canonical paths resolve "..", "." and symlinks, so an entry such as "../x" under
        // /cache/abc becomes /cache/x and is rejected. Adding the separator stops a sibling such
        // as /cache/abcd from passing the prefix test. The destination itself is allowed, so a
        // "./" entry does no harm.
        if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
            throw new IOException("Zip entry is outside of the destination directory: " + entryName);
        }
        return target;
    }

    private String getMD5(File zip) {
        try {
            FileInputStream fi = new FileInputStream(zip);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fi.read(buffer, 0, 1024)) >= 0) {
                md5.update(buffer, 0, read);
            }
            fi.close();

            //Converts message digest value in base 16 (hex)
            byte[] digest = md5.digest();
            // The signum 1 reads the digest as unsigned. BigInteger drops leading zeros, so a
            // digest starting 0x0a... gives "a..." and the string can be shorter than 32
            // characters. The hash stored in the version info must be in this same form for the
            // equality check in setCache to pass.
            return new BigInteger(1, digest).toString(16);
        }
        //For all exceptions, just return null and let the upper level code figure it out.
        catch (Exception e) {
            LoggingHelper.e(e, TAG, "Error calculating md5 for file %s", zip.getPath());
            // A null result never equals the expected hash, so setCache handles a read failure
            // like a mismatch and aborts.
            return null;
        }
    }

    private File getCachedFile(String fileName) {
        File fileDir = context.getCacheDir();
        return new File(fileDir, fileName);
    }

    /**
     * Copies a file or a directory and all subfiles/subdirectories contained in it.
     *
     * @param source File or directory to copy.
     * @param dest Destination file or directory; created if it does not exist.
     * @throws IOException if reading or writing a file fails.
     */
    public static void copyFile(File source, File dest) throws IOException {
        // A directory source copies its children recursively. dest is created with mkdir, so its
        // parent must already exist. A source that does not exist falls through to the file
        // branch, where FileInputStream throws.
        if (source.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }

            for (final String sourceChild : source.list()) {
                final File child = new File(source, sourceChild);
                copyFile(child, new File(dest.getPath() + "/" + child.getName()));
            }
        }
        else {
            if (!dest.exists()) {
                dest.createNewFile();
            }

            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(source).getChannel();
                outChannel = new FileOutputStream(dest).getChannel();
                // FileOutputStream truncates dest, so copying over a longer existing file leaves
                // no trailing bytes.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }

    private static boolean deleteFile(File file) {
        boolean result = true;
        if (file.isDirectory()) {
            for (final File child : file.listFiles()) {
                // Children are removed depth first. After the first failure the && skips the
                // remaining children, the directory itself is kept and false is returned.
                result = result && deleteFile(child);
            }
        }
        return result && file.delete();
    }
}
