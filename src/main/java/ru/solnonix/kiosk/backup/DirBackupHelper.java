package ru.solnonix.kiosk.backup;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;

import ru.solnonix.kiosk.util.ByteUtils;

/**
 * Хелпер для бекапа/восстановления файлов из директории.
 */
public class DirBackupHelper implements BackupHelper 
{
    /**
     * Флаг "искать файлы рекурсивно" .
     */
    public static final int FLAG_RECURSIVE = 1;

    /**
     * Флаг "не удалять из бекапа файлы, отсутствующие локально".
     */
    public static final int FLAG_DONT_DELETE_ON_BACKUP = 2;

    /**
     * Флаг "не перезаписывать бекап локальными файлами".
     */
    public static final int FLAG_DONT_REWRITE_ON_BACKUP = 4;

    private static final String TAG = "DirBackupHelper";

    @NonNull
    private final Context mContext;
    
    /**
     * Директоря, в которой ищутся файлы для бекапа.
     */
    private final File mDirectory;
    
    private final int mFlags;
    
    private final FilenameFilter mFileNameFilter;
    
    private final FileFilter mFileFilter;
    
    private DirBackupHelper(
    		@NonNull Context context,
    		File directory, 
    		int flags,
    		FilenameFilter fileNameFilter,
    		FileFilter fileFilter)
    {
    	this.mContext = context;
    	// A null directory falls back to the app's internal files directory, so the one-argument
    	// constructor backs up getFilesDir().
    	this.mDirectory = directory == null ? context.getFilesDir() : directory;
    	this.mFlags = flags;
    	this.mFileNameFilter = fileNameFilter;
    	this.mFileFilter = fileFilter;
    	Log.d(TAG, "Instance Created");
    }

    /**
     * конструктор
     * 
     * @param context контекст приложения
     */
    public DirBackupHelper(@NonNull Context context)
    {
    	this(context, null, 0, null, null);
    }

    /**
     * конструктор
     * 
     * @param context контекст приложения
     * @param directory директория
     */
    public DirBackupHelper(@NonNull Context context, File directory)
    {
    	this(context, directory, 0, null, null);
    }
    
    /**
     * конструктор
     * 
     * @param context контекст приложения
     * @param directory директория
     * @param flags флаги бекапа
     * @param fileNameFilter ФИЛЬТР
     */
    public DirBackupHelper(@NonNull Context context, File directory, int flags, FilenameFilter fileNameFilter)
    {
    	this(context, directory, flags, fileNameFilter, null);
    }
    
    /**
     * конструктор
     * 
     * @param context контекст приложения
     * @param directory директория
     * @param flags флаги бекапа
     * @param fileFilter ФИЛЬТР
     */
    public DirBackupHelper(@NonNull Context context, File directory, int flags, FileFilter fileFilter)
    {
    	this(context, directory, flags, null, fileFilter);
    }
        
    /**
     * список файлов в директории
     */
    private static File[] listFilteredFiles(@NonNull File dir, FileFilter filefilter, FilenameFilter namefilter)
    {
    	if (dir == null) throw new NullPointerException("dir");
    	if (!dir.isDirectory())
    		throw new IllegalArgumentException("dir is not a directory");
    	// When both filters are given, only fileFilter is applied. Filters also see
    	// subdirectories, so a filter that rejects directories stops recursion at that level.
    	return filefilter != null ? dir.listFiles(filefilter) : 
    		namefilter != null ? dir.listFiles(namefilter) : 
    			dir.listFiles();
    }

    /**
     * конструктор
     * 
     * @param context контекст приложения
     * @param directory директория
     * @param flags флаги бекапа
     */
    public DirBackupHelper(@NonNull Context context, File directory, int flags)
    {
    	this(context, directory, flags, null, null);
    }

    /**
     * Метод для получения из заданной директории списка файлов
     * 
     * @param dir Исходная директория
     * @param flags Флаиги бекапа
     * @return Возвращает список файлов
     */
    @NonNull
    private static List<File> getLocalFileList(
    		@NonNull File dir, 
    		int flags,
    		FileFilter filefilter,
    		FilenameFilter namefilter)
    {
    	if (dir == null) throw new NullPointerException("dir");
    	if (!dir.isDirectory())
    		throw new IllegalArgumentException("dir " + dir.toString());
        List<File> res = new ArrayList<File>();
        boolean recursive = ((flags & FLAG_RECURSIVE) != 0);
        // Level-by-level walk: dirs2 gathers the subdirectories of the directory just listed and
        // is then moved into dirs1. Without FLAG_RECURSIVE, directories are neither queued nor
        // returned, so only top-level files are listed.
        Queue<File> dirs1 = new LinkedList<File>();
        Queue<File> dirs2 = new LinkedList<File>();
        dirs1.add(dir);
        while (!dirs1.isEmpty()) {
            for (File f: listFilteredFiles(dirs1.poll(), filefilter, namefilter)) {
                if (recursive && f.isDirectory()) {
                    dirs2.add(f);
                }
                else if (f.isFile()) {
                    res.add(f);
                }
            }
            dirs1.addAll(dirs2);
            dirs2.clear();
        }
        return res;
    }

    /**
     * Класс записи о файле
     * 
     * Используется для составления списка файлов по директории.
     * 
     */
    @EqualsAndHashCode
    @ToString
    private static final class Record 
    {
        /**
         * Путь к файлу
         */
    	@Getter
        @NonNull
        private final String relativePath;

        /**
         * Дата и время модификации.
         */
        @Getter
        private final long dateModified;
        
        /**
         * конструктор
         * 
         * @param relativePath Путь к файлу
         * @param dateModified Дата и время модификации
         */
        public Record(@NonNull String relativePath, long dateModified) {
        	if (relativePath == null) throw new NullPointerException("relativePath");
            this.relativePath = relativePath;
            this.dateModified = dateModified;
        }
        
        /**
         * запись в поток
         * 
         * @param stream выходной поток
         */
        public void write(DataOutputStream stream) throws IOException
        {
            // Record layout: int byte length, UTF-8 path bytes, long timestamp. For "a/b.txt" that
            // is 4 + 7 + 8 = 19 bytes.
            byte[] bytes = ByteUtils.stringToUtf8Bytes(relativePath);
            stream.writeInt(bytes.length);
            stream.write(bytes);
            stream.writeLong(dateModified);
        }

        /**
         * чтение из потока
         * 
         * @param stream входной поток
         * @return Возвращает полученную запись
         */
        @NonNull
        public static Record read(DataInputStream stream) throws IOException
        {
            int len = stream.readInt();
            byte[] bytes = new byte[len];
            // A single read must return all len bytes; a short read is treated as a truncated
            // state file.
            if (stream.read(bytes) != len) {
                throw new IOException("Truncated data");
            }
            return new Record(ByteUtils.utf8BytesToString(bytes), stream.readLong());
        }
    }

    /**
     * Заголовок файла в бекапе
     */
    @EqualsAndHashCode
    @ToString
    private static final class FileHeader
    {
        @Getter
        private final long lastModified;

        /**
         * конструктор
         */
        public FileHeader(long lastModified) {
			this.lastModified = lastModified;
		}

        /**
         * Размер заголовка
         */
        public int getSize() {
            // The header is one long of 8 bytes and precedes the file contents in the same entity.
            return LongConvertUtils.LONG_SIZE;
        }

        /**
         * запись в поток
         * 
         * @param out выходной поток
         * @throws IOException
         */
        public void write(@NonNull BackupDataOutput out) throws IOException 
        {
        	if (out == null) throw new NullPointerException("out");
            byte[] bytes = LongConvertUtils.longToBytes(lastModified);
            out.writeEntityData(bytes, bytes.length);
        }

        /**
         * Метод для чтения данных из потока
         * 
         * @param in входной поток
         * @return Возвращает полученные данные
         * @throws IOException
         */
        @NonNull
        public static FileHeader read(@NonNull BackupDataInputStream in) throws IOException 
        {
        	if (in == null) throw new NullPointerException("in");
            return new FileHeader(LongConvertUtils.longFromBackupDataInputStream(in));
        }
    }

    private static class LongConvertUtils
    {
        /**
         * 64 / 8 = 8 bytes.
         */
        private static final int LONG_SIZE = Long.SIZE / Byte.SIZE;

        private static final Object LOCK = new Object[0];

        /**
         * Shared scratch buffer; every access goes through LOCK. bytesToLong re-enters LOCK from
         * longFromBackupDataInputStream, which Java monitors allow.
         */
        private static final byte[] bytes = new byte[LONG_SIZE];
        
        /**
         * Метод для преобразоваиня long в массив байт
         * 
         * @param x Исходное long значение
         * @return Возвращает массив байт
         */
        @SneakyThrows
        static byte[] longToBytes(long x)
        {
        	synchronized (LOCK) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // DataOutputStream writes big-endian, matching DataInputStream.readLong in
                // bytesToLong.
                dos.writeLong(x);
                dos.flush();
                return bos.toByteArray();
			}
        }

        /**
         * Метод для преобразоваиня массива байт в long
         * 
         * @param bytes Исходный массив байт
         * @return Возвращает преобразованое значение
         */
        @SneakyThrows
        static long bytesToLong(byte[] bytes) {
        	synchronized (LOCK) {
	            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	            DataInputStream dis = new DataInputStream(bis);
	            return dis.readLong();
        	}
        }

        /**
         * Метод для чтения long из потока
         * 
         * @param in входной поток
         * @return Возвращает полученное значение
         * @throws IOException
         */
        static long longFromBackupDataInputStream(BackupDataInputStream in) throws IOException {
			synchronized (LOCK) {
				if (in.read(bytes) != LONG_SIZE) {
					throw new IOException("Incomplete long");
				}
				return bytesToLong(bytes);
			}
        }
    }

	/**
     * Класс текущего состояния файлов в директории
	 */
	private static class State 
	{
        final List<Record> records = new ArrayList<Record>();

        /**
         * записать состояние в выходной поток
         * 
         * @param stream выходной поток
         */
        public void write(DataOutputStream stream) throws IOException 
        {
            // The count is written first as a long, and State.read reads it back the same way
            // before the records.
            stream.writeLong(records.size());
            // Сортируем записи по пути без учёта регистра
            Collections.sort(records, new Comparator<Record>() {
                public int compare(Record lhs, Record rhs) {
                    return lhs.relativePath.compareToIgnoreCase(rhs.relativePath);
                }
            });
            for (Record r: records) {
                r.write(stream);
            }
        }

        /**
         * Метод для чтения состояния из входного потока
         * 
         * @param stream входной поток
         * @return Возвращает объект класс состояние
         * @throws IOException
         */
        @NonNull
        public static State read(DataInputStream stream) throws IOException 
        {
            State res = new State();
            long size = 0;
            // Если state не удаётся прочитать, возвращаем null,
            // и бекап выполняется как при первом запуске.
            try {
                // Only a failure to read the count yields null, for example an empty state file. A
                // failure inside a record propagates.
                size = stream.readLong();
			} catch (Exception e) {
				return null;
			}
            for (long i = 0; i < size; i += 1) {
                res.records.add(Record.read(stream));
            }
            return res;
        }

		@Override
		public String toString() 
		{
			return TextUtils.join("; ", records);
		}
    }

    /**
     * Метод для получения локального списка файлов в виде объекта класа State
     * 
     * @param dir Исходная директории
     * @param files Список файлов
     * @return Возвращает объект класс состояние
     */
    @NonNull
    private static State constructLocalState(@NonNull File dir, @NonNull List<File> files)
    {
    	if (dir == null) throw new NullPointerException("dir");
    	if (files == null) throw new NullPointerException("files");
    	if (!dir.isDirectory())
    		throw new IllegalArgumentException("dir");
        State state = new State();
        for (File f: files) {
            state.records.add(new Record(getRelativeFilePath(f, dir), f.lastModified()));
        }
        Log.d(TAG, "Local state constructed: " + state);
        return state;
    }
    
    /**
     * Получить относительный путь к файлу
     * относительно директории baseDir
     * @param f файл
     * @param baseDir базовая директория
     * @return относительный путь
     */
    @NonNull
    private static String getRelativeFilePath(@NonNull File f, @NonNull File baseDir)
    {
    	if (f == null) throw new NullPointerException("f");
    	if (baseDir == null) throw new NullPointerException("baseDir");
    	if (!baseDir.isDirectory()) 
    		throw new IllegalArgumentException("baseDir");
    	// File.toURI of an existing directory ends with '/', so relativize strips the prefix and
    	// the key uses '/' separators: ".../files/" and ".../files/a/b.txt" give "a/b.txt". A file
    	// outside baseDir keeps its full URI path.
    	return baseDir.toURI().relativize(f.toURI()).getPath();
    }

    /**
     * Проверить, что файл находится внутри директории dir
     * @param f файл
     * @param dir директория
     * @return true, если файл лежит внутри директории
     */
    private static boolean isInsideDirectory(@NonNull File f, @NonNull File dir) throws IOException
    {
    	String dirPath = dir.getCanonicalPath();
    	// The trailing separator stops a sibling such as ".../files2" from matching ".../files",
    	// and excludes the directory itself.
    	if (!dirPath.endsWith(File.separator)) {
    		dirPath = dirPath + File.separator;
    	}
    	// Canonical paths resolve ".." and symbolic links, so a key such as "../x" is rejected.
    	return f.getCanonicalPath().startsWith(dirPath);
    }

    @Override 
    @SneakyThrows
    public void performBackup(
    		ParcelFileDescriptor oldStateFd, 
    		BackupDataOutput data, 
    		@NonNull ParcelFileDescriptor newStateFd)
    {
    	if (newStateFd == null) throw new NullPointerException("newStateFd");
        boolean dontDelete = (mFlags & FLAG_DONT_DELETE_ON_BACKUP) != 0;
        boolean dontRewrite = (mFlags & FLAG_DONT_REWRITE_ON_BACKUP) != 0;
        // A null old state (no state, or an unreadable count) means every local file is backed up
        // and nothing is deleted.
        State oldState = (oldStateFd == null ? null : State.read(new DataInputStream(new FileInputStream(oldStateFd.getFileDescriptor()))));
        Log.d(TAG, "Backup began. OldState: " + oldState);
        // Получаем список файлов
        List<File> localFileList = getLocalFileList(mDirectory, mFlags, mFileFilter, mFileNameFilter);
        Log.d(TAG, "Dir list: " + TextUtils.join(", ", mDirectory.list()));
        Log.d(TAG, "Found local files: " + TextUtils.join(", ", localFileList));
        // Keys are relative paths; local and remote entries match only when the paths are equal
        // character for character.
        Map<String, File> localFiles = new HashMap<String, File>();
        for (File f: localFileList) {
        	localFiles.put(getRelativeFilePath(f, mDirectory), f);
        }
        Map<String, Record> remoteFiles = new HashMap<String, Record>();
        // составляем список файлов для бекапа
        if (oldState != null) {
	        for (Record r: oldState.records) {
	            remoteFiles.put(r.relativePath, r);
	        }
        }
        List<File> filesToBackup = new ArrayList<File>();
        List<String> filesToDelete = new ArrayList<String>();
        // в результате проведенной фильтрации в newState записываются 
        // записи соответствующие файлам из новых и не перезаписанных в бекапе
        State newState = new State();
        if (oldState == null) {
        	filesToBackup.addAll(localFiles.values());
        }
        else {
	        for (Map.Entry<String, File> e: localFiles.entrySet()) {
	            String path = e.getKey();
	            File f = e.getValue();
	            Record r = remoteFiles.get(path);
	            if (r == null) {
	                filesToBackup.add(f);
	            } else if (r.dateModified < f.lastModified() && !dontRewrite) {
	                filesToBackup.add(f);
	            } else {
	                newState.records.add(r);
	            }
	        }
	        // составляем список файлов для удаления
	        if (!dontDelete) {
	            for (String path: remoteFiles.keySet()) {
	                if (!localFiles.containsKey(path)) {
	                    filesToDelete.add(path);
	                }
	            }
	        }
        }
        Log.d(TAG, "FilesToDelete: " + TextUtils.join(", ", filesToDelete));
        Log.d(TAG, "FilesToBackup: " + TextUtils.join(", ", filesToBackup));
        // записываем в бекап удаление файлов
        for (String s: filesToDelete) {
            // A size of -1 tells BackupDataOutput to delete the key from the backup set.
            data.writeEntityHeader(s, -1);
        }
        byte[] buf = new byte[10240];
        for (File f: filesToBackup) {
        	FileInputStream is = new FileInputStream(f);
        	try {
	            // The declared entity size must equal the header plus the bytes actually written
	            // below.
	            int size = (int)f.length();
	            String path = getRelativeFilePath(f, mDirectory);
	            long lastModified = f.lastModified();
	            // The timestamp is read once, before copying, and used for both the state record
	            // and the header.
	            newState.records.add(new Record(path, lastModified));
	            FileHeader header = new FileHeader(lastModified);
	            data.writeEntityHeader(path, header.getSize() + size);
	            header.write(data);
	            int count;
	            while ((count = is.read(buf)) > 0) {
	                data.writeEntityData(buf, count);
	            }
        	}
        	finally {
        		is.close();
        	}
        }
        // The new state must describe what this pass left in the backup, so the next performBackup
        // diffs against it.
        newState.write(new DataOutputStream(new FileOutputStream(newStateFd.getFileDescriptor())));
    }

    @Override 
    @SneakyThrows
    public void restoreEntity(@NonNull BackupDataInputStream data) 
    {
    	if (data == null) throw new NullPointerException("data");
        String path = data.getKey();
        File file = new File(mDirectory, path);
        if (!isInsideDirectory(file, mDirectory)) {
        	Log.w(TAG, "Skipping entity outside of directory: " + path);
        	return;
        }
        // The header must be consumed first; the remaining entity bytes are the file contents.
        FileHeader header = FileHeader.read(data);
        byte[] buf = new byte[10240]; 
        // Keys from a recursive backup can contain subdirectories that must exist before writing.
        file.getParentFile().mkdirs();
        file.delete();
        FileOutputStream fos = new FileOutputStream(file);
        try {
	        int count = 0;
	        while ((count = data.read(buf)) > 0) {
	            fos.write(buf, 0, count);
	        }
        }
        finally {
        	fos.close();
        }
        // Set after close, since writing updates the time. Keeping the backed-up time stops the
        // next backup from treating the restored file as newer.
        file.setLastModified(header.getLastModified());
    }

    @Override
    @SneakyThrows
    public void writeNewStateDescription(ParcelFileDescriptor newStateFd)
    {
        // Called after restore; records the files now on disk so the next backup starts from them
        // instead of re-uploading everything.
        List<File> files = getLocalFileList(mDirectory, mFlags, mFileFilter, mFileNameFilter);
        State newState = constructLocalState(mDirectory, files);
        newState.write(new DataOutputStream(new FileOutputStream(newStateFd.getFileDescriptor())));
    }
}
